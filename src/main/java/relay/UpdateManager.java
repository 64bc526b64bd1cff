/*
 * Tracks each process run in a JSON record under the app's files directory, and fetches, verifies
 * and unpacks update bundles. openSession must run first: it sets sessionFile, loads the earlier
 * record into previous, and saves a fresh current record with an empty exit, which closeSession
 * later fills in. saveSession writes both records through a temp file, and the synchronized
 * methods guard the shared static fields with the class lock. download and fetchBytes both go
 * through openConnection, which hands back only an HTTPS connection that answered 200, and unpack
 * turns a downloaded zip into a directory by way of a staging sibling. Update failures surface as
 * UpdateException, while openSession and closeSession swallow every Throwable.
 */
package relay;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.check.FrameCodec;
import app.crash.AppLog;
import app.crash.RunRecord;
import app.export.UpdateStore;
import app.update.UpdateException;
import kz.quanolia.configurator.ConfiguratorApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update download/unpack helpers and the session record that tracks how the previous process ended.
 */
public final class UpdateManager {

    /** log/session.json, set by {@link #openSession}. */
    public static File sessionFile;
    /** Record of the running process. */
    public static RunRecord current;
    /** Record left on disk by the previous process. */
    public static RunRecord previous;

    /** Reads a big-endian int at offset {@code offset}. */
    public static int readInt(byte[] bytes, int offset) {
        // The first byte is left sign-extended because the shift by 24 pushes its extra bits out.
        // The other three bytes are masked with 0xff so a negative byte cannot smear ones over
        // higher bits. Example: bytes 0x01 0x02 0x03 0x04 give 0x01020304, and a leading 0xff
        // yields a negative int.
        return (bytes[offset] << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /** Human-readable description of an exit reason. */
    public static String exitText(String exit) {
        // previousExit reports "none" when no earlier record existed, so nothing is shown. Any
        // code not matched below falls through to the final text, including the "unknown" that
        // previousExit gives for a record left without an exit.
        if ("none".equals(exit)) {
            return "";
        }
        if ("ok".equals(exit)) {
            return "\u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d \u0448\u0442\u0430\u0442\u043d\u043e";
        }
        if ("bg".equals(exit)) {
            return "\u0441\u0432\u0451\u0440\u043d\u0443\u0442 \u0438 \u0437\u0430\u043a\u0440\u044b\u0442 \u0441\u0438\u0441\u0442\u0435\u043c\u043e\u0439";
        }
        if ("crash".equals(exit)) {
            return "\u0437\u0430\u0432\u0435\u0440\u0448\u0438\u043b\u0441\u044f \u0430\u0432\u0430\u0440\u0438\u0439\u043d\u043e";
        }
        if ("renderer".equals(exit)) {
            return "\u043f\u043e\u0433\u0438\u0431 \u0440\u0435\u043d\u0434\u0435\u0440\u0435\u0440 \u043e\u043a\u043d\u0430";
        }
        return "\u043e\u0431\u043e\u0440\u0432\u0430\u043b\u0441\u044f \u0431\u0435\u0437 \u043f\u0440\u043e\u0449\u0430\u043d\u0438\u044f";
    }

    /** Snapshot of the current run id and the previous session for diagnostics. */
    public static synchronized JSONObject sessionInfo() {
        // Missing records appear as "r-?" and JSON null rather than being left out, so the keys
        // are present whenever the puts succeed. A failure part way through returns the partly
        // filled object.
        JSONObject object = new JSONObject();
        try {
            RunRecord record = current;
            object.put("run", record == null ? "r-?" : record.runId);
            RunRecord last = previous;
            object.put("prev", last == null ? JSONObject.NULL : last.toJson());
            object.put("prev_exit", previousExit());
            object.put("prev_text", exitText(previousExit()));
        } catch (Exception e) {
            // best effort: return whatever was filled in
        }
        return object;
    }

    /**
     * Downloads {@code url} into {@code target}, verifying the SHA-256 and (if positive) the expected size.
     * The file is deleted on any failure.
     */
    public static void download(String url, File target, String sha256, long expectedSize, FrameCodec codec)
            throws UpdateException {
        // Opening the connection first means an HTTPS or non-200 refusal happens before any file
        // is created.
        long started = SystemClock.elapsedRealtime();
        HttpURLConnection connection = openConnection(url, codec);
        target.getParentFile().mkdirs();
        try {
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(target)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Bytes are hashed and written in the same pass, so the file on disk is exactly
                // what was digested. The cap of 67108864 bytes is 64 MiB, and it is checked before
                // the chunk that crosses it is written.
                byte[] buffer = new byte[65536];
                long total = 0L;
                while (true) {
                    int read = in.read(buffer);
                    // read returns -1 at end of stream; a 0 would also end the loop.
                    if (read <= 0) {
                        break;
                    }
                    total += read;
                    if (total > 67108864L) {
                        throw new UpdateException("\u0444\u0430\u0439\u043b \u0431\u043e\u043b\u044c\u0448\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0433\u043e: "
                                + url);
                    }
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
                // Each digest byte becomes two lowercase hex digits, so a SHA-256 gives 64
                // characters. These are compared with the manifest value after lowercasing it, so
                // an uppercase manifest hash still matches.
                byte[] hash = digest.digest();
                StringBuilder builder = new StringBuilder(hash.length * 2);
                for (byte b : hash) {
                    builder.append(String.format(Locale.ROOT, "%02x", b));
                }
                boolean shaOk = builder.toString().equals(sha256.toLowerCase(Locale.ROOT));
                // The log line is written before either check, so a mismatch still leaves the
                // measured size and timing in the log.
                AppLog.info("upd.download",
                        "bytes=" + total + " want=" + Math.max(0L, expectedSize) + " sha_ok=" + (shaOk ? "yes" : "no")
                        + " ms=" + (SystemClock.elapsedRealtime() - started));
                if (!shaOk) {
                    throw new UpdateException("\u0444\u0430\u0439\u043b \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043d\u0435 \u0441\u043e\u0448\u0451\u043b\u0441\u044f \u0441 sha256 \u0438\u0437 \u043c\u0430\u043d\u0438\u0444\u0435\u0441\u0442\u0430");
                }
                // A zero or negative expectedSize skips the size check, which is also why the log
                // clamps it to 0. Example: expectedSize 1000 with 1024 bytes received fails here
                // even when the hash matched.
                if (expectedSize > 0L && total != expectedSize) {
                    throw new UpdateException("\u0440\u0430\u0437\u043c\u0435\u0440 \u0444\u0430\u0439\u043b\u0430 "
                            + total + " \u0411 \u0432\u043c\u0435\u0441\u0442\u043e " + expectedSize
                            + " \u0411 \u0438\u0437 \u043c\u0430\u043d\u0438\u0444\u0435\u0441\u0442\u0430");
                }
            }
        } catch (UpdateException e) {
            // Deleting here covers both the refusals above and stream errors, so no partial or
            // unverified file stays at target. UpdateException is rethrown unchanged, while other
            // exceptions are wrapped with their message.
            target.delete();
            throw e;
        } catch (Exception e) {
            target.delete();
            throw new UpdateException("\u0444\u0430\u0439\u043b \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043d\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u043b\u0441\u044f: "
                    + e.getMessage(), e);
        } finally {
            // Runs after try-with-resources has closed the streams, on success and failure alike.
            connection.disconnect();
        }
    }

    /** Fetches {@code url} into memory, refusing bodies larger than {@code maxBytes}. */
    public static byte[] fetchBytes(String url, int maxBytes, FrameCodec codec) throws UpdateException {
        // Uses the same connection rules as download, but nothing is written to disk and no hash
        // is checked.
        HttpURLConnection connection = openConnection(url, codec);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
                // The size test follows each write, so a body of exactly maxBytes is accepted and
                // one byte more is refused. The buffer can hold up to maxBytes plus one chunk
                // before the refusal.
                if (out.size() > maxBytes) {
                    throw new UpdateException("\u0444\u0430\u0439\u043b \u0431\u043e\u043b\u044c\u0448\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0433\u043e: "
                            + url);
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Only I/O errors are wrapped here, with the URL added to the message.
            throw new UpdateException("\u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c "
                    + url + ": " + e.getMessage(), e);
        } finally {
            connection.disconnect();
        }
    }

    /** Writes {@code value} big-endian at offset {@code offset}. */
    public static void writeInt(int value, int offset, byte[] bytes) {
        // The unsigned shifts and byte casts keep the low eight bits of each shift, highest byte
        // first; this is the inverse of readInt. The parameter order (value, offset, bytes)
        // differs from writeLong's (value, bytes, offset).
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    /**
     * Formats one log line: {@code TIME LEVEL boot  EVENT details}, event padded to 16 chars,
     * trailing spaces trimmed and capped at 512 chars.
     */
    public static String formatLine(char level, String event, String details) {
        StringBuilder builder = new StringBuilder(128);
        // A new SimpleDateFormat is made for each call, since that class is not thread-safe and
        // must not be shared across threads.
        builder.append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()));
        builder.append(' ');
        builder.append(level);
        builder.append(" boot  ");
        builder.append(event);
        // Pads the event to 16 chars so the details line up. An event of 16 chars or more gets no
        // padding, only the single space added before details.
        for (int length = event.length(); length < 16; length++) {
            builder.append(' ');
        }
        if (details != null && !details.isEmpty()) {
            builder.append(' ');
            // Line breaks and tabs become spaces, so one call never spans more than one log line.
            builder.append(details.replace('\r', ' ').replace('\n', ' ').replace('\t', ' '));
        }
        String line = builder.toString();
        int end = line.length();
        // Trailing spaces are trimmed, including the padding when there are no details. Example:
        // event "boot" with null details ends right after "boot".
        while (end > 0 && line.charAt(end - 1) == ' ') {
            end--;
        }
        String trimmed = line.substring(0, end);
        if (trimmed.length() <= 512) {
            return trimmed;
        }
        // do not split a surrogate pair when cutting
        return trimmed.substring(0, !Character.isHighSurrogate(trimmed.charAt(510)) ? 511 : 510) + "\u2026";
    }

    /** Writes {@code value} big-endian at offset {@code offset}. */
    public static void writeLong(long value, byte[] bytes, int offset) {
        // The high 32 bits go at offset and the low 32 at offset+4, giving an eight-byte
        // big-endian value.
        writeInt((int) (value >>> 32), offset, bytes);
        writeInt((int) value, offset + 4, bytes);
    }

    /** Records how the current session ends and logs it. */
    public static synchronized void closeSession(String exit, String why) {
        try {
            // Without a record and file set up by openSession there is nothing to close, so the
            // call does nothing.
            RunRecord record = current;
            if (record == null || sessionFile == null) {
                return;
            }
            long now = System.currentTimeMillis();
            // RunRecord is rebuilt rather than changed, copying every field except the exit
            // reason, exit time and why. The new record is published to current before saving.
            current = new RunRecord(record.runId, record.startedAt, exit, now, why, record.release, record.factory,
                    record.bootFails, record.apk, record.shell);
            // Saving first puts the exit on disk even if the logging after it fails; the next
            // openSession reads it as previous.
            saveSession();
            // Only "crash" and "renderer" are logged at level E; every other exit, including
            // unrecognised strings, gets I.
            char level = !"crash".equals(exit) && !"renderer".equals(exit) ? 'I' : 'E';
            AppLog.debugRaw(formatLine(level, "session.exit",
                    "run=" + current.runId + " exit=" + exit + " ms=" + (current.exitAt - current.startedAt)
                    + (why != null && !why.isEmpty() ? " why=" + quote(why) : "")));
            // The log is flushed right away because the process may end soon after this call.
            AppLog.flush();
        } catch (Throwable e) {
            // must never break the caller
        }
    }

    /** Opens an HTTPS GET without redirects; anything but 200 is refused. */
    public static HttpURLConnection openConnection(String address, FrameCodec codec) throws UpdateException {
        long started = SystemClock.elapsedRealtime();
        try {
            // The protocol check runs before any connection is made, so an http address never
            // reaches the network.
            URL url = new URL(address);
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                throw new UpdateException("\u0430\u0434\u0440\u0435\u0441 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043d\u0435 https: "
                        + address);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Allows 8 s to connect and 30 s for each read.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx reply counts as non-200 and is refused below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "ExampleConfigurator-Updater/1");
            // getResponseCode sends the request and waits for the status line. The log line is
            // written for every status, with the query stripped from the URL.
            int responseCode = connection.getResponseCode();
            AppLog.info("upd.fetch",
                    "url=" + stripQuery(address) + " code=" + responseCode + " auth=0 ms="
                    + (SystemClock.elapsedRealtime() - started));
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // The caller never receives this connection, so it is disconnected here.
                connection.disconnect();
                throw new UpdateException("\u0441\u0435\u0440\u0432\u0435\u0440 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439 \u043e\u0442\u0432\u0435\u0442\u0438\u043b "
                        + responseCode);
            }
            return connection;
        } catch (UpdateException e) {
            throw e;
        } catch (Exception e) {
            AppLog.warnError("upd.fetch",
                    "url=" + stripQuery(address) + " outcome=exception ms=" + (SystemClock.elapsedRealtime() - started),
                    e);
            throw new UpdateException("\u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f: "
                    + e.getMessage(), e);
        }
    }

    /** URL without its query and fragment, for logging. */
    public static String stripQuery(final String url) {
        if (url == null) return "—";
        int end = url.indexOf('?');
        final int hash = url.indexOf('#');
        if (hash >= 0 && (end < 0 || hash < end))
            end = hash;
        return (end >= 0) ? url.substring(0, end) : url;
    }

    /** Exit reason of the previous session: "none" without a record, "unknown" if it never recorded one. */
    public static synchronized String previousExit() {
        // openSession stores an empty exit at start, so an earlier record that is still empty here
        // means closeSession never ran for that process.
        RunRecord last = previous;
        String exit;
        if (last == null) {
            exit = "none";
        } else {
            exit = last.exitReason;
            if (exit.isEmpty()) {
                exit = "unknown";
            }
        }
        return exit;
    }

    /** Log value: double quotes become single, values with spaces are quoted, empty becomes a dash. */
    public static String quote(String value) {
        String text;
        // Swapping double quotes for single ones means the added double quotes are the only ones
        // in the result. Example: say "hi" now becomes say 'hi' now wrapped in double quotes, abc
        // stays abc, and null or an empty string gives an em dash.
        if (value == null) {
            text = "";
        } else {
            text = value.replace('"', '\'');
        }
        if (text.isEmpty()) {
            return "\u2014";
        }
        if (text.indexOf(' ') < 0) {
            return text;
        }
        return "\"" + text + "\"";
    }

    /**
     * Reads the whole file and decodes it as UTF-8; an empty file gives an empty string.
     * openSession uses it to load the record.
     */
    public static String readFileText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    return new String(out.toByteArray(), "UTF-8");
                }
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Called once on process start: loads the previous session record and starts a new one with an empty exit,
     * so a record still without exit on the next start means the process died.
     */
    public static synchronized void openSession(ConfiguratorApp app) {
        try {
            // sessionFile is set before the read, so saveSession has a path even when the old
            // record cannot be parsed.
            File filesDir = app.getApplicationContext().getFilesDir();
            File logDir = new File(filesDir, "log");
            File file = sessionFile = new File(logDir, "session.json");
            RunRecord last = null;
            try {
                if (file.isFile()) {
                    JSONObject object = new JSONObject(readFileText(sessionFile));
                    // Only a record carrying schema 1, as saveSession writes it, is loaded.
                    // Another schema or any parse error leaves previous null, as though there were
                    // no earlier run.
                    if (object.optInt("schema", -1) == 1) {
                        last = RunRecord.fromJson(object);
                    }
                }
            } catch (Exception e) {
                // unreadable record: treat as no previous session
            }
            // previous is set before the first save, so the new file embeds the earlier record and
            // its exit.
            previous = last;
            // The run id mixes the clock, multiplied by 31, with a random value below 10^15 and
            // clears the sign bit. It then writes the result in base 36 and keeps the last six
            // chars. Example: base-36 text "k3x9ab7q" gives "r-x9ab7q"; shorter text is kept
            // whole.
            String random = Long.toString((System.currentTimeMillis() * 31L ^ (long) (Math.random() * 1E15))
                    & 0x7fffffffffffffffL, 36);
            String runId = "r-" + (random.length() > 6 ? random.substring(random.length() - 6) : random);
            // The empty exit reason and zero exit time are the marker that closeSession replaces.
            // Saving at once means a process that dies without closing leaves them on disk.
            current = new RunRecord(runId, System.currentTimeMillis(), "", 0L, "", "", false, 0, "1.0.2", "1.15.0");
            saveSession();
            AppLog.debugRaw(formatLine('I', "session.open",
                    "run=" + current.runId + " prev=" + (last == null ? "\u2014" : last.runId)
                    + " exit=" + previousExit()
                    + (last != null && !last.release.isEmpty() ? " was=" + quote(last.release) : "")));
        } catch (Throwable e) {
            // must never break startup
        }
    }

    /**
     * Unpacks the bundle zip into a staging directory next to {@code targetDir}, checks for index.html and then
     * replaces {@code targetDir} with it.
     */
    public static void unpack(File bundle, File targetDir) throws UpdateException {
        long started = SystemClock.elapsedRealtime();
        // The staging directory shares targetDir's parent, so the final rename stays within one
        // directory. A staging tree left by an earlier run is cleared first.
        File staging = new File(targetDir.getParentFile(), ".staging-" + targetDir.getName());
        UpdateStore.deleteTree(staging);
        staging.mkdirs();
        try {
            // The trailing separator stops the prefix test from accepting a sibling whose name
            // merely starts with the staging name.
            String root = staging.getCanonicalPath() + File.separator;
            long total = 0L;
            int files = 0;
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(bundle))) {
                while (true) {
                    ZipEntry entry = zip.getNextEntry();
                    if (entry == null) {
                        break;
                    }
                    // Counts every entry, directories included, and refuses the 5001st.
                    if (++files > 5000) {
                        throw new UpdateException("\u0432 \u0431\u0430\u043d\u0434\u043b\u0435 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u0444\u0430\u0439\u043b\u043e\u0432");
                    }
                    // Canonical resolution turns an entry name such as ../x into a path outside
                    // root, which the check below catches.
                    File out = new File(staging, entry.getName());
                    // refuse entries that resolve outside the staging directory
                    if (!out.getCanonicalPath().startsWith(root)) {
                        throw new UpdateException("\u0432 \u0431\u0430\u043d\u0434\u043b\u0435 \u043f\u0443\u0442\u044c \u043d\u0430\u0440\u0443\u0436\u0443 \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0430: "
                                + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Parent directories are created because a zip need not list directory entries
                    // before their files.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream stream = new FileOutputStream(out)) {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            // zip.read returns data for the current entry only and stops at its
                            // end. total counts decompressed bytes across all entries, capped at
                            // 256 MiB.
                            int read = zip.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            total += read;
                            if (total > 268435456L) {
                                throw new UpdateException("\u0431\u0430\u043d\u0434\u043b \u0440\u0430\u0441\u043f\u0430\u043a\u043e\u0432\u044b\u0432\u0430\u0435\u0442\u0441\u044f \u0432 \u043d\u0435\u043f\u0440\u0430\u0432\u0434\u043e\u043f\u043e\u0434\u043e\u0431\u043d\u044b\u0439 \u043e\u0431\u044a\u0451\u043c");
                            }
                            stream.write(buffer, 0, read);
                        }
                    }
                }
            }
            // Only a bundle with index.html at its top level replaces targetDir.
            if (!new File(staging, "index.html").isFile()) {
                throw new UpdateException("\u0432 \u0431\u0430\u043d\u0434\u043b\u0435 \u043d\u0435\u0442 index.html");
            }
            // The old directory is removed before the rename moves staging into its place.
            UpdateStore.deleteTree(targetDir);
            if (!staging.renameTo(targetDir)) {
                throw new UpdateException("\u043a\u0430\u0442\u0430\u043b\u043e\u0433 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043d\u0435 \u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043b\u0441\u044f");
            }
            AppLog.info("upd.unpack",
                    "to=" + targetDir.getName() + " files=" + files + " bytes=" + total + " ms="
                    + (SystemClock.elapsedRealtime() - started) + " outcome=ok");
        } catch (UpdateException e) {
            // Both failure branches remove the staging tree. Refusals are logged as refused and
            // rethrown unchanged; other errors are logged as exception and wrapped.
            UpdateStore.deleteTree(staging);
            AppLog.warnError("upd.unpack",
                    "to=" + targetDir.getName() + " ms=" + (SystemClock.elapsedRealtime() - started)
                    + " outcome=refused", e);
            throw e;
        } catch (Exception e) {
            UpdateStore.deleteTree(staging);
            AppLog.warnError("upd.unpack",
                    "to=" + targetDir.getName() + " ms=" + (SystemClock.elapsedRealtime() - started)
                    + " outcome=exception", e);
            throw new UpdateException("\u0431\u0430\u043d\u0434\u043b \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043d\u0435 \u0440\u0430\u0441\u043f\u0430\u043a\u043e\u0432\u0430\u043b\u0441\u044f: "
                    + e.getMessage(), e);
        }
    }

    /** Writes the session record via a synced temp file and a rename. */
    public static void saveSession() throws IOException, JSONException {
        // With no session opened or no current record, nothing is written and no error is raised.
        if (sessionFile != null) {
            RunRecord record = current;
            if (record != null) {
                JSONObject object = record.toJson();
                // The file also carries the schema number that openSession checks, plus previous,
                // its exit and its run id, so one file describes two runs.
                object.put("schema", 1);
                RunRecord last = previous;
                object.put("prev", last == null ? JSONObject.NULL : last.toJson());
                object.put("prev_exit", previousExit());
                object.put("prev_run", last == null ? "" : last.runId);
                File parentFile = sessionFile.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                File tmp = new File(parentFile, "session.json.tmp");
                // Writing to a temp file, syncing it and then renaming means a reader finds either
                // the old file or the complete new one. Every caller runs this under the
                // class lock.
                try (FileOutputStream stream = new FileOutputStream(tmp)) {
                    stream.write(object.toString(2).getBytes("UTF-8"));
                    stream.flush();
                    // sync forces the bytes to storage before the rename makes them visible under
                    // the real name.
                    stream.getFD().sync();
                }
                // If the rename fails, the old file is deleted and the rename is tried once more.
                if (!tmp.renameTo(sessionFile)) {
                    sessionFile.delete();
                    tmp.renameTo(sessionFile);
                }
            }
        }
    }
}
