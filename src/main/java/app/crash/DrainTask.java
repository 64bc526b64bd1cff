package app.crash;

import app.export.ReportExporter;
import app.export.UpdateStore;

import org.json.JSONObject;

import relay.ChunkSource;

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
      // Answers the pending request once: lastStatus is used as the request id and reset to -1
      // before the reply goes out.
      case 0 -> {
        ReportExporter.statusText = null;
        RemoteLink hostActivity = ReportExporter.hostActivity;
        int status = ReportExporter.lastStatus;
        ReportExporter.lastStatus = -1;
        JSONObject reply =
            ReportExporter.errorJson("окно сохранения не ответило");
        ReportExporter.sendReply(hostActivity, status, reply);
      }
      default -> {
        // Ends when drainRunning is cleared or the session is gone. An empty chunk waits 20 ms
        // instead of spinning, and an interrupt restores the flag and exits.
        while (ReportExporter.drainRunning) {
          UpdateStore session = ReportExporter.activeSession;
          if (session == null) return;
          byte[] chunk = ((ChunkSource) session.appDir).nextChunk();
          if (chunk.length == 0) {
            try {
              Thread.sleep(20);
            } catch (InterruptedException ignored) {
              Thread.currentThread().interrupt();
              return;
            }
            continue;
          }
          ((ChunkSource) session.appDir).ackBytes(chunk.length);
        }
      }
    }
  }
}
