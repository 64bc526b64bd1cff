/*
 * Serves two record-screen requests chosen by mode: 0 stops the live recording, and any other
 * value lists the stored records. The list builds one JSON row per summary returned by
 * RecordSender.listSummaries, adding a display location, the note length and a sent flag. It also
 * marks the row being written by the unfinished live session and the row being uploaded, with the
 * upload progress from lastStatus[1]. An exception anywhere in the loop replaces the whole list
 * with a single failure reply.
 */
package app.codec;

import android.os.Environment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import app.protocol.Snapshot;

public final class RecordListTask implements Runnable {

    public final int mode;
    public final RecordJsBridge host;
    public final int requestId;

    public RecordListTask(RecordJsBridge host, int requestId, int mode) {
        this.mode = mode;
        this.host = host;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                stopRecord();
                return;
            default:
                listRecords();
                return;
        }
    }

    private void listRecords() {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            JSONArray recs = new JSONArray();
            String[] status = RecordSender.lastStatus;
            String uploading = status[0];
            RecordSession live = RecordSession.current;
            // This is empty when no unfinished session exists, and it is then compared against
            // each folder below.
            String writing = (live != null && !live.finished) ? live.name : "";
            for (Snapshot book : RecordSender.listSummaries(host.activity)) {
                JSONObject row = new JSONObject();
                row.put("\u043a\u043b\u044e\u0447", book.folder);
                String where;
                String pool = book.where;
                String name = book.folder;
                // Records in the "downloads" pool are shown as a relative label plus the folder
                // name. Other records show the absolute path of the same directory that
                // deleteRecord erases.
                if ("downloads".equals(pool)) {
                    where = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0438/QuanoLia/".concat(name);
                } else {
                    File base = host.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (base == null) base = host.activity.getFilesDir();
                    where = new File(new File(base, "QuanoLia"), name).getAbsolutePath();
                }
                row.put("\u043f\u0430\u043f\u043a\u0430", where);
                row.put("\u043f\u0440\u0438\u0431\u043e\u0440", book.serial);
                row.put("\u043d\u0430\u0447\u0430\u043b\u043e", book.startedAt);
                row.put("\u0431\u0430\u0439\u0442", book.bytes);
                row.put("\u043a\u0443\u0441\u043a\u043e\u0432", book.pieceCount);
                row.put("\u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435", book.state);
                // This flag is true exactly when the record's ended value is "swept".
                row.put("\u043e\u0431\u043e\u0440\u0432\u0430\u043b\u0430\u0441\u044c",
                        "swept".equals(book.ended));
                // Заметка считается отправленной, если её ревизия не новее отправленной.
                JSONObject note = AppSupport.readNote(host.activity, book.folder);
                BusState noteState;
                // No note means length 0 and sent true. Otherwise, rev 4 with sentRevision 3 gives
                // false, and rev 3 with sentRevision 3 gives true. A note without rev counts as 1.
                if (note == null) {
                    noteState = new BusState(0, true);
                } else {
                    noteState = new BusState(note.optInt("len", 0),
                            note.optInt("rev", 1) <= AppSupport.sentRevision(note));
                }
                row.put("\u0437\u0430\u043c\u0435\u0442\u043a\u0430", noteState.length);
                row.put("note_sent", noteState.sent);
                if (book.folder.equals(writing)) row.put("\u043f\u0438\u0448\u0435\u0442\u0441\u044f", true);
                // status[1] is parsed as the progress number. A non-numeric value throws into the
                // catch below.
                if (book.folder.equals(uploading)) row.put("\u043f\u0440\u043e\u0446\u0435\u043d\u0442", Integer.parseInt(status[1]));
                recs.put(row);
            }
            out.put("\u0437\u0430\u043f\u0438\u0441\u0438", recs);
        } catch (Exception e) {
            host.replies.sendReply(requestId, RecordJsBridge.failureJson("\u0441\u043f\u0438\u0441\u043e\u043a",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u043f\u0438\u0441\u0435\u0439."));
            return;
        }
        host.replies.sendReply(requestId, out);
    }

    /**
     * Sets stopRequested even when no session exists, then reports whether a recorder was running
     * and finishes the live session with "stopped". All three steps run under the
     * RecordSession.class lock, so other code holding that lock sees them as one step.
     */
    private void stopRecord() {
        JSONObject out;
        synchronized (RecordSession.class) {
            RecordSession.stopRequested = true;
            RecordSession live = RecordSession.current;
            out = new JSONObject();
            try {
                out.put("ok", true);
                out.put("\u0431\u044b\u043b\u043e", live != null && live.recorder.running);
            } catch (Exception ignored) {}
            if (live != null) live.finish("stopped");
        }
        host.replies.sendReply(requestId, out);
    }

}
