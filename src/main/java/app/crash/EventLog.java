/*
 * Appends text lines to events.log in dir. When a write would push that file past 512 KB, it is
 * moved to events.1.log and a fresh file starts with a header. open must run first: it creates
 * dir, trims it to 6 MB, opens the stream for appending and publishes this log as instance for
 * logFiles. log adds a date marker whenever the day changes. A write failure closes the stream
 * through recordError, after which log only counts dropped lines.
 */
package app.crash;

import android.os.Build;

import app.events.EventListener;
import app.sort.SortComparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/** Дневной журнал действий: файл {@code events.log} + ротация в {@code events.1.log}. */
public final class EventLog {

  static final long MAX_FILE_BYTES = 512 * 1024;
  private static final long MAX_DIR_BYTES = 6 * 1024 * 1024;
  private static final long SYNC_INTERVAL_MS = 1000;

  /** Число записей, пропущенных при закрытом потоке. */
  public long droppedCount;

  public final File dir;
  public final File currentFile;
  public final File rotatedFile;
  public final EventListener listener;
  public final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  public FileOutputStream stream;
  public long bytesWritten;
  public long lastSyncMillis;
  /**
   * Set while rotate runs so the header lines it writes cannot start another rotation.
   */
  public boolean rotating;
  public String lastDay = "";
  public String firstError;
  public long errorMillis;

  public EventLog(File dir, EventListener listener) {
    this.dir = dir;
    currentFile = new File(dir, "events.log");
    rotatedFile = new File(dir, "events.1.log");
    this.listener = listener;
  }

  public synchronized void open() throws IOException {
    if (stream != null) return;
    if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
      throw new IOException("каталог журнала не создался: " + dir);
    }
    pruneOld();
    stream = new FileOutputStream(currentFile, true);
    // The stream appends to earlier content, so the byte count starts from the existing file
    // length.
    bytesWritten = currentFile.length();
    instance = this;
    writeHeader();
    // writeHeader may have closed the stream through recordError, so the counters reset only if
    // the log is still open.
    if (stream != null) {
      errorMillis = 0;
      droppedCount = 0;
    }
  }

  /** Пишет строку в журнал; при закрытом потоке только считает пропуск. */
  public synchronized void log(String text) {
    if (text == null) return;
    // With the stream closed, the line is only counted, and state reports that count as lost.
    if (stream == null) {
      droppedCount++;
      return;
    }
    writeDayMarker();
    write(text);
  }

  /** Дописывает строку «# YYYY-MM-DD» при смене календарного дня. */
  public void writeDayMarker() {
    String today = dayFormat.format(new Date());
    // writeHeader also sets lastDay, so a new file gets no marker until the date changes.
    if (today.equals(lastDay)) return;
    lastDay = today;
    write("# " + today);
  }

  /** Сброс на носитель не чаще раза в {@link #SYNC_INTERVAL_MS}. */
  public synchronized void syncIfDue() {
    // lastSyncMillis starts at 0, so the first call always syncs. syncNow advances it only after a
    // successful sync.
    if (System.currentTimeMillis() - lastSyncMillis < SYNC_INTERVAL_MS) return;
    syncNow();
  }

  /** Сброс на носитель немедленно. */
  public synchronized void syncNow() {
    if (stream == null) return;
    try {
      stream.getFD().sync();
      lastSyncMillis = System.currentTimeMillis();
    } catch (Throwable ignored) {
      // без бросков.
    }
  }

  public void write(String text) {
    try {
      byte[] data = (text + "\n").getBytes("UTF-8");
      // Rotation happens before the write that would overflow. For example, 524,200 bytes already
      // written plus a 100-byte line exceeds 524,288, so that line starts the new file.
      if (!rotating && bytesWritten + data.length > MAX_FILE_BYTES) rotate();
      if (stream == null) return;
      stream.write(data);
      bytesWritten += data.length;
    } catch (Throwable error) {
      recordError(error);
    }
  }

  /** Шапка журнала: название, время запуска, версии, устройство и сток. */
  public void writeHeader() {
    String[] header;
    // Without a listener no header is written, but lastDay is still set below.
    if (listener == null) {
      header = null;
    } else {
      // The header is built under the AppLog class lock because it reads AppLog's start time and
      // date format.
      synchronized (AppLog.class) {
        header = new String[5];
        header[0] = "# Bluecrest Cfg · журнал";
        StringBuilder startLabel = new StringBuilder(12);
        AppLog.padTo(startLabel, "запуск", 12);
        header[1] = "# " + startLabel.toString()
            + AppLog.dateFormat.format(new Date(AppLog.startMillis))
            + " " + AppLog.tzOffset(AppLog.startMillis);
        StringBuilder shellLabel = new StringBuilder(12);
        AppLog.padTo(shellLabel, "оболочка", 12);
        header[2] = "# " + shellLabel.toString()
            + "Android 1.15.0 · APK 1.0.2 · direct · канал stable";
        StringBuilder deviceLabel = new StringBuilder(12);
        AppLog.padTo(deviceLabel, "устройство", 12);
        header[3] = "# " + deviceLabel.toString() + Build.MANUFACTURER + " " + Build.MODEL
            + " · Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
        StringBuilder sinkLabel = new StringBuilder(12);
        AppLog.padTo(sinkLabel, "сток", 12);
        header[4] = "# " + sinkLabel.toString() + "файл · files/log · события 2×512 КБ";
      }
    }
    lastDay = dayFormat.format(new Date());
    if (header == null) return;
    for (String line : header) {
      if (line != null) write(line);
    }
  }

  public void rotate() {
    rotating = true;
    try {
      FileOutputStream oldStream = stream;
      stream = null;
      if (oldStream != null) {
        try {
          oldStream.close();
        } catch (Throwable ignored) {
          // Уже закрыт — этого достаточно.
        }
      }
      rotatedFile.delete();
      // If the rename fails, the current file is deleted instead. Either way the new stream opens
      // truncated, so the log restarts empty.
      if (!currentFile.renameTo(rotatedFile)) currentFile.delete();
      stream = new FileOutputStream(currentFile, false);
      bytesWritten = 0;
      writeHeader();
    } catch (Throwable error) {
      recordError(error);
    } finally {
      rotating = false;
    }
  }

  public void pruneOld() {
    ArrayList<File> files = new ArrayList<>();
    long total = dirSize(dir, files);
    // Nothing is deleted while the whole tree, subdirectories included, fits in 6 MB.
    if (total <= MAX_DIR_BYTES) return;
    Collections.sort(files, new SortComparator(1));
    for (File file : files) {
      if (total <= MAX_DIR_BYTES) return;
      // The live pair of files is skipped. Other files are deleted in SortComparator(1) order
      // until the total fits, and only successful deletes are subtracted.
      if (file.equals(currentFile) || file.equals(rotatedFile)) continue;
      long size = file.length();
      if (file.delete()) total -= size;
    }
  }

  public static long dirSize(File directory, ArrayList<File> out) {
    File[] items = directory.listFiles();
    if (items == null) return 0;
    long total = 0;
    for (File item : items) {
      if (item.isDirectory()) {
        total += dirSize(item, out);
      } else {
        out.add(item);
        total += item.length();
      }
    }
    return total;
  }

  public void recordError(Throwable error) {
    String description = error.getClass().getSimpleName()
        + (error.getMessage() == null ? "" : ": " + error.getMessage());
    // Only the first error text and its time are kept; a later error just closes the stream again.
    if (firstError == null) firstError = description;
    if (errorMillis == 0) errorMillis = System.currentTimeMillis();
    FileOutputStream oldStream = stream;
    stream = null;
    if (oldStream != null) {
      try {
        oldStream.close();
      } catch (Throwable ignored) {
        // Уже закрыт — писать всё равно нельзя.
      }
    }
  }

  /** Последний открытый журнал. */
  public static volatile EventLog instance;

  /** Файлы журнала для выгрузки — от старого к новому. */
  public static File[] logFiles() {
    EventLog log = instance;
    if (log == null) return new File[0];
    // Files are listed oldest first, rotated before current, and only files that exist are
    // included. Before any open, the list is empty.
    boolean hasRotated = log.rotatedFile.isFile();
    boolean hasCurrent = log.currentFile.isFile();
    if (hasRotated && hasCurrent) return new File[] {log.rotatedFile, log.currentFile};
    if (hasCurrent) return new File[] {log.currentFile};
    if (hasRotated) return new File[] {log.rotatedFile};
    return new File[0];
  }
}
