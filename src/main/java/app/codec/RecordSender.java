/*
 * Drives the upload of recordings and their notes, and reads and rewrites the per-record JSON
 * indexes in files/records that RecordBook produces. listRecords parses each index into a
 * FolderEntry, and listSummaries turns those into Snapshot rows with total bytes and a metered
 * flag from the quanolia.record preferences. startSend starts at most one daemon send thread at a
 * time, guarded by the shared sending flag. sendRecordsAndNotes uploads records through
 * RecordUploader and then posts each note whose revision is newer than the last one sent.
 * sweepLive and finishRecord rewrite stale "live" indexes with a final state.
 */
package app.codec;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bridge.BackgroundTask;
import app.bridge.UsbSerialBridge;
import app.crash.AppLog;
import app.events.EventListener;
import app.protocol.Snapshot;
import app.records.RecordClient;
import app.records.RecordInfo;
import app.records.RecordUploader;
import relay.HttpResponse;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_ENTITY_TOO_LARGE;
import static java.net.HttpURLConnection.HTTP_OK;

public abstract class RecordSender {
    /**
     * Set by startSend's compareAndSet; in these methods it is cleared only when the send thread
     * fails to start.
     */
    public static final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Reset to {"", "-1"} after every sendRecordsAndNotes pass, including one that throws.
     */
    public static volatile String[] lastStatus = {"", "-1"};
    public static NetworkListener listener;

    /**
     * Sorting the File array orders records by index file name. A missing records dir (listFiles
     * returns null) gives an empty list, and non-.json files and unreadable indexes are skipped.
     */
    public static ArrayList<FolderEntry> listRecords(Context c) {
        ArrayList<FolderEntry> out = new ArrayList<>();
        File[] books = new File(c.getApplicationContext().getFilesDir(), "records").listFiles();
        if (books != null) {
            Arrays.sort(books);
            for (int i = 0; i < books.length; i++) {
                if (!books[i].getName().endsWith(".json")) continue;
                FolderEntry rec = readRecord(books[i]);
                if (rec != null) out.add(rec);
            }
        }
        return out;
    }

    /**
     * Byte totals are summed from the piece sizes: pieces of 1000 and 2500 give 3500 bytes and a
     * count of 2. parseLong is safe here because readRecord always stores sizes through
     * Long.toString.
     */
    public static ArrayList<Snapshot> listSummaries(Context c) {
        ArrayList<Snapshot> out = new ArrayList<>();
        SharedPreferences prefs =
                c.getApplicationContext().getSharedPreferences("quanolia.record", Context.MODE_PRIVATE);
        ArrayList<FolderEntry> records = listRecords(c);
        for (int i = 0; i < records.size(); i++) {
            FolderEntry rec = records.get(i);
            long bytes = 0;
            for (int p = 0; p < rec.pieces.size(); p++) {
                bytes += Long.parseLong(rec.pieces.get(p)[1]);
            }
            out.add(new Snapshot(rec.folder, rec.serial, rec.startedAt, rec.state, rec.ended,
                    rec.where, bytes, rec.pieces.size(),
                    prefs.getBoolean("metered." + rec.folder, false)));
        }
        return out;
    }

    /** Идемпотентно: второй поток не стартует, пока идёт первый. */
    public static void startSend(Context c) {
        // Only the caller that flips the flag from false to true starts a thread; calls made while
        // it is true return at once.
        if (sending.compareAndSet(false, true)) {
            Context appCtx = c.getApplicationContext();
            Thread sendThread = new Thread(new BackgroundTask(appCtx, 6), "quanolia-record-send");
            // Daemon, so a pending send never keeps the process from exiting.
            sendThread.setDaemon(true);
            try {
                sendThread.start();
            } catch (Throwable startFail) {
                // Releases the flag when the thread cannot start, so a later network event can try
                // again.
                sending.set(false);
                AppLog.warn("rec.send_end", "outcome=no-thread " + UsbSerialBridge.formatError(startFail));
            }
        }
    }

    /** Читает индекс записи; null — если он битый или без папки. */
    public static FolderEntry readRecord(File indexFile) {
        try {
            FileInputStream in = new FileInputStream(indexFile);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[4096];
                int len;
                while ((len = in.read(chunk)) > 0) buf.write(chunk, 0, len);
            } finally {
                in.close();
            }
            JSONObject json = new JSONObject(new String(buf.toByteArray(), "UTF-8"));
            FolderEntry rec = new FolderEntry();
            rec.folder = json.optString("folder", "");
            rec.serial = json.optString("sn", "");
            rec.startedAt = json.optString("started", "");
            rec.where = json.optString("where", "");
            rec.state = json.optString("state", "");
            rec.ended = json.optString("ended", "");
            // An absent or non-object meta becomes "{}", so finishRecord can always rebuild it
            // with new JSONObject.
            rec.meta = json.optJSONObject("meta") == null ? "{}" : json.optJSONObject("meta").toString();
            JSONArray pieces = json.optJSONArray("pieces");
            for (int i = 0; pieces != null && i < pieces.length(); i++) {
                JSONObject piece = pieces.optJSONObject(i);
                if (piece == null) continue;
                rec.pieces.add(new String[]{piece.optString("at", ""), Long.toString(piece.optLong("bytes", 0L))});
            }
            return rec.folder.isEmpty() ? null : rec;
        } catch (Exception e) {
            AppLog.warn("rec.send_end", "outcome=book-broken");
            return null;
        }
    }

    /**
     * Returns at once when no install id is stored. The record upload runs first, and lastStatus
     * is reset even if it throws; a throw then propagates, so the note phase is skipped. Notes are
     * sent only when the network type is not "none".
     */
    public static void sendRecordsAndNotes(Context c) {
        String install = c.getApplicationContext().getSharedPreferences("quanolia.record", Context.MODE_PRIVATE)
                .getString("install", "");
        if (install.isEmpty()) return;
        NetworkServiceStopper network = new NetworkServiceStopper(c, 2);
        RecordClient api = new RecordClient(install);
        RecordUploader sender = new RecordUploader(api, new NetworkServiceStopper(c, 1), network,
                new EventListener(7));
        try {
            sender.send();
        } finally {
            lastStatus = new String[]{"", "-1"};
        }
        String net = network.networkType();
        if (!"none".equals(net)) {
            // Заметки отправленных записей, у которых ревизия новее отправленной
            ArrayList<RecordInfo> dues = new ArrayList<>();
            ArrayList<Snapshot> summaries = listSummaries(c);
            for (int i = 0; i < summaries.size(); i++) {
                Snapshot row = summaries.get(i);
                // Only rows already in state "sent" are checked; a missing note or a revision
                // (default 1) that is not above sentRevision skips the row.
                if (row == null || !"sent".equals(row.state)) continue;
                JSONObject note = AppSupport.readNote(c, row.folder);
                RecordInfo info = null;
                if (note != null) {
                    int revision = note.optInt("rev", 1);
                    if (revision > AppSupport.sentRevision(note)) {
                        info = new RecordInfo(row.folder, row.serial, row.startedAt,
                                note.optString("text", ""), revision);
                    }
                }
                if (info == null) continue;
                dues.add(info);
            }
            for (int n = 0; n < dues.size(); n++) {
                RecordInfo info = dues.get(n);
                String outcome = "note-waits";
                // A cancelled uploader leaves the outcome as note-waits, so the note is not marked
                // and stays due.
                if (!sender.cancelled) {
                    if (!RecordUploader.isValidSerial(info.serial)) {
                        sender.logSendError("outcome=no-serial folder=" + RecordUploader.toFolderLabel(info.folder));
                        outcome = "no_serial";
                    } else {
                        String text = info.note;
                        // Length in code points, so a character outside the BMP counts once, not
                        // as two chars.
                        int len = text.codePointCount(0, text.length());
                        AppLog.info("rec.send",
                                "kind=note folder=" + RecordUploader.toFolderLabel(info.folder) + " rev=" + info.revision
                                + " len=" + len + " net=" + net);
                        try {
                            HttpResponse reply = sender.api.postJson("/api/v1/can/records/note",
                                    RecordUploader.buildInfoJson(info));
                            int code = reply.code;
                            // 400 and 413 are logged as dropped. Only note-caught updates sent_rev
                            // below, so other outcomes leave the note's stored revisions
                            // unchanged.
                            if (code == HTTP_BAD_REQUEST || code == HTTP_ENTITY_TOO_LARGE) {
                                // сервер такую заметку не примет и при повторе
                                sender.logSendError("outcome=note-dropped folder=" + RecordUploader.toFolderLabel(info.folder)
                                        + " code=" + reply.code + " rev=" + info.revision + " len=" + len);
                                outcome = "note-dropped";
                            } else if (code != HTTP_OK) {
                                sender.logSendError("outcome=note-waits folder=" + RecordUploader.toFolderLabel(info.folder)
                                        + " code=" + reply.code + " rev=" + info.revision);
                            } else {
                                long serverRev = RecordUploader.readLongField(reply.body, "note_rev");
                                // The server must echo a note_rev at least as high as the one
                                // sent: sending rev 3 and getting server_rev 2 leaves the note
                                // waiting.
                                if (serverRev < info.revision) {
                                    sender.logSendError("outcome=note-waits folder=" + RecordUploader.toFolderLabel(info.folder)
                                            + " rev=" + info.revision + " server_rev=" + serverRev);
                                } else {
                                    AppLog.info("rec.send_end",
                                            "outcome=note-caught folder=" + RecordUploader.toFolderLabel(info.folder)
                                            + " rev=" + info.revision + " server_rev=" + serverRev + " len=" + len);
                                    outcome = "note-caught";
                                }
                            }
                        } catch (IOException e) {
                            // заметка ждёт следующей отправки
                        }
                    }
                }
                if ("note-caught".equals(outcome)) {
                    String folder = info.folder;
                    int revision = info.revision;
                    // The note is read again under the AppSupport lock, so edits made during the
                    // upload are kept. sent_rev takes the larger value, so a stale reply never
                    // lowers it: stored 5 and sent 4 stays 5. sent_at is device local time with an
                    // offset.
                    synchronized (AppSupport.class) {
                        JSONObject now = AppSupport.readNote(c, folder);
                        if (now != null) {
                            try {
                                int sent = AppSupport.sentRevision(now);
                                now.put("sent_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                                        .format(new Date()));
                                now.put("sent_rev", revision > sent ? revision : sent);
                                AppSupport.writeNote(c, folder, now.toString());
                            } catch (Exception e) {
                                // без отметки заметка уйдёт ещё раз
                            }
                        }
                    }
                }
            }
        }
    }

    /** Закрывает зависшие «живые» записи, кроме текущей записи сессии. */
    public static void sweepLive(Context c) {
        Context appCtx = c.getApplicationContext();
        RecordSession session = RecordSession.current;
        // A finished or absent session means no record counts as current, so every "live" index
        // gets swept.
        String live = session == null || session.finished ? "" : session.name;
        ArrayList<String> folders = new ArrayList<>();
        ArrayList<Snapshot> summaries = listSummaries(appCtx);
        // Covers a running session whose name is null.
        if (live == null) live = "";
        for (int i = 0; i < summaries.size(); i++) {
            Snapshot summary = summaries.get(i);
            if (summary == null || !"live".equals(summary.state)) continue;
            if (!live.isEmpty() && live.equals(summary.folder)) continue;   // текущую живую запись не трогаем
            folders.add(summary.folder);
        }
        if (folders.isEmpty()) return;
        // Each stale record gets state "done" and ended "swept"; the log counts them only after
        // all are rewritten.
        for (int i = 0; i < folders.size(); i++) finishRecord(appCtx, folders.get(i), "done", "swept");
        AppLog.info("rec.send", "outcome=swept n=" + folders.size());
    }

    /** Переписать индекс под итог: новый state и штамп конца, куски те же. */
    public static void finishRecord(Context c, String folder, String state, String ended) {
        File indexFile = new File(new File(c.getFilesDir(), "records"), folder + ".json");
        FolderEntry rec = readRecord(indexFile);
        if (rec == null) return;
        try {
            JSONObject json = new JSONObject();
            json.put("folder", rec.folder);
            json.put("sn", rec.serial);
            json.put("started", rec.startedAt);
            json.put("where", rec.where);
            json.put("state", state);
            // A null ended keeps the old value, and an empty result omits the key: ended null with
            // an old "" writes no "ended" field.
            if (!(ended == null ? rec.ended : ended).isEmpty()) json.put("ended", ended == null ? rec.ended : ended);
            json.put("meta", new JSONObject(rec.meta));
            JSONArray pieces = new JSONArray();
            for (int i = 0; i < rec.pieces.size(); i++) {
                String[] piece = rec.pieces.get(i);
                JSONObject entry = new JSONObject();
                entry.put("no", i + 1);
                entry.put("bytes", Long.parseLong(piece[1]));
                entry.put("at", piece[0]);
                pieces.put(entry);
            }
            json.put("pieces", pieces);
            FileOutputStream out = new FileOutputStream(indexFile);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            AppLog.warn("rec.send_end", "outcome=book-write");
        }
    }
}
