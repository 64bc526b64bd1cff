/*
 * Connects a web page to the app log through methods exposed to JavaScript. write passes page
 * lines to AppLog, and tail reads the newest lines back from the EventLog files. state gathers
 * sink health, file sizes and update-session fields into one JSON object. dump stores page
 * snapshots in busDir through a temp file, then prunes the directory to 20 files and 4 MB. save
 * and share start an ExportTask thread whose result reaches the page by request id, and report
 * sends an error reply when that thread cannot start.
 */
package app.crash;

import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import app.bridge.JsBridge;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import relay.UpdateManager;

/**
 * Мост журнала для веб-страницы: строки страницы уходят в общий журнал, дампы шины
 * лежат в {@code files/log/bus/}, экспорт отчёта идёт в фоновой нити.
 */
public final class BusLogBridge {

  /**
   * pruneDumps enforces these caps on busDir's total bytes and file count, and MAX_TAIL_LINES
   * bounds how many lines tail returns.
   */
  private static final long MAX_DUMP_BYTES = 4 * 1024 * 1024;
  private static final int MAX_DUMP_COUNT = 20;
  private static final int MAX_TAIL_LINES = 500;

  public final MainActivity activity;

  /** Каталог дампов шины. */
  public final File busDir;

  /**
   * Counts the lines accepted by write since this bridge was created, and state reports it as
   * accepted.
   */
  public volatile long acceptedCount;

  public BusLogBridge(MainActivity activity) {
    this.activity = activity;
    busDir = new File(activity.getFilesDir(), "log/bus");
  }

  @JavascriptInterface
  public void write(String linesJson) {
    try {
      // A null argument counts as an empty array. Malformed JSON throws and is swallowed, so
      // nothing is logged and the counter stays unchanged.
      JSONArray input = new JSONArray(linesJson == null ? "[]" : linesJson);
      String[] lines = new String[input.length()];
      int count = 0;
      for (int index = 0; index < input.length(); index++) {
        String line = input.optString(index, "");
        // Empty entries are skipped and the rest are packed to the front. For example,
        // ["a","","b"] gives count 2, so the array is copied to length 2 before AppLog sees it.
        if (line.isEmpty()) continue;
        lines[count++] = line;
      }
      if (count == 0) return;
      AppLog.writeLines(count == lines.length ? lines : Arrays.copyOf(lines, count));
      acceptedCount += count;
    } catch (Exception ignored) {
    }
  }

  /** Состояние журнала и дампов в JSON. */
  @JavascriptInterface
  public String state() {
    JSONObject result = new JSONObject();
    try {
      File[] items = busDir.listFiles();
      int dumps = 0;
      long dumpBytes = 0;
      if (items != null) {
        for (File item : items) {
          // Leftover .tmp files from an unfinished dump are not counted as dumps.
          if (!item.isFile() || item.getName().endsWith(".tmp")) continue;
          dumps++;
          dumpBytes += item.length();
        }
      }
      // Диагностика записи: открыт ли журнал, состояние хранилища и число пропущенных строк.
      result.put("kind", AppLog.sinkOpen() ? "file" : "none");
      result.put("storage", AppLog.sinkStatus());
      long lost = 0;
      // The sink reference and its counter are read under the AppLog class lock and the sink's own
      // lock. With no sink, lost stays 0.
      synchronized (AppLog.class) {
        EventLog sink = AppLog.sink;
        if (sink != null) synchronized (sink) {
          lost = sink.droppedCount;
        }
      }
      result.put("lost", lost);
      result.put("dir", "files/log");
      result.put("shell", "1.15.0");
      result.put("accepted", acceptedCount);
      long eventBytes = 0;
      synchronized (AppLog.class) {
        EventLog sink = AppLog.sink;
        if (sink != null) {
          synchronized (sink) {
            eventBytes = sink.currentFile.length() + sink.rotatedFile.length();
          }
        }
      }
      result.put("events_bytes", eventBytes);
      result.put("events_files", EventLog.logFiles().length);
      result.put("dumps", dumps);
      result.put("dumps_bytes", dumpBytes);
      result.put("dumps_max", MAX_DUMP_COUNT);
      result.put("dumps_max_bytes", MAX_DUMP_BYTES);
      // Поля сессии обновления добавляются в ответ как есть.
      JSONObject session = UpdateManager.sessionInfo();
      Iterator<String> keys = session.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        result.put(key, session.get(key));
      }
      // ok is set last, so a reply without ok means a step threw and holds only the fields set
      // before that step.
      result.put("ok", true);
    } catch (Exception ignored) {
    }
    return result.toString();
  }

  /** Хвост журнала по просьбе страницы. */
  @JavascriptInterface
  public String tail(int wantedLines) {
    JSONArray collected = new JSONArray();
    try {
      AppLog.flush();
      // Clamps the request to the range 1 to 500: zero or a negative number gives 1, and 900 gives
      // 500.
      int limit = Math.max(1, Math.min(wantedLines, MAX_TAIL_LINES));
      File[] files = EventLog.logFiles();
      ArrayList<String> newest = new ArrayList<>();
      // Walks logFiles from newest to oldest and puts each older part in front. For example, a
      // limit of 100 with 30 lines in the current file reads up to 70 more from the rotated file.
      for (int index = files.length - 1; index >= 0 && newest.size() < limit; index--) {
        ArrayList<String> part = readLastLines(files[index], limit - newest.size());
        part.addAll(newest);
        newest = part;
      }
      for (String line : newest) collected.put(line);
    } catch (Exception ignored) {
    }
    return collected.toString();
  }

  /** Best-effort: возвращает имя сохранённого снимка либо пустую строку. */
  @JavascriptInterface
  public synchronized String dump(String requestedName, String content) {
    // Null or empty content returns an empty string without touching the disk.
    if (content == null || content.isEmpty()) return "";
    try {
      busDir.mkdirs();
      File target = new File(busDir, sanitizeName(requestedName));
      // Content is written to a .tmp sibling and synced before the rename, so the final name
      // appears only on a complete file.
      File temp = new File(busDir, target.getName() + ".tmp");
      try (FileOutputStream out = new FileOutputStream(temp)) {
        out.write(content.getBytes("UTF-8"));
        out.flush();
        out.getFD().sync();
      }
      // An existing dump with the same name is removed first so the rename can take its place. If
      // the rename still fails, the temp file is deleted and the caller gets an empty string.
      if (target.exists()) target.delete();
      if (!temp.renameTo(target)) {
        temp.delete();
        return "";
      }
      // The new file is passed to pruning so it is never the one deleted.
      pruneDumps(target);
      AppLog.flush();
      return target.getName();
    } catch (Exception ignored) {
      return "";
    }
  }

  /** Сохранение отчёта журнала в фоновой нити; ответ придёт по номеру запроса. */
  @JavascriptInterface
  public void save(int requestId, String archiveName, String fileName) {
    try {
      ExportRequest request = new ExportRequest(activity, requestId, 0);
      new Thread(new ExportTask(activity, archiveName, fileName, requestId, request),
          "bluecrest-log-export").start();
    } catch (Throwable error) {
      // If the thread cannot be created or started, the page still gets an error reply for its
      // request id.
      report(requestId);
    }
  }

  /** Отправка отчёта журнала в фоновой нити; ответ придёт по номеру запроса. */
  @JavascriptInterface
  public void share(int requestId, String archiveName, String fileName) {
    try {
      ExportRequest request = new ExportRequest(activity, requestId, 1);
      new Thread(new ExportTask(activity, archiveName, fileName, requestId, request),
          "bluecrest-log-share").start();
    } catch (Throwable error) {
      report(requestId);
    }
  }

  /** Отвечает странице ошибкой подготовки журнала (отрицательный номер — без ответа). */
  public void report(int requestId) {
    // A negative id means no reply is expected. With no jsBridge, the reply is dropped.
    if (requestId < 0) return;
    JSONObject reply = new JSONObject();
    try {
      reply.put("ok", false);
      reply.put("error", "журнал не удалось подготовить");
    } catch (Exception ignored) {
      // JSONObject.put на строке не бросает; резерв-ответ уйдёт как есть.
    }
    JsBridge bridge = activity.jsBridge;
    if (bridge != null) bridge.settle(requestId, reply);
  }

  /**
   * Оставляет от имени только последний сегмент пути с безопасными символами
   * (не длиннее 80) и расширением {@code .log}.
   */
  public static String sanitizeName(String requested) {
    // Backslashes become slashes so only the last path segment survives. For example,
    // "dir\sub/c?.txt" keeps "c?.txt", which then becomes "c-.txt.log".
    String text = requested == null ? "" : requested.replace('\\', '/');
    String base = text.substring(text.lastIndexOf('/') + 1);
    StringBuilder safe = new StringBuilder();
    // Any character other than a letter, digit, dot, dash or underscore becomes a dash. At most 80
    // characters are kept before the .log suffix is added.
    for (int index = 0; index < base.length() && safe.length() < 80; index++) {
      char ch = base.charAt(index);
      boolean allowed = Character.isLetterOrDigit(ch)
          || ch == '.' || ch == '-' || ch == '_';
      safe.append(allowed ? ch : '-');
    }
    String name = safe.toString();
    // A null, empty or dots-only name such as ".." falls back to "bus", giving "bus.log".
    if (name.replace(".", "").isEmpty()) name = "bus";
    return name.endsWith(".log") ? name : name + ".log";
  }

  /** Возвращает не больше {@code wanted} последних непустых строк в исходном порядке. */
  public static ArrayList<String> readLastLines(File file, int wanted) {
    ArrayList<String> result = new ArrayList<>();
    // A non-positive count, a null file or a path that is not a regular file yields an empty list.
    if (wanted <= 0 || file == null || !file.isFile()) return result;
    try (RandomAccessFile stream = new RandomAccessFile(file, "r")) {
      // Читаются не более 512 КБ с конца файла; первая неполная строка отбрасывается.
      long fileLength = stream.length();
      // The window is EventLog's rotation size, so a file at or below that limit is read whole.
      long startOffset = Math.max(0, fileLength - EventLog.MAX_FILE_BYTES);
      stream.seek(startOffset);
      // The cast to int holds because the window is at most MAX_FILE_BYTES long.
      byte[] buffer = new byte[(int) (fileLength - startOffset)];
      stream.readFully(buffer);
      String tail = new String(buffer, "UTF-8");
      if (startOffset > 0) {
        int firstBreak = tail.indexOf('\n');
        tail = firstBreak >= 0 ? tail.substring(firstBreak + 1) : "";
      }
      // The -1 limit keeps trailing empty strings, and the blank check below drops them along with
      // any other empty lines.
      String[] raw = tail.split("\n", -1);
      for (int index = raw.length - 1; index >= 0 && result.size() < wanted; index--) {
        String line = raw[index];
        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
        if (!line.isEmpty()) result.add(line);
      }
      // Lines were collected from the end backwards, so reversing the list restores file order.
      Collections.reverse(result);
    } catch (Exception ignored) {
    }
    return result;
  }

  public void pruneDumps(File keep) {
    File[] items = busDir.listFiles();
    if (items == null) return;
    ArrayList<File> snapshots = new ArrayList<>();
    long total = 0;
    for (File item : items) {
      if (!item.isFile()) continue;
      if (item.getName().endsWith(".tmp")) {
        item.delete();
        continue;
      }
      snapshots.add(item);
      total += item.length();
    }
    // Sorted oldest first, so deletion starts with the oldest dumps. For example, 21 files
    // totalling 3 MB lose only the oldest one.
    Collections.sort(snapshots, new FileAgeComparator());
    int count = snapshots.size();
    for (File item : snapshots) {
      if (count <= MAX_DUMP_COUNT && total <= MAX_DUMP_BYTES) return;
      // The new dump is skipped, and the counters drop only when a delete succeeds.
      if (item.equals(keep)) continue;
      long size = item.length();
      if (item.delete()) {
        count--;
        total -= size;
      }
    }
  }
}
