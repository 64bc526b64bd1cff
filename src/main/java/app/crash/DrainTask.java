package app.crash;

import app.export.ReportExporter;
import app.export.ActiveLink;

/**
 * Режим 0 — таймаут окна сохранения: ожидающий запрос получает ошибку.
 * Иначе — фоновое вычерпывание данных активной сессии, пока оно включено.
 */
public final class DrainTask implements Runnable {

  public final int mode;

  public DrainTask(int mode) {
    this.mode = mode;
  }

  @Override
  public void run() {
    switch (mode) {
      // Answers the pending request once: lastRequestId is used as the request id and reset to -1
      // before the reply goes out.
      case 0 -> {
        ReportExporter.saveTimeout = null;
        ActivityHost host = ReportExporter.activityHost;
        int requestId = ReportExporter.lastRequestId;
        ReportExporter.lastRequestId = -1;
        ReportExporter.sendReply(host, requestId,
            ReportExporter.errorJson("окно сохранения не ответило"));
      }
      default -> {
        // Ends when draining is cleared or the session is gone. An empty chunk waits 20 ms
        // instead of spinning, and an interrupt restores the flag and exits.
        while (ReportExporter.draining) {
          ActiveLink active = ReportExporter.link;
          if (active == null) return;
          byte[] chunk = active.client.nextChunk();
          if (chunk.length == 0) {
            try {
              Thread.sleep(20);
            } catch (InterruptedException ignored) {
              Thread.currentThread().interrupt();
              return;
            }
            continue;
          }
          active.client.ackBytes(chunk.length);
        }
      }
    }
  }
}
