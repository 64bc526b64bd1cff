/*
 * Uploads finished recordings to a server in resumable pieces and stores each result. send gathers
 * done folders into PendingRecord objects, then creates a server record from a JSON manifest of
 * piece sizes and SHA-256 hashes. It uploads each unfinished piece from the offset the server
 * reports and closes the record. Static helpers build and escape JSON, read numbers by text
 * search, map refusal codes and check serials. Progress goes to RecordSender.lastStatus, and the
 * volatile cancelled flag is checked between records, pieces and attempts.
 */
package app.records;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.bridge.LocalizedText;
import app.codec.AppSupport;
import app.codec.FolderEntry;
import app.codec.NetworkServiceStopper;
import app.codec.RecordSender;
import app.crash.AppLog;
import app.events.EventListener;
import hex.HexDecoder;
import kz.quanolia.configurator.R;
import org.json.JSONObject;
import relay.HttpResponse;

import static android.content.Context.MODE_PRIVATE;
import static android.os.Build.VERSION_CODES.Q;
import static java.net.HttpURLConnection.HTTP_CONFLICT;
import static java.net.HttpURLConnection.HTTP_ENTITY_TOO_LARGE;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAVAILABLE;

public final class RecordUploader {
    /**
     * Meant to be set from another thread; a request already in flight still completes before the
     * flag is seen. It is also set when the busy wait is interrupted.
     */
    public volatile boolean cancelled;
    public final RecordClient api;
    /**
     * send uses context.context for listing records, reading notes and writing markers, and uses
     * network for networkType() and the preferences behind the metered check.
     */
    public final NetworkServiceStopper context;
    public final NetworkServiceStopper network;
    /**
     * Only tested for null; when null, reportProgress publishes nothing.
     */
    public final EventListener progress;

    public RecordUploader(RecordClient api, NetworkServiceStopper context, NetworkServiceStopper network, EventListener progress) {
        this.api = api;
        this.context = context;
        this.network = network;
        this.progress = progress;
    }

    /**
     * Missing hashes are computed here and cached in piece.sha256, so the upload loop reuses them,
     * while a read failure leaves the hash empty for a later retry. serial and startedAt are
     * appended unescaped and meta is appended raw, giving for example
     * {"sn":"0123456789AB","started_at":"t","chunks":[{"no":1,"bytes":10,"sha256":"<hex>"}],"meta":{}}.
     */
    public static String buildRecordJson(PendingRecord rec) {
        StringBuilder builder = new StringBuilder(512);
        builder.append("{\"sn\":\"");
        builder.append(rec.serial);
        builder.append("\",\"started_at\":\"");
        builder.append(rec.startedAt);
        builder.append("\",\"chunks\":[");
        for (int i = 0; i < rec.pieces.size(); i++) {
            Piece piece = rec.pieces.get(i);
            long size = piece.size;
            if (piece.sha256.isEmpty()) {
                try {
                    piece.sha256 = hashPiece(piece.source, size);
                } catch (IOException e) {
                    piece.sha256 = "";
                }
            }
            // A comma goes only between entries, which keeps the array valid JSON.
            if (i > 0) {
                builder.append(',');
            }
            builder.append("{\"no\":");
            builder.append(piece.index);
            builder.append(",\"bytes\":");
            builder.append(size);
            builder.append(",\"sha256\":\"");
            builder.append(piece.sha256);
            builder.append("\"}");
        }
        return builder.append("],\"meta\":").append(rec.meta).append('}').toString();
    }

    /**
     * Hashes at most size bytes from the start of source and stops early at end of stream, so a
     * shorter source gives the hash of fewer bytes rather than an error. The result is 64
     * lowercase hex characters.
     */
    public static String hashPiece(HexDecoder source, long size) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as IOException so callers treat a missing algorithm like a failed read.
            throw new IOException("на этой машине нет SHA-256", e);
        }
        InputStream stream = source.openStream(0L);
        try {
            byte[] buffer = new byte[65536];
            while (size > 0L) {
                // The min keeps each read within both the buffer and the remaining count, so the
                // int cast never exceeds 65536.
                int read = stream.read(buffer, 0, (int) Math.min(65536, size));
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
                size -= read;
            }
        } finally {
            // Close errors are swallowed so they cannot replace the digest result or an exception
            // already thrown.
            try {
                stream.close();
            } catch (IOException ignored) {}
        }
        byte[] hash = digest.digest();
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (int i = 0; i < hash.length; i++) {
            byte b = hash[i];
            // The mask removes sign extension. Byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xf is
            // 10, giving 'a'; 0xAB & 0xf is 11, giving 'b'.
            builder.append(Character.forDigit(b >> 4 & 0xf, 16));
            builder.append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    public static String jsonEscape(String text) {
        StringBuilder builder = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"') {
                builder.append("\\\"");
            } else if (ch == '\\') {
                builder.append("\\\\");
            } else if (ch == '\n') {
                builder.append("\\n");
            } else if (ch == '\r') {
                builder.append("\\r");
            } else if (ch == '\t') {
                builder.append("\\t");
            } else if (ch == '\b') {
                builder.append("\\b");
            } else if (ch == '\f') {
                builder.append("\\f");
            } else if (ch < ' ') {
                builder.append("\\u00");
                builder.append(Character.forDigit(ch >> 4 & 0xf, 16));
                builder.append(Character.forDigit(ch & 0xf, 16));
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * All three text fields go through jsonEscape. The revision is appended as a bare number that
     * RecordInfo has already raised to at least 1.
     */
    public static String buildInfoJson(RecordInfo info) {
        String note = info.note;
        return new StringBuilder(note.length() + 128).append("{\"sn\":\"").append(jsonEscape(info.serial))
                .append("\",\"started_at\":\"").append(jsonEscape(info.startedAt)).append("\",\"rev\":").append(info.revision)
                .append(",\"note\":\"").append(jsonEscape(note)).append("\"}").toString();
    }

    /**
     * Finds the first occurrence of "key": anywhere in the text, including inside nested objects,
     * then skips spaces and reads unsigned digits. {"record": 42} gives 42. A missing key, a value
     * not starting with a digit (negative, quoted or null), or digits too large for a long all
     * give -1.
     */
    public static long readLongField(String json, String key) {
        String marker = "\"" + key + "\":";
        int at = json.indexOf(marker);
        if (at >= 0) {
            int start = marker.length() + at;
            while (start < json.length() && json.charAt(start) == ' ') {
                start++;
            }
            int end = start;
            while (end < json.length() && Character.isDigit(json.charAt(end))) {
                end++;
            }
            if (end != start) {
                try {
                    return Long.parseLong(json.substring(start, end));
                } catch (NumberFormatException e) {
                    return -1L;
                }
            }
        }
        return -1L;
    }

    /**
     * The returned strings double as record outcomes in send. null means the response is not a
     * refusal, and the caller checks the code itself.
     */
    public static String refusalReason(HttpResponse response) {
        int code = response.code;
        if (code == HTTP_FORBIDDEN) {
            return "refused";
        }
        if (code == 507) {
            return "no_space";
        }
        if (code == HTTP_UNAVAILABLE) {
            return "later";
        }
        return null;
    }

    /**
     * Used only in log lines. "car 1" becomes "car-1", while null or empty gives a single dash
     * character.
     */
    public static String toFolderLabel(String folder) {
        if (folder != null && !folder.isEmpty()) {
            return folder.replace(' ', '-');
        }
        return "\u2014";
    }

    /**
     * Accepts exactly 12 characters, each a digit or an uppercase A to F. "0123456789AB" passes,
     * but "0123456789ab" and any 11-character text fail.
     */
    public static boolean isValidSerial(String serial) {
        if (serial != null && serial.length() == 12) {
            for (int i = 0; i < serial.length(); i++) {
                char ch = serial.charAt(i);
                if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'F')) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Publishes a percent to RecordSender.lastStatus. It is -1 when the total is zero or unknown. It
     * is 100 only when everything is sent and otherwise capped at 99, so 999 of 1000 gives 99.
     */
    public final void reportProgress(String folder, long sentBytes, long totalBytes) {
        if (progress == null) return;
        // Runtime exceptions while publishing are swallowed, so a progress update can never abort
        // an upload.
        try {
            int pct;
            if (totalBytes <= 0) pct = -1;
            else if (sentBytes <= 0) pct = 0;
            else if (sentBytes >= totalBytes) pct = 100;
            else {
                // Multiplies in long before dividing, and the division floors, so 1 of 3 bytes
                // gives 33.
                pct = (int)(sentBytes * 100 / totalBytes);
                if (pct >= 100) pct = 99;
            }
            RecordSender.lastStatus = new String[]{folder, String.valueOf(pct)};
        } catch (RuntimeException ignored) {}
    }

    /**
     * Collects done records, then uploads each in turn and ends each with one outcome. Only sent
     * and no_serial change the stored status; other outcomes leave the record for a later run.
     */
    public final void send() {
        // With no network, nothing is listed and no status changes.
        String mode = network.networkType();
        if ("none".equals(mode)) return;
        ArrayList<PendingRecord> pending = new ArrayList<>();
        Context appContext = context.context;
        ArrayList<FolderEntry> records = RecordSender.listRecords(appContext);
        for (FolderEntry entry : records) {
            if (!"done".equals(entry.state)) continue;
            ArrayList<Piece> pieces = new ArrayList<>();
            // Numbers count only non-empty pieces from 1, and the loop stops after the 16th, so
            // numbers stay contiguous. Stored sizes 100, 0 and 50 become pieces 1 and 2.
            int idx = 1;
            for (String[] stored : entry.pieces) {
                // Each stored entry is {source, decimal size}.
                long bytes = Long.parseLong(stored[1]);
                if (bytes <= 0) continue;
                HexDecoder source = new HexDecoder();
                // The source is configured through its fields before any stream is opened from it.
                source.lookup = context;
                source.source = stored[0];
                Piece piece = new Piece(idx++, bytes, source);
                pieces.add(piece);
                if (idx > 16) break;
            }
            // A folder with no non-empty piece is skipped and keeps its status.
            if (pieces.isEmpty()) continue;
            Piece first = pieces.get(0);
            try {
                // Only the first piece is probed, by opening and closing its stream. A failure
                // stores "gone", so the folder drops out of later runs.
                first.source.openStream(0).close();
            } catch (IOException exc) {
                RecordSender.finishRecord(context.context, entry.folder, "gone", null);
                AppLog.info("rec.send_end", "outcome=gone");
                continue;
            }
            // A non-empty note is merged into the meta under "note". If the meta cannot be parsed,
            // a warning is logged and the meta is sent without the note.
            String meta = entry.meta;
            JSONObject noteJson = AppSupport.readNote(appContext, entry.folder);
            String note = noteJson != null ? noteJson.optString("text", "") : "";
            if (!note.isEmpty()) {
                try {
                    JSONObject metaJson = new JSONObject(meta);
                    metaJson.put("note", note);
                    meta = metaJson.toString();
                } catch (Exception exc) { AppLog.warn("rec.send", "outcome=note-lost"); }
            }
            pending.add(new PendingRecord(entry.folder, entry.serial, entry.startedAt, meta, pieces));
        }
        // Reset to true after every record; it turns false only when the piece loop stops for a
        // reason other than a refusal.
        boolean piecesDone = true;
        for (PendingRecord rec : pending) {
            if (cancelled) return;
            // The default covers network errors and unexpected codes before any piece is sent. It
            // is neither sent nor no_serial, so the record stays for a later run.
            String outcome = "later";
            long recBytes = rec.totalBytes();
            reportProgress(rec.folder, 0, recBytes);
            // Every failure breaks out of this block with outcome set, so the status handling
            // after it runs on every path.
            record_loop: {
                if (!isValidSerial(rec.serial)) { logSendError("outcome=no-serial folder=" + toFolderLabel(rec.folder)); outcome = "no_serial"; break record_loop; }
                // On a metered network, each folder needs its own metered.<folder> preference set
                // to true. Otherwise the outcome is "asks" and the record waits.
                if ("metered".equals(mode) && !(network.context.getApplicationContext().getSharedPreferences("quanolia.record", MODE_PRIVATE)).getBoolean("metered."+(rec.folder), false)) { outcome = "asks"; break record_loop; }
                HttpResponse created;
                try {
                    created = api.postJson("/api/v1/can/records", buildRecordJson(rec));
                } catch (IOException e) { break record_loop; }
                String refused = refusalReason(created);
                if (refused != null) { logSendError("outcome=" + refused + " code=" + created.code + " folder=" + toFolderLabel(rec.folder)); outcome = refused; break record_loop; }
                // Any other non-200 answer keeps the outcome "later".
                if (created.code != HTTP_OK) break record_loop;
                long recordNo = readLongField(created.body, "record");
                // The server record number goes into every later URL, so it must be positive.
                if (recordNo <= 0) { logSendError("outcome=bad-answer code=" + created.code); break record_loop; }
                // разбор списка кусков, которые сервер уже принял: номер -> {смещение, готов}
                LinkedHashMap<Integer, long[]> have = new LinkedHashMap<>();
                String body = created.body;
                int haveAt = body.indexOf("\"have\"");
                if (haveAt >= 0) {
                    // Walks from the first '[' after "have" and takes each '{' up to the next '}'
                    // as one entry, stopping at a ']' between entries or an unclosed brace.
                    // {"no":2,"offset":4096} becomes have[2] = {4096, 0}. A missing offset reads
                    // as -1 and is clamped to 0, and entries whose no is not positive are dropped.
                    int pos = body.indexOf('[', haveAt);
                    if (pos >= 0) {
                        while (pos < body.length()) {
                            char ch = body.charAt(pos);
                            if (ch == ']') {
                                break;
                            }
                            if (ch != '{') {
                                pos++;
                                continue;
                            }
                            int end = body.indexOf('}', pos);
                            if (end < 0) {
                                break;
                            }
                            end++;
                            String entry = body.substring(pos, end);
                            long no = readLongField(entry, "no");
                            long off = readLongField(entry, "offset");
                            // Matches "done":true with zero or one space only.
                            boolean done = entry.contains("\"done\":true") || entry.contains("\"done\": true");
                            if (no > 0L) {
                                have.put((int) no, new long[]{Math.max(0L, off), done ? 1L : 0L});
                            }
                            pos = end;
                        }
                    }
                }
                // mb is the total shifted right by 20, which is whole MiB rounded down.
                AppLog.info("rec.send", "folder=" + toFolderLabel(rec.folder) + " record=" + recordNo + " pieces=" + rec.pieces.size() + " mb=" + (recBytes >> 20) + " net=" + mode);
                long alreadySent = 0;
                // Done pieces count in full and others up to their offset. With sizes 1000 and
                // 500, piece 1 done and piece 2 at offset 200, this gives 1200, which is 80%.
                for (Piece piece : rec.pieces) {
                    long[] known = have.get(piece.index);
                    if (known != null) alreadySent += known[1] == 1 ? piece.size : known[0];
                }
                reportProgress(rec.folder, alreadySent, recBytes);
                long sentInThis = 0;
                piece_loop: for (Piece piece : rec.pieces) {
                    // Cancelling between pieces ends the record as partial, and the close request
                    // is never sent.
                    if (cancelled) { outcome = "partial"; break record_loop; }
                    long[] known = have.get(piece.index);
                    if (known != null && known[1] == 1) continue;
                    long startFrom = known == null ? 0 : known[0];
                    long offset = startFrom;
                    int attempt = 0;
                    // Set before the attempts so that any exit without success counts as
                    // unfinished.
                    outcome = "partial";
                    piece_attempt:
                    while (attempt < 3 && !cancelled) {
                        // The hash may be empty after an earlier failed read or after a mismatch
                        // cleared it, so it is recomputed before sending.
                        if (piece.sha256.isEmpty()) {
                            try {
                                piece.sha256 = hashPiece(piece.source, piece.size);
                            } catch (IOException e) { logSendError("outcome=read piece=" + piece.index); break piece_attempt; }
                        }
                        HttpResponse put;
                        try {
                            // Sends the rest of the piece from offset: a piece of 1000 bytes at
                            // offset 400 sends 600 bytes from a PieceOffset starting there.
                            put = api.putStream("/api/v1/can/records/" + recordNo + "/chunks/" + piece.index + "?offset=" + offset, new PieceOffset(piece, offset), piece.size - offset);
                        } catch (IOException e) { break piece_attempt; }
                        final String refusal = refusalReason(put);
                        if (refusal != null) { outcome = refusal; break piece_attempt; }
                        if (put.code == HTTP_OK) {
                            // The server marking the piece done is the only way a piece reaches
                            // "sent".
                            if (put.body.contains("\"done\":true") || put.body.contains("\"done\": true")) { outcome = "sent"; break piece_attempt; }
                            long next = readLongField(put.body, "offset");
                            // A 200 without done and with a larger offset means a partial accept,
                            // so the next attempt resumes there. An equal or smaller offset ends
                            // the piece.
                            if (next > offset) { offset = next; attempt++; continue; }
                            break piece_attempt;
                        }
                        // Any code other than 200 or 409 ends the piece; only 404 and 413 are
                        // logged.
                        if (put.code != HTTP_CONFLICT) {
                            if (put.code == HTTP_NOT_FOUND) {
                                logSendError("outcome=unknown-piece piece=" + piece.index);
                            } else if (put.code == HTTP_ENTITY_TOO_LARGE) {
                                logSendError("outcome=too-large piece=" + piece.index);
                            }
                            break piece_attempt;
                        }
                        // A busy conflict waits two seconds and retries at the same offset. An
                        // interrupt during the wait restores the interrupt flag and cancels the
                        // whole run.
                        if (put.body.contains("\"busy\"")) {
                          try {
                            Thread.sleep(2000);
                          } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            cancelled = true;
                          }
                        } else if (put.body.contains("\"mismatch\"")) {
                          // A mismatch clears the hash and restarts from offset 0, so the next
                          // attempt rehashes the source and resends the whole piece.
                          logSendError("outcome=mismatch piece=" + piece.index);
                          piece.sha256 = "";
                          offset = 0;
                        } else {
                            // Any other conflict adopts the server's offset; when no offset is
                            // present, -1 ends the piece.
                            offset = readLongField(put.body, "offset");
                            if (offset < 0) break piece_attempt;
                        }
                        attempt++;
                    }
                    // каждый присланный кусок даёт наблюдаемый шаг прогресса
                    if ("sent".equals(outcome)) {
                        // Counts from the starting offset to the end of the piece, however many
                        // requests it took: size 1000 from 400 adds 600.
                        sentInThis += piece.size - startFrom;
                        reportProgress(rec.folder, alreadySent + sentInThis, recBytes);
                        piecesDone = true;
                        continue;
                    }
                    // Failures other than refused and no_space stop the remaining pieces and leave
                    // the record for a later run. refused and no_space end the record with that
                    // outcome.
                    if (!"refused".equals(outcome) && !"no_space".equals(outcome)) {
                        piecesDone = false;
                        break piece_loop;
                    }
                    break record_loop;
                }
                // Reached after every piece was sent or already done. The close body wraps the
                // meta text as is.
                if (piecesDone) {
                    try {
                        HttpResponse closed = api.postJson("/api/v1/can/records/" + recordNo + "/close", "{\"meta\":" + rec.meta + "}");
                        final String refusal = refusalReason(closed);
                        if (refusal != null) { outcome = refusal; break record_loop; }
                        if (closed.code == HTTP_OK) { AppLog.info("rec.send_end", "outcome=sent folder=" + toFolderLabel(rec.folder) + " record=" + recordNo + " bytes=" + sentInThis); outcome = "sent"; break record_loop; }
                    } catch (IOException e) {}
                } else {
                    AppLog.info("rec.send_end", "outcome=partial folder=" + toFolderLabel(rec.folder) + " record=" + recordNo + " bytes=" + sentInThis);
                }
                // Reached after a failed or non-200 close, or after an unfinished piece loop.
                // partial is not stored.
                outcome = "partial";
            }
            // A sent record gets a marker file under Downloads/QuanoLia/<folder>. A failed marker
            // write does not undo the sent status.
            if ("sent".equals(outcome)) {
                Context ctx = context.context;
                String folder = rec.folder;
                RecordSender.finishRecord(ctx, folder, "sent", null);
                try {
                    // The marker text is one string resource read in three locales, each on its
                    // own line.
                    String note = LocalizedText.getStringIn(ctx, "ru", R.string.rec_sent_marker) + "\n" + LocalizedText.getStringIn(ctx, "en", R.string.rec_sent_marker) + "\n" + LocalizedText.getStringIn(ctx, "kk", R.string.rec_sent_marker) + "\n";
                    // From Android 10, the marker goes into shared Downloads through MediaStore
                    // with a relative path. If insert returns null, nothing is written.
                    if (Build.VERSION.SDK_INT >= Q) {
                        ContentResolver resolver = ctx.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put("_display_name", "ОТПРАВЛЕНО.txt");
                        values.put("mime_type", "text/plain");
                        values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/QuanoLia/" + folder);
                        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        if (uri != null) {
                            // Mode "wt" truncates any earlier content before writing.
                            OutputStream os = resolver.openOutputStream(uri, "wt");
                            if (os != null) {
                                try { os.write(note.getBytes("UTF-8")); }
                                finally { os.close(); }
                            }
                        }
                    } else {
                        // Older versions write under the app-specific external Downloads
                        // directory, not the shared one.
                        File base = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "QuanoLia");
                        File dir = new File(base, folder);
                        // Writes only when the directory exists or could be created; otherwise no
                        // marker is written and nothing is logged.
                        if (dir.exists() || dir.mkdirs()) {
                            FileOutputStream f = new FileOutputStream(new File(dir, "ОТПРАВЛЕНО.txt"));
                            try { f.write(note.getBytes("UTF-8")); }
                            finally { f.close(); }
                        }
                    }
                } catch (Exception e) { AppLog.info("rec.send_end", "outcome=mark-failed"); }
            } else if ("no_serial".equals(outcome)) {
                // Storing no_serial takes the record out of later runs.
                RecordSender.finishRecord(context.context, rec.folder, outcome, null);
            }
            // Reset so the next record starts with a fresh flag.
            piecesDone = true;
        }
    }

    /**
     * Every send error is logged at warn level under the send-end tag.
     */
    public final void logSendError(String text) {
        AppLog.warn("rec.send_end", text);
    }
}
