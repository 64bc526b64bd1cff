/*
 * Saves a note for a record and replies to the request. run first looks the record up by key and
 * refuses with "bad_key" or "empty". It then holds the AppSupport.class lock while it normalizes
 * the text, reads the previous note and writes a new JSON note. The new note's rev is one above
 * the old one, and the old sent_at and sent_rev are carried over. Only after a successful write
 * does it log, start RecordSender and reply with the normalized length. Every refusal is logged
 * and answered through failureJson with its reason.
 */
package app.codec;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONObject;

import app.crash.AppLog;
import app.export.ReportExporter;
import app.protocol.Descriptor;
import app.protocol.NoteCheck;
import app.protocol.Snapshot;

public final class NoteSaveTask implements Runnable {

    public final RecordJsBridge host;
    public final String key;
    public final int requestId;
    public final String text;

    public NoteSaveTask(RecordJsBridge host, String key, int requestId, String text) {
        this.host = host;
        this.key = key;
        this.requestId = requestId;
        this.text = text;
    }

    @Override
    public final void run() {
        Snapshot book = RecordJsBridge.findRecord(host, key);
        Descriptor check;
        if (book == null) {
            check = new Descriptor(false, "bad_key");
        } else if (!ReportExporter.isValidId(book.folder)) {
            check = new Descriptor(false, "bad_key");
        } else if ("done".equals(book.state) && book.pieceCount <= 0) {
            check = new Descriptor(false, "empty");
        } else {
            check = new Descriptor(true, "");
        }
        if (!check.ok) {
            // The length is logged as 0 because the text has not been normalized yet at this
            // point.
            AppLog.warn("rec.send", "outcome=note-refused why=" + check.reason + " len=0");
            host.replies.sendReply(requestId,
                    RecordJsBridge.failureJson(check.reason,
                            RecordJsBridge.errorText(0, check.reason)));
            return;
        }
        MainActivity activity = host.activity;
        RecordOption verdict;
        // deleteRecord in RecordAction takes the same lock before it removes note files, so a save
        // and an erase of the same notes do not interleave.
        synchronized (AppSupport.class) {
            // The note is keyed by the request key, so it is checked again here. The earlier check
            // tested book.folder.
            if (!ReportExporter.isValidId(key)) {
                verdict = new RecordOption(false, "bad_key", 0);
            } else {
                NoteCheck checked = ReportExporter.normalizeText(text);
                if (!checked.valid) {
                    verdict = new RecordOption(false, checked.reason, checked.length);
                } else {
                    JSONObject old = AppSupport.readNote(activity, key);
                    try {
                        JSONObject note = new JSONObject();
                        note.put("text", checked.text);
                        note.put("len", checked.length);
                        // Revision example: no old note gives 0 + 1 = 1. An old note with rev 3
                        // gives 4. An old note without rev counts as 1 and gives 2.
                        note.put("rev", (old == null ? 0 : old.optInt("rev", 1)) + 1);
                        note.put("updated_at",
                                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date()));
                        String sentAt;
                        if (old == null) {
                            sentAt = "";
                        } else {
                            sentAt = old.optString("sent_at", "");
                        }
                        // sent_at is copied only when the old note had a non-empty one, and
                        // sent_rev below only when it is positive, so a note that was never sent
                        // carries neither key.
                        if (!sentAt.isEmpty()) {
                            note.put("sent_at", sentAt);
                        }
                        int sentRev = AppSupport.sentRevision(old);
                        if (sentRev > 0) {
                            note.put("sent_rev", sentRev);
                        }
                        AppSupport.writeNote(activity, key, note.toString());
                        verdict = new RecordOption(true, "", checked.length);
                    } catch (Exception e) {
                        verdict = new RecordOption(false, "io", checked.length);
                    }
                }
            }
        }
        if (!verdict.ok) {
            AppLog.warn("rec.send", "outcome=note-refused why=" + verdict.reason
                    + " len=" + verdict.length);
            host.replies.sendReply(requestId, RecordJsBridge.failureJson(verdict.reason,
                    RecordJsBridge.errorText(verdict.length, verdict.reason)));
            return;
        }
        AppLog.info("rec.send", "outcome=note len=" + verdict.length);
        RecordSender.startSend(host.activity);
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            // The reply carries the normalized length from NoteCheck, not the length of the raw
            // text.
            out.put("\u0434\u043b\u0438\u043d\u0430", verdict.length);
        } catch (Exception ignored) {}
        host.replies.sendReply(requestId, out);
    }

}
