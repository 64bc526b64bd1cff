package app.crash;

import kz.quanolia.configurator.MainActivity;

/** Запрос экспорта журнала: активность, номер запроса и режим (0 — сохранение, 1 — отправка). */
public final class ExportRequest {

  /**
   * 0 comes from save() and 1 from share(). Both start the same report task.
   */
  public final int mode;
  public final MainActivity activity;
  public final int requestId;

  public ExportRequest(MainActivity activity, int requestId, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.requestId = requestId;
  }
}
