/*
 * Handles WebView download requests. Only URLs on the app's asset host are served: the matching
 * file is read from the APK assets under web/ into memory, and the bytes go to
 * FileSaveBridge.writeFile with a MIME type picked from the extension. Any other URL is logged by
 * its scheme and dropped. A failure while reading or writing logs a warning and posts a localized
 * error message through the bridge's WebView.
 */
package app.bridge;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import kz.quanolia.configurator.MainActivity;
import kz.quanolia.configurator.R;

import app.crash.AppLog;

/**
 * Слушатель загрузок: файлы из ассетов приложения сохраняет на устройство, прочие ссылки
 * пропускает.
 */
public final class DownloadSaver implements DownloadListener {

    public final MainActivity activity;

    public DownloadSaver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mime,
            long contentLength) {
        if (url == null || !url.startsWith("https://appassets.androidplatform.net")) {
            // Only the part before the first colon is logged, e.g. "https" for an external link.
            AppLog.warn("files.save", "via=browser outcome=skipped scheme=" + (url == null ? "—" : url.split(":")[0]));
            return;
        }
        FileSaveBridge fileSaver = activity.filesBridge;
        Context ctx = fileSaver.activity;
        try {
            String assetPath;
            byte[] bytes;
            Uri uri = Uri.parse(url);
            String urlPath = uri.getPath();
            // A URL with no path gives nothing to read, so it returns without logging.
            if (urlPath == null || urlPath.isEmpty()) {
                return;
            }
            // The path keeps its leading slash, so /files/a.json becomes the asset
            // web/files/a.json.
            assetPath = "web" + urlPath;
            String lastSegment = urlPath.substring(urlPath.lastIndexOf('/') + 1);
            String fileName = FileSaveBridge.fileNameOf(lastSegment);
            try (InputStream in = ctx.getAssets().open(assetPath)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                }
                bytes = out.toByteArray();
            }
            String lower = fileName.toLowerCase();
            // Only .json and .dbc get a specific type, compared case-insensitively; e.g. MAP.BIN
            // goes out as application/octet-stream.
            String via = fileSaver.writeFile(bytes, fileName,
                    lower.endsWith(".json") ? "application/json"
                            : lower.endsWith(".dbc") ? "text/plain" : "application/octet-stream");
            AppLog.info("files.save", "via=" + via + " outcome=ok from=asset "
                    + "ext=" + FileSaveBridge.fileExtension(fileName) + " bytes="
                    + bytes.length);
        } catch (Exception e) {
            // writeFile returned no route here, so the route is inferred from the SDK level.
            AppLog.warn("files.save", "via=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "downloads" : "app-dir")
                    + " outcome=exception from=asset " + UsbSerialBridge.formatError(e));
            UiTask task = new UiTask(fileSaver, LocalizedText.getString(ctx, R.string.files_save_failed), 0);
            fileSaver.webView.post(task);
        }
    }
}
