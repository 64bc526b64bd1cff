/*
 * Exposes two JavaScript-callable methods that take base64 file data from the web page and store
 * it on the device. save decodes the data and writes it at once through writeFile, which uses
 * MediaStore Downloads on API 29+ and the app-specific external Downloads folder otherwise, posts
 * a message through UiTask mode 0 and returns a boolean to the page. saveAs keeps the decoded
 * bytes, name and start time in the pending fields and hands the MIME type to UiTask mode 1 on the
 * UI thread. The pending request is answered later through jsBridge, and a new saveAs first
 * settles any older one with an error.
 */
package app.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.crash.AppLog;
import kz.quanolia.configurator.MainActivity;
import kz.quanolia.configurator.R;

/** JavaScript entry points for saving files: {@code save} writes to Downloads
 *  (Android 10+) or the app's own folder, {@code saveAs} hands the data to a
 *  save dialog and keeps the pending request until it is answered. */
public final class FileSaveBridge {

    public final MainActivity activity;
    public final WebView webView;
    public final JsBridge jsBridge;

    public FileSaveBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.jsBridge = new JsBridge(webView);
    }

    /** File extension from a name, for telemetry — never the name itself. */
    public static String fileExtension(String fileName) {
        String name = fileName == null ? "" : fileName;
        int dot = name.lastIndexOf('.');
        // Example: "fw.BIN" gives "bin", "notes." and "README" give the dash, and ".cfg" gives
        // "cfg" because a dot at index 0 still counts.
        return dot < 0 || dot == name.length() - 1 ? "—" : name.substring(dot + 1).toLowerCase();
    }

    /**
     * Keeps only the last path segment, with backslashes treated as separators, so "a\b/c.txt "
     * becomes "c.txt"; a null, blank or trailing-slash name falls back to a fixed default.
     */
    public static String fileNameOf(String name) {
        String normalized = (name == null ? "" : name).replace('\\', '/');
        String shortName = normalized.substring(normalized.lastIndexOf('/') + 1).trim();
        return shortName.isEmpty() ? "exampleco-file" : shortName;
    }

    /** Write bytes to Downloads (Android Q+) or app-dir (older), returning
     *  the transport label used. */
    public final String writeFile(byte[] bytes, String fileName, String mimeType) throws IOException {
        // On API 29+ the file is inserted as a MediaStore Downloads row placed under the Downloads
        // relative path; older releases write a plain file into the app-specific folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // A null URI is turned into an exception so that save reports failure instead of
            // success.
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException("хранилище не дало места под файл");
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IllegalStateException("файл не открылся на запись");
                out.write(bytes);
            }
            String message = LocalizedText.getString(activity, R.string.files_saved_downloads, fileName);
            // The message is posted to the WebView's thread because writeFile is reached from a
            // JavaScript bridge call, which does not run on the UI thread.
            webView.post(new UiTask(this, message, 0));
            return "downloads";
        }
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        String message = LocalizedText.getString(activity, R.string.files_saved_path, file.getAbsolutePath());
        webView.post(new UiTask(this, message, 0));
        return "app-dir";
    }

    /**
     * The page gets the result synchronously; the name is reduced to its last segment first, so a
     * path in fileName does not choose the target folder.
     */
    @android.webkit.JavascriptInterface
    public boolean save(String fileName, String mimeType, String base64) {
        long started = SystemClock.elapsedRealtime();
        String safeName = fileNameOf(fileName);
        byte[] bytes = null;
        try {
            // bytes stays null if decoding throws, which the failure log then reports as 0 bytes.
            bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
            String via = writeFile(bytes, safeName, mimeType);
            AppLog.info("files.save", "via=" + via + " outcome=ok ext=" + fileExtension(safeName)
                    + " bytes=" + bytes.length + " ms=" + (SystemClock.elapsedRealtime() - started));
            return true;
        } catch (Exception exception) {
            // The label is recomputed from the API level because writeFile threw before it could
            // return its own.
            AppLog.warn("files.save", "via=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "downloads" : "app-dir")
                    + " outcome=exception ext=" + fileExtension(safeName)
                    + " bytes=" + (bytes == null ? 0 : bytes.length)
                    + " ms=" + (SystemClock.elapsedRealtime() - started) + " " + UsbSerialBridge.formatError(exception));
            webView.post(new UiTask(this, LocalizedText.getString(activity, R.string.files_save_failed), 0));
            return false;
        }
    }

    // Pending save-as request state.
    public int pendingId = -1;
    /**
     * pendingName, pendingBytes and startedAt belong to the request held in pendingId, which is -1
     * when none is open.
     */
    public String pendingName = "";
    public byte[] pendingBytes;
    public long startedAt;

    @android.webkit.JavascriptInterface
    public void saveAs(int requestId, String fileName, String mimeType, String base64) {
        try {
            // A new Save-As cancels the one that is still pending.
            if (pendingId >= 0) jsBridge.settle(pendingId, JsBridge.errorResult("сохранение отменено — открыто другое окно"));
            // The id is stored before decoding, so a bad base64 string lands in the catch, which
            // clears the pending state and settles this request with an error.
            pendingId = requestId;
            pendingName = fileNameOf(fileName);
            pendingBytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
            startedAt = SystemClock.elapsedRealtime();
            // The dialog is opened on the UI thread; UiTask gets the MIME type with mode 1, unlike
            // the message strings passed with mode 0.
            activity.runOnUiThread(new UiTask(this, mimeType, 1));
        } catch (Exception exception) {
            AppLog.warn("files.save", "via=saf outcome=exception ext=" + fileExtension(fileName)
                    + " " + UsbSerialBridge.formatError(exception));
            pendingId = -1; pendingBytes = null;
            jsBridge.settle(requestId, JsBridge.errorResult("не удалось открыть окно сохранения"));
        }
    }

}
