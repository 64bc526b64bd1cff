/*
 * Holds one app launch record and converts it to and from JSON under the keys run, started, exit,
 * exit_at, detail, release, factory, boot_fails, apk and shell. fromJson fills absent keys with
 * defaults, and the constructor turns null strings other than runId into empty strings. As a
 * result, toJson writes every key with a string value for a record read from JSON.
 */
package app.crash;

import org.json.JSONObject;

/** Запись о запуске приложения, хранимая в JSON. */
public final class RunRecord {

  /** Идентификатор запуска ({@code "r-?"}, если в JSON его нет). */
  public final String runId;
  public final long startedAt;
  public final String exitReason;
  /** Когда ушли (0 — не записано). */
  public final long exitAt;
  public final String detail;
  public final String release;
  public final boolean factory;
  public final int bootFails;
  public final String apk;
  public final String shell;

  public RunRecord(String runId, long startedAt, String exitReason, long exitAt,
                    String detail, String release, boolean factory, int bootFails, String apk, String shell) {
    this.runId = runId;
    this.startedAt = startedAt;
    // runId is stored as given and may be null when the record is built directly; fromJson falls
    // back to "r-?".
    this.exitReason = exitReason == null ? "" : exitReason;
    this.exitAt = exitAt;
    this.detail = detail == null ? "" : detail;
    this.release = release == null ? "" : release;
    this.factory = factory;
    this.bootFails = bootFails;
    this.apk = apk == null ? "" : apk;
    this.shell = shell == null ? "" : shell;
  }

  /** Читает запись из JSON; отсутствующие поля получают значения по умолчанию. */
  public static RunRecord fromJson(JSONObject object) {
    // For example, an object holding only run and started gives exitAt 0, bootFails 0, factory
    // false and empty strings elsewhere.
    return new RunRecord(
      object.optString("run", "r-?"),
      object.optLong("started", 0),
      object.optString("exit", ""),
      object.optLong("exit_at", 0),
      object.optString("detail", ""),
      object.optString("release", ""),
      object.optBoolean("factory", false),
      object.optInt("boot_fails", 0),
      object.optString("apk", ""),
      object.optString("shell", ""));
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("run", runId);
      json.put("started", startedAt);
      json.put("exit", exitReason);
      json.put("exit_at", exitAt);
      json.put("detail", detail);
      json.put("release", release);
      json.put("factory", factory);
      json.put("boot_fails", bootFails);
      json.put("apk", apk);
      json.put("shell", shell);
    } catch (Exception ignored) {
      // JSONObject.put с этими значениями не бросает.
    }
    return json;
  }
}
