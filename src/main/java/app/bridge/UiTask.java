/*
 * Runs one of two FileSaveBridge steps on the UI thread, chosen by mode. Mode 0 shows text as a
 * long Toast. Any other mode opens the system create-document picker, with text as the MIME type
 * and saver.pendingName as the suggested name. If the picker cannot start, the pending save on the
 * activity's filesBridge is reset and its request is settled with an error.
 */
package app.bridge;

import android.content.Intent;
import android.widget.Toast;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONObject;

import app.crash.AppLog;

// Steps that run on the UI thread: a Toast, and opening the SAF save picker.
public final class UiTask implements Runnable {

    /**
     * 0 is the Toast; any other value opens the save picker.
     */
    public final int mode;
    public final FileSaveBridge saver;
    public final String text;

    public UiTask(FileSaveBridge saver, String text, int mode) {
        this.mode = mode;
        this.saver = saver;
        this.text = text;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Toast.makeText(saver.activity, text, Toast.LENGTH_LONG).show();
                return;
            }
            default: {
                String name = saver.pendingName;
                MainActivity activity = saver.activity;
                // A null or empty text falls back to the generic application/octet-stream type.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(text == null || text.isEmpty() ? "application/octet-stream" : text)
                    .putExtra(Intent.EXTRA_TITLE, name);
                try {
                    // The chosen document comes back to the activity under SAVE_FILE_REQUEST_CODE.
                    activity.startActivityForResult(intent, MainActivity.SAVE_FILE_REQUEST_CODE);
                } catch (Exception e) {
                    // The id and name are copied before the pending state is reset: -1 marks no
                    // save pending, and the copies are still needed for the log and the error
                    // result.
                    FileSaveBridge files = activity.filesBridge;
                    if (files != null) {
                        int pendingId = files.pendingId;
                        String pendingName = files.pendingName;
                        files.pendingId = -1;
                        files.pendingBytes = null;
                        files.startedAt = 0;
                        AppLog.warn("files.save", "via=saf outcome=exception ext=" + FileSaveBridge.fileExtension(pendingName) + " " + UsbSerialBridge.formatError(e));
                        // No request was pending when the id is below zero, so nothing is settled.
                        if (pendingId >= 0) {
                            JSONObject lost = JsBridge.errorResult("не удалось открыть окно сохранения");
                            files.jsBridge.settle(pendingId, lost);
                        }
                    }
                }
                return;
            }
        }
    }
}
