package app.crash;

import app.export.ReportExporter;
import app.export.ActiveLink;

import org.json.JSONObject;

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
        ReportExporter.drainTask = null;
        ActivityHost hostActivity = ReportExporter.activityHost;
        int status = ReportExporter.lastRequestId;
        ReportExporter.lastRequestId = -1;
        JSONObject reply =
            ReportExporter.errorJson("окно сохранения не ответило");
        ReportExporter.sendReply(hostActivity, status, reply);
      }
      default -> {
        // Ends when draining is cleared or the session is gone. An empty chunk waits 20 ms
        // instead of spinning, and an interrupt restores the flag and exits.
        while (ReportExporter.draining) {
          ActiveLink session = ReportExporter.link;
          if (session == null) return;
          byte[] chunk = session.client.nextChunk();
          if (chunk.length == 0) {
            try {
              Thread.sleep(20);
            } catch (InterruptedException ignored) {
              Thread.currentThread().interrupt();
              return;
            }
            continue;
          }
          session.client.ackBytes(chunk.length);
        }
      }
    }
  }
}
