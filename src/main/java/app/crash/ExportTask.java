/*
 * Runs one export on a background thread in one of two modes chosen by the constructor. Mode 0
 * copies a file into a content Uri and answers the host with ok and the file name, or with an
 * error. Mode 1 builds a report through ReportExporter and hands this task and the result file to
 * the UI thread in a BackgroundTask, replying with an error if the build fails. The shared Object
 * fields hold different types in each mode, and run casts them according to sourceKind.
 */
package app.crash;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.export.ReportExporter;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONObject;

import relay.BackgroundTask;

/**
 * Фоновая задача экспорта: режим 0 копирует файл в выбранный документ, режим 1
 * собирает отчёт и передаёт результат в поток интерфейса.
 */
public final class ExportTask implements Runnable {

  /** 0 — копирование файла в документ, 1 — сборка отчёта. */
  public final int sourceKind;
  /** Файл-источник (режим 0) либо активность (режим 1). */
  public final Object origin;
  /** ContentResolver (режим 0) либо имя архива (режим 1). */
  public final Object resolverOrName;
  /** Uri назначения (режим 0) либо имя файла (режим 1). */
  public final Comparable destinationOrName;
  /** Получатель ответа: ActivityHost (режим 0) либо ExportRequest (режим 1). */
  public final Object callback;
  public final int requestId;

  public ExportTask(File source, ContentResolver contentResolver, Uri destination,
      ActivityHost host, int requestId) {
    sourceKind = 0;
    this.origin = source;
    this.resolverOrName = contentResolver;
    this.destinationOrName = destination;
    this.callback = host;
    this.requestId = requestId;
  }

  public ExportTask(
      MainActivity activity, String archiveName, String fileName, int requestId, ExportRequest waiter) {
    sourceKind = 1;
    this.origin = activity;
    this.resolverOrName = archiveName;
    this.destinationOrName = fileName;
    this.requestId = requestId;
    this.callback = waiter;
  }

  @Override
  public void run() {
    switch (sourceKind) {
      case 0 -> {
        ActivityHost host = (ActivityHost) callback;
        File source = (File) origin;
        try (InputStream in = new FileInputStream(source);
             OutputStream sink = ((ContentResolver) resolverOrName)
                 .openOutputStream((Uri) destinationOrName)) {
          // openOutputStream may return null, and throwing here leads to the error reply below.
          if (sink == null) throw new IOException("поток записи не открылся");
          byte[] chunk = new byte[32 * 1024];
          int read;
          while ((read = in.read(chunk)) > 0) sink.write(chunk, 0, read);
          sink.flush();
          JSONObject reply = new JSONObject();
          try {
            reply.put("ok", true);
            reply.put("label", source.getName());
          } catch (Exception ignored) {
            // JSONObject.put на строке не бросает; ответ уйдёт как есть.
          }
          ReportExporter.sendReply(host, requestId, reply);
        } catch (Exception ignored) {
          // A failure to open, read or write gives this same error reply.
          ReportExporter.sendReply(host, requestId, ReportExporter.errorJson("не удалось записать файл"));
        }
      }
      default -> {
        MainActivity activity = (MainActivity) origin;
        File out;
        try {
          out = ReportExporter.exportReport(
              activity, (String) resolverOrName, (String) destinationOrName);
        } catch (Throwable ignored) {
          ReportExporter.sendReply(activity, requestId, ReportExporter.errorJson("не удалось собрать отчёт"));
          return;
        }
        activity.runOnUiThread(new BackgroundTask(this, out, 1));
      }
    }
  }
}
