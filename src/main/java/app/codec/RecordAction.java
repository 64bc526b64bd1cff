/*
 * Runs one record action chosen by mode and replies to its request. Mode 0 and the default branch
 * ask for the notification permission and pass this same action to BackgroundTask with mode 4 or
 * 7. Mode 1 allows metered data and starts a send, 2 erases a record, 3 reads the note text and 4
 * resends a finished record. host is cast to RecordJsBridge for modes 0 through 4 and to
 * RemoteBridge in the default branch, so a host of the other type throws ClassCastException.
 * Metered flags live in the "quanolia.record" preferences under "metered." plus a key.
 */
package app.codec;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONObject;

import app.bridge.BackgroundTask;
import app.crash.AppLog;
import app.export.RemoteBridge;
import app.export.ReportExporter;
import app.protocol.Descriptor;
import app.protocol.Snapshot;

import static android.content.Context.MODE_PRIVATE;
import static android.os.Build.VERSION_CODES.Q;
import static android.os.Build.VERSION_CODES.TIRAMISU;

public final class RecordAction implements Runnable {

    public final int mode;
    public final Object host;
    public final String key;
    public final int requestId;

    /**
     * This constructor sets the same fields as the typed one below but accepts any host, which the
     * default branch needs because it casts host to RemoteBridge.
     */
    public RecordAction(Object host, int requestId, String key, int mode) {
        this.mode = mode;
        this.host = host;
        this.requestId = requestId;
        this.key = key;
    }

    public RecordAction(RecordJsBridge host, String key, int requestId, int mode) {
        this.mode = mode;
        this.host = host;
        this.key = key;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Asks for POST_NOTIFICATIONS (TIRAMISU is the API level where it became a runtime
            // permission) and hands this same action to BackgroundTask with mode 4.
            case 0:
                ((RecordJsBridge) host).activity.requestPermission(
                        "android.permission.POST_NOTIFICATIONS", TIRAMISU,
                        new BackgroundTask(this, 4));
                return;
            case 1:
                enablePaidData();
                return;
            case 2:
                deleteRecord();
                return;
            case 3:
                readNoteText();
                return;
            case 4:
                resendRecord();
                return;
            default: {
                ((RemoteBridge) host).activity.requestPermission(
                        "android.permission.POST_NOTIFICATIONS", TIRAMISU,
                        new BackgroundTask(this, 7));
                return;
            }
        }
    }

    /**
     * Replies ok with the stored note text, or with an empty string when no note exists. A JSON
     * exception is swallowed, and the reply is still sent with whatever had been put.
     */
    private void readNoteText() {
        RecordJsBridge bridge = (RecordJsBridge) host;
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            JSONObject note = AppSupport.readNote(bridge.activity, key);
            out.put("\u0442\u0435\u043a\u0441\u0442", note != null
                    ? note.optString("text", "") : "");
        } catch (Exception ignored) {}
        bridge.replies.sendReply(requestId, out);
    }

    /**
     * The checks run in order and the first that fails names the reason: no record or a bad folder,
     * then an active upload of this record, then a state other than "done", then no chunks.
     */
    private void resendRecord() {
        Snapshot book = RecordJsBridge.findRecord((RecordJsBridge) host, key);
        // lastStatus[0] is compared with the record folder to tell whether this record is being
        // uploaded. A null value is treated as empty, so it matches no folder.
        String uploading = RecordSender.lastStatus[0];
        if (uploading == null) uploading = "";

        Descriptor check;
        if (book == null) {
            check = new Descriptor(false, "bad_key");
        } else {
            String bookKey = book.folder;
            if (!ReportExporter.isValidId(bookKey)) {
                check = new Descriptor(false, "bad_key");
            } else if (!uploading.isEmpty() && uploading.equals(bookKey)) {
                check = new Descriptor(false, "uploading");
            } else if (!"done".equals(book.state)) {
                // The record's own state value is passed back as the refusal reason.
                check = new Descriptor(false, book.state);
            } else if (book.pieceCount <= 0) {
                check = new Descriptor(false, "empty");
            } else {
                check = new Descriptor(true, "");
            }
        }
        if (!check.ok) {
            AppLog.info("rec.send", "outcome=resend-refused why=".concat(check.reason));
            ((RecordJsBridge) host).replies.sendReply(requestId,
                    RecordJsBridge.failureJson(check.reason,
                            RecordJsBridge.errorText(0, check.reason)));
            return;
        }

        MainActivity activity = ((RecordJsBridge) host).activity;
        // The metered flag is keyed by the request key, not by book.folder. It is written before
        // the send starts and skipped for an empty key.
        if (key != null && !key.isEmpty()) {
            activity.getApplicationContext().getSharedPreferences("quanolia.record", MODE_PRIVATE).edit()
                    .putBoolean("metered." + key, true).apply();
        }
        // The ok reply only means that a send was started, not that the send succeeded.
        RecordSender.startSend(activity);
        AppLog.info("rec.send", "outcome=resend");
        JSONObject out = new JSONObject();
        try { out.put("ok", true); } catch (Exception ignored) {}
        ((RecordJsBridge) host).replies.sendReply(requestId, out);
    }

    /**
     * Erases a record's files, its book JSON, its note files and its metered flag. It refuses with
     * "bad_key" when the record is missing or its folder is invalid, with "writing" when an
     * unfinished live session has the same name, and with "uploading" when the sender reports this
     * folder. gone counts removed files and left counts files that remain.
     */
    private void deleteRecord() {
        RecordJsBridge bridge = (RecordJsBridge) host;
        Snapshot book = RecordJsBridge.findRecord(bridge, key);
        RecordSession live = RecordSession.current;
        // A finished session counts as not writing, so its record can be erased.
        String writing = (live != null && !live.finished) ? live.name : "";
        String uploading = RecordSender.lastStatus[0];
        if (writing == null) writing = "";
        if (uploading == null) uploading = "";

        Descriptor verdict;
        if (book == null) {
            verdict = new Descriptor(false, "bad_key");
        } else {
            String bookKey = book.folder;
            if (!ReportExporter.isValidId(bookKey)) {
                verdict = new Descriptor(false, "bad_key");
            } else if (!writing.isEmpty() && writing.equals(bookKey)) {
                verdict = new Descriptor(false, "writing");
            } else if (!uploading.isEmpty() && uploading.equals(bookKey)) {
                verdict = new Descriptor(false, "uploading");
            } else {
                verdict = new Descriptor(true, "");
            }
        }
        if (!verdict.ok) {
            AppLog.info("rec.send", "outcome=erase-refused why=".concat(verdict.reason));
            bridge.replies.sendReply(requestId, RecordJsBridge.failureJson(verdict.reason,
                    RecordJsBridge.errorText(0, verdict.reason)));
            return;
        }

        Context appCtx = bridge.activity.getApplicationContext();
        String folder = book.folder;
        String pool = book.where;
        // left starts at -1 and stays there if the MediaStore query throws or returns no cursor.
        // That value later chooses between erasing the metadata and sending the failure reply.
        int gone = 0, left = -1;

        // The "downloads" pool lives in the public Downloads/QuanoLia/<folder>/ folder and is reached
        // through MediaStore on API 29 and later.
        if ("downloads".equals(pool)) {
            if (Build.VERSION.SDK_INT >= Q) {
                ContentResolver resolver = appCtx.getContentResolver();
                // RELATIVE_PATH is stored with a trailing slash, so the match needs one, e.g.
                // "Download/QuanoLia/<folder>/".
                String relativePath = Environment.DIRECTORY_DOWNLOADS + "/QuanoLia/" + folder + "/";
                Cursor cursor = null;
                try {
                    cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Downloads._ID},
                            MediaStore.Downloads.RELATIVE_PATH + "=?",
                            new String[]{relativePath}, null);
                    if (cursor != null) {
                        // Rows whose delete returns 0 or throws are counted in stuck. For example,
                        // 5 rows with one failure give gone 4 and left 1.
                        int stuck = 0;
                        while (cursor.moveToNext()) {
                            Uri row = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                    Long.toString(cursor.getLong(0)));
                            try {
                                if (resolver.delete(row, null, null) > 0) gone++;
                                else stuck++;
                            } catch (RuntimeException ignored) {
                                stuck++;
                            }
                        }
                        left = stuck;
                    }
                } catch (RuntimeException ignored) {
                    // left остаётся -1: удаление считается неудачным
                } finally {
                    if (cursor != null) cursor.close();
                }
                // The public folder itself is removed only after every row has gone, because
                // File.delete removes a directory only when it is empty.
                if (left == 0) {
                    File pub = new File(new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "QuanoLia"), folder);
                    if (pub.exists()) pub.delete();
                }
            } else {
                // До Android 10 MediaStore.Downloads нет: удалять через него нечего.
                left = 0;
            }
        } else {
            // This is the same base directory that listRecords shows: the app-specific external
            // Downloads directory, or the internal files directory when that is null.
            File externalFilesDir = appCtx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File base = externalFilesDir == null ? appCtx.getFilesDir() : externalFilesDir;
            File dir = new File(new File(base, "QuanoLia"), folder);
            // eraseDir's result is read as [removed, remaining], which maps onto gone and left.
            int[] swept = RecordBook.eraseDir(dir);
            gone = swept[0]; left = swept[1];
        }

        // Any non-negative left, including a partial erase, removes the book JSON, the note with
        // its .part file, and the metered flag. A record with files still on disk therefore loses
        // its metadata anyway.
        if (left >= 0) {
            File bookFile = new File(new File(appCtx.getFilesDir(), "records"), folder + ".json");
            if (bookFile.exists() && !bookFile.delete()) {
                AppLog.warn("rec.send_end", "outcome=erase-book");
            }
            // This lock is also held by NoteSaveTask while it writes notes, so this removal cannot
            // interleave with a note save.
            synchronized (AppSupport.class) {
                if (ReportExporter.isValidId(folder)) {
                    File part = new File(new File(appCtx.getApplicationContext().getFilesDir(), "notes"),
                            folder + ".json.part");
                    if (part.exists() && !part.delete()) AppLog.warn("rec.send_end", "outcome=note-part");
                    File noteFile = AppSupport.noteFile(appCtx, folder);
                    if (noteFile.exists()) noteFile.delete();
                }
            }
            appCtx.getApplicationContext().getSharedPreferences("quanolia.record", MODE_PRIVATE).edit()
                    .remove("metered." + folder).apply();
            AppLog.info("rec.send", "outcome=erased gone=" + gone + " left=" + left);
        } else {
            AppLog.warn("rec.send_end", "outcome=erase-blind");
        }

        // A negative left is answered with the "erase" failure. Otherwise the reply reports gone
        // and adds the remaining count only when some files stayed.
        if (left < 0) {
            bridge.replies.sendReply(requestId, RecordJsBridge.failureJson("erase",
                    "\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u2014 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437."));
            return;
        }
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            out.put("\u0441\u043d\u0435\u0441\u0435\u043d\u043e", gone);
            if (left > 0) out.put("\u043e\u0441\u0442\u0430\u043b\u043e\u0441\u044c", left);
        } catch (Exception ignored) {}
        bridge.replies.sendReply(requestId, out);
    }

    /**
     * Writes the metered flag under the request key, skipping it when the key is null or empty,
     * and then starts a send. Unlike resendRecord, it makes no record checks first.
     */
    private void enablePaidData() {
        RecordJsBridge bridge = (RecordJsBridge) host;
        Context ctx = bridge.activity;
        if (key != null && !key.isEmpty()) {
            ctx.getApplicationContext().getSharedPreferences("quanolia.record", MODE_PRIVATE).edit()
                    .putBoolean("metered." + key, true).apply();
        }
        AppLog.info("rec.send", "outcome=metered-allowed");
        RecordSender.startSend(ctx);
        JSONObject out = new JSONObject();
        try { out.put("ok", true); } catch (Exception ignored) {}
        bridge.replies.sendReply(requestId, out);
    }

}
