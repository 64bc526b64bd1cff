/*
 * Writes a raw CAN recording as numbered pieces, either into the MediaStore Downloads collection
 * or into a directory, depending on the RecordBook. Before each write it deletes the oldest closed
 * pieces until the total fits under capBytes, and it stops when free space falls under floorBytes.
 * start sets baselines and the running flag under lock and launches a daemon thread; stop clears
 * the flag under the same lock and joins that thread. write, openPiece, closePiece, evictUntilFits
 * and tick hold no lock themselves. A JSON manifest built from the counters, with each rec_* value
 * reduced by the baselines taken at start, is rewritten when a piece opens and at most every 10 s.
 */
package relay;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import app.bridge.BackgroundTask;
import app.codec.RecordBook;
import app.codec.TempFileOutputStream;
import app.codec.UriOutputStream;
import app.crash.AppLog;
import app.events.EventListener;
import app.export.ActiveLink;
import hex.HexDecoder;

/**
 * Writer of the raw CAN recording. The recording is split into numbered pieces and is
 * capped at {@link #capBytes}; when the cap is reached the oldest piece is evicted.
 * Recording stops once free space on the volume drops below {@link #floorBytes}.
 */
public final class CanRecorder {
    public final RecordBook storage;
    public final EventListener logger;
    public final EventListener tapSink;
    /**
     * Guards running, stopReason and the baselines only inside start and stop.
     */
    public final Object lock = new Object();

    public final long capBytes;
    public final int pieceBytes;
    public final long floorBytes;
    public final String startedAt;

    /**
     * Null between pieces; currentPieceIndex is -1 at those times.
     */
    public volatile ByteSink currentPiece;
    public int currentPieceIndex = -1;

    // (piece number, byte length) of each closed piece, oldest first.
    public final ArrayDeque<TimedValue> pieceQueue = new ArrayDeque<>();
    /**
     * Sum of the closed pieces still kept; eviction subtracts from it.
     */
    public volatile long completedBytes;
    public volatile long pieceCount;
    public volatile long writtenBytes;     // bytes actually written (header + body)
    public volatile long headerBytes;
    public volatile long headlessCount;    // pieces opened while no header was set
    public volatile long evictedPieces;
    public volatile long evictedBytes;
    public long lastFlushNanos;
    public long lastMetaNanos;
    public long bytesSinceSpaceCheck;

    public final BufferCache buffer = new BufferCache(0);

    /**
     * -1 until the first space check; a negative value means the free space is unknown and never
     * triggers a stop.
     */
    public volatile long freeBytes = -1;
    public volatile Thread recordThread;
    public volatile boolean running;
    public volatile String stopReason;
    public volatile String state = "idle";
    public volatile String endedAt = "";
    public volatile HexDecoder source;
    /**
     * Bytes written at the start of every piece; while it is empty, each new piece counts as
     * headless.
     */
    public volatile byte[] header = new byte[0];

    /**
     * Starts at 0 and only grows, so piece numbers are never reused after eviction.
     */
    public int nextPieceIndex;

    public CanRecorder(RecordBook storage, EventListener logger,
                EventListener tapSink, String startedAt) {
        // 536870912 bytes is 512 MiB and 33554432 is 32 MiB, so at most 16 full pieces fit under
        // the cap; the check ensures at least one piece does.
        this.capBytes = 536870912;
        this.pieceBytes = 33554432;
        if (pieceBytes > capBytes) {
            throw new IllegalArgumentException("кусок больше потолка записи: "
                    + pieceBytes + " > " + capBytes);
        }
        // The floor is 67108864 bytes, which is 64 MiB of free space.
        this.floorBytes = 67108864;
        this.storage = storage;
        this.logger = logger;
        this.tapSink = tapSink;
        this.startedAt = startedAt == null ? "" : startedAt;
    }

    /** Encode text as a JSON string body (escapes quotes and backslashes, replaces control chars with spaces). */
    public static String escapeJson(String value) {
        // Non-ASCII characters pass through unchanged; for example, a"b followed by a tab becomes
        // a\"b followed by a space.
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(' ');
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /** Manifest JSON with the current counters. */
    public final String buildStatusJson() {
        LinkedHashMap<String, Long> stats = buildStats();
        StringBuilder manifest = new StringBuilder(512);
        // String fields are escaped; the counters after them are numbers and need no quoting.
        manifest.append("{\"kind\":\"can-record\",\"version\":2,\"started\":\"")
                .append(escapeJson(startedAt)).append("\",\"ended\":\"")
                .append(escapeJson(endedAt)).append("\",\"state\":\"")
                .append(escapeJson(state)).append('"');
        for (Map.Entry<String, Long> field : stats.entrySet()) {
            manifest.append(",\"").append(field.getKey()).append("\":").append(field.getValue());
        }
        manifest.append(",\"balanced\":")
                .append(writtenBytes == buffer.stats().readBytes + headerBytes
                        && totalBytes() == writtenBytes - evictedBytes)
                .append(",\"how_to_read\":\"куски подряд по номерам — запись шины автомобиля;"
                        + " пришлите папку целиком, разберём у себя\"}");
        return manifest.toString();
    }

    /** All counter fields of the manifest. */
    public final LinkedHashMap<String, Long> buildStats() {
        CacheStats buf = buffer.stats();
        HexDecoder decoder = source;
        // With no decoder, the EMPTY stats are used, so the sequence counters come out as 0 or as
        // negatives floored at 0.
        Stats current = decoder == null ? Stats.EMPTY : ((FrameProcessor) decoder.source).snapshot().stats;
        Stats base = baselineStats;
        boolean live = running;
        long lostRecords = 0;
        // Once stopped, the loss still held by the buffer is counted as lost too.
        long pendingLost = !live ? current.pending : 0;

        LinkedHashMap<String, Long> counters = new LinkedHashMap<>();
        counters.put("rec_cap_bytes", capBytes);
        counters.put("rec_piece_bytes", (long) pieceBytes);
        // Includes the open piece as well as the closed pieces still kept.
        counters.put("rec_pieces", pieceCount + (currentPiece == null ? 0 : 1));
        counters.put("rec_bytes", totalBytes());
        counters.put("rec_written_bytes", writtenBytes);
        counters.put("rec_header_bytes", headerBytes);
        counters.put("rec_records", buf.admittedRecords);
        counters.put("rec_dropped_records", buf.droppedRecords);
        counters.put("rec_dropped_bytes", buf.droppedBytes);
        counters.put("rec_pending_bytes", buf.pendingBytes);
        counters.put("rec_evicted_pieces", evictedPieces);
        counters.put("rec_evicted_bytes", evictedBytes);
        counters.put("rec_headless_pieces", headlessCount);
        counters.put("rec_free_bytes", storage.freeBytes());
        // Each counter is the current value minus the baseline from start, floored at 0; for
        // example, 12 gaps now and 9 at start give 3.
        counters.put("rec_seq_gaps", Math.max(0, current.gaps - base.gaps));
        // After a stop, records the decoder still held as pending are added as lost.
        counters.put("rec_seq_lost", Math.max(0, current.lost - base.lost) + pendingLost);
        counters.put("rec_seq_reorders", Math.max(0, current.reorders - base.reorders));
        counters.put("rec_seq_rewinds", Math.max(0, current.rewinds - base.rewinds));
        counters.put("rec_order_defects", Math.max(0, current.defects - base.defects));
        counters.put("rec_ts_backsteps", Math.max(0, current.backsteps - base.backsteps));
        counters.put("rec_ts_anomalies", Math.max(0, current.anomalies - base.anomalies));
        counters.put("rec_dev_tap_lost", Math.max(0, current.devTapLost - base.devTapLost));
        counters.put("rec_dev_usb_lost", Math.max(0, current.devUsbLost - base.devUsbLost));
        counters.put("rec_dev_lost", Math.max(0, (current.devTapLost + current.devUsbLost) - (base.devTapLost + base.devUsbLost)));
        counters.put("rec_junk_bytes", decoder == null ? 0 : Math.max(0,
                ((FrameProcessor) decoder.source).snapshot().junk - junkBaseline));
        counters.put("rec_wire_records", decoder == null ? 0 : Math.max(0,
                ((FrameProcessor) decoder.source).snapshot().wireRecords - wireBaseline));
        // Per-channel counters, baseline-corrected like every rec_* counter.
        long[] channels = decoder == null ? new long[5] : decoder.getCounters();
        for (int i = 0; i < 5 && i < channels.length; i++) {
            channels[i] = Math.max(0, channels[i] - channelBaseline[i]);
        }
        counters.put("rec_ch1_rx", channels[0]);
        counters.put("rec_ch1_tx", channels[1]);
        counters.put("rec_ch2_rx", channels[2]);
        counters.put("rec_ch2_tx", channels[3]);
        counters.put("rec_other_ch", channels[4]);
        counters.put("rec_tx_tee", decoder != null
                && (((ActiveLink) decoder.lookup).client.flags & 1) != 0 ? 1L : 0L);
        if (decoder != null) {
            lostRecords = Math.max(0, current.recLost - baselineStats.recLost);
            if (!live) {
                lostRecords += current.pending;
            }
        }
        // Total loss is the records the buffer dropped plus the decoder's baseline-corrected
        // record loss, plus pending records once stopped.
        counters.put("rec_lost_records", buf.droppedRecords + lostRecords);
        return counters;
    }

    public final long totalBytes() {
        ByteSink piece = currentPiece;
        // Reads currentPiece once so a concurrent close cannot make it null between the check and
        // the length call.
        return completedBytes + (piece == null ? 0 : piece.length());
    }

    /**
     * Append a block of records. Returns null on success, otherwise the stop reason
     * "no_space" or "io_error".
     */
    public final String write(byte[] bytes) {
        try {
            // Opens a new piece when none is open or the block would push it past pieceBytes. For
            // example, a piece at 33554000 bytes plus a 1000-byte block exceeds 33554432, so a new
            // piece starts. Free space is checked only here and after every 4 MiB written.
            if (currentPiece == null || currentPiece.length() + bytes.length > pieceBytes) {
                if (hasNoSpace()) {
                    log("rec.no_space", "outcome=stop free=" + freeBytes + " floor=" + floorBytes);
                    return "no_space";
                }
                openPiece();
            }
            // Evicts before writing so the kept total stays under the cap; only the open piece is
            // then left uncounted by eviction.
            evictUntilFits(bytes.length);
            currentPiece.write(bytes, bytes.length);
            // Counts body bytes here; header bytes are counted in openPiece.
            writtenBytes += bytes.length;
            bytesSinceSpaceCheck += bytes.length;
            // Check free space again after every 4 MiB written.
            if (bytesSinceSpaceCheck >= 4194304) {
                bytesSinceSpaceCheck = 0;
                if (hasNoSpace()) {
                    log("rec.no_space", "outcome=stop free=" + freeBytes + " floor=" + floorBytes);
                    return "no_space";
                }
            }
            // Flush at most once a second and rewrite the manifest at most every 10 s.
            long now = System.nanoTime();
            // Elapsed time is converted to whole milliseconds before the comparison.
            if ((now - lastFlushNanos) / 1000000 >= 1000) { // 1 s
                lastFlushNanos = now;
                currentPiece.flush();
            }
            if ((now - lastMetaNanos) / 1000000 >= 10000) { // 10 s
                lastMetaNanos = now;
                publishMeta();
            }
            return null;
        } catch (IOException e) {
            // Rechecks free space so a full volume is reported as no_space rather than a plain I/O
            // error.
            boolean noSpace = hasNoSpace();
            log("rec.io", "outcome=" + (noSpace ? "no-space" : "write")
                    + " err=" + e.getClass().getSimpleName());
            return noSpace ? "no_space" : "io_error";
        }
    }

    public final void openPiece() throws IOException {
        // Closing first means at most one piece is ever open.
        closePiece();
        int no = nextPieceIndex;
        nextPieceIndex = no + 1;
        RecordBook book = storage;
        ByteSink piece;
        if (book.useDownloads) {
            ContentResolver resolver = book.appContext.getContentResolver();
            ContentValues values = new ContentValues();
            // The entry is created under its ".part" name in a subfolder of Downloads named by
            // book.folder.
            values.put("_display_name", RecordBook.pieceFileName(no) + ".part");
            values.put("mime_type", "application/octet-stream");
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/QuanoLia/" + book.folder);
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // A null URI or stream is turned into an IOException, which write reports through its
            // handler.
            if (uri == null) {
                throw new IOException("хранилище не дало места под кусок записи");
            }
            OutputStream stream = resolver.openOutputStream(uri);
            if (stream == null) {
                throw new IOException("кусок записи не открылся на запись");
            }
            // Registers the piece by number in the book's map before it is used.
            book.uriByNo.put(no, uri);
            piece = new UriOutputStream(book, stream, uri, no);
        } else {
            File dir = book.recordDir();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("не создать папку записи");
            }
            File partFile = new File(dir, RecordBook.pieceFileName(no) + ".part");
            File finalFile = new File(dir, RecordBook.pieceFileName(no));
            FileOutputStream stream = new FileOutputStream(partFile);
            // The final file name is registered while the stream writes to the ".part" file.
            book.fileByNo.put(no, finalFile);
            piece = new TempFileOutputStream(book, stream, partFile, finalFile, no);
        }
        currentPiece = piece;
        currentPieceIndex = no;
        byte[] head = header;
        // The header is counted in both writtenBytes and headerBytes; this is what makes the
        // balanced check in buildStatusJson add up.
        if (head.length > 0) {
            piece.write(head, head.length);
            writtenBytes += head.length;
            headerBytes += head.length;
        } else {
            headlessCount++;
            log("rec.headless", "piece=" + no);
        }
        publishMeta();
    }

    public final void closePiece() {
        if (currentPiece == null) {
            return;
        }
        // The size is read before flush and close. The piece is queued and counted even if closing
        // fails, so the byte totals stay consistent.
        long size = currentPiece.length();
        try {
            currentPiece.flush();
            currentPiece.close();
        } catch (IOException e) {
            log("rec.io", "outcome=close piece=" + currentPieceIndex
                    + " err=" + e.getClass().getSimpleName());
        }
        // In each queue entry, pieceNo holds the piece number and length holds its byte length.
        // The piece is queued even when closing failed.
        pieceQueue.addLast(new TimedValue(currentPieceIndex, size));
        completedBytes += size;
        pieceCount++;
        currentPiece = null;
        currentPieceIndex = -1;
    }

    /** Drop the oldest finalized pieces until the next write fits under the cap. */
    public final void evictUntilFits(int incomingBytes) {
        // Removes pieces oldest first and stops when the queue is empty, so the open piece is
        // never evicted. For example, a total 100 bytes under the cap with 200 incoming drops one
        // 32 MiB piece.
        while (totalBytes() + incomingBytes > capBytes && !pieceQueue.isEmpty()) {
            TimedValue victim = pieceQueue.removeFirst();
            try {
                storage.removePiece(victim.pieceNo);
            } catch (IOException e) {
                log("rec.io", "outcome=drop piece=" + victim.pieceNo
                        + " err=" + e.getClass().getSimpleName());
            }
            // The bytes are deducted even when removing the piece failed.
            completedBytes -= victim.length;
            pieceCount--;
            evictedPieces++;
            evictedBytes += victim.length;
            // Logs on the 1st, the 10th and every 100th eviction, which limits log volume.
            if (evictedPieces == 1 || evictedPieces == 10 || evictedPieces % 100 == 0) {
                log("rec.evict", "pieces=" + evictedPieces + " bytes=" + evictedBytes);
            }
        }
    }

    /** Write the current manifest snapshot. Best-effort: errors are only logged. */
    public final void publishMeta() {
        try {
            storage.writeMeta(buildStatusJson());
        } catch (IOException e) {
            log("rec.io", "outcome=meta err=" + e.getClass().getSimpleName());
        }
    }

    /** Periodic flush and manifest refresh, then a 20 ms sleep. */
    public final void tick() throws InterruptedException {
        long now = System.nanoTime();
        // Flushes only while a piece is open, at most once a second; the 20 ms sleep paces a loop
        // that calls this.
        if (currentPiece != null
                && (now - lastFlushNanos) / 1000000 >= 1000) {
            lastFlushNanos = now;
            try {
                currentPiece.flush();
            } catch (IOException flushError) {
                log("rec.io", "outcome=flush err=" + flushError.getClass().getSimpleName());
            }
        }
        if ((now - lastMetaNanos) / 1000000 >= 10000) {
            lastMetaNanos = now;
            publishMeta();
        }
        Thread.sleep(20);
    }

    /**
     * Baselines taken by start so that the rec_* counters cover only the current recording.
     */
    public Stats baselineStats = Stats.EMPTY;
    public long junkBaseline;
    public long wireBaseline;
    public long[] channelBaseline = new long[5];

    /** Begin recording. Returns null when started or already running, or "no_space". */
    public final String start() {
        synchronized (lock) {
            if (running) {
                return null;
            }
            // Refusing here sets state to no_space but leaves running false.
            if (hasNoSpace()) {
                // Refuse to start below the free-space floor.
                state = "no_space";
                log("rec.no_space", "outcome=refused free=" + freeBytes
                        + " floor=" + floorBytes);
                return "no_space";
            }
            // Baselines so the rec_* counters cover this recording only.
            HexDecoder decoder = source;
            // Without a decoder, the baselines from the previous recording stay in place.
            if (decoder != null) {
                baselineStats = ((FrameProcessor) decoder.source).snapshot().stats;
                junkBaseline = ((FrameProcessor) decoder.source).snapshot().junk;
                wireBaseline = ((FrameProcessor) decoder.source).snapshot().wireRecords;
                channelBaseline = decoder.getCounters();
            }
            // Resetting both timers makes the first flush and the first manifest rewrite wait a
            // full interval.
            lastFlushNanos = System.nanoTime();
            lastMetaNanos = System.nanoTime();
            state = "live";
            stopReason = null;
            running = true;
        }
        // Started outside the lock; as a daemon thread it does not keep the process alive.
        Thread thread = new Thread(new BackgroundTask(this, 2), "acme-record");
        thread.setDaemon(true);
        recordThread = thread;
        thread.start();
        long free = storage.freeBytes();
        String summary = "at=" + startedAt
                + " cap_mb=" + capBytes / 1048576
                + " piece_mb=" + pieceBytes / 1048576
                + " free_mb=" + (free < 0 ? -1 : free / 1048576);
        if (logger != null) {
            AppLog.info("rec.begin", summary);
        }
        return null;
    }

    /**
     * Request an orderly stop and wait up to 10 s for the recording thread.
     * @return true when the rec thread has exited; false on a join timeout.
     */
    public final boolean stop(String reason) {
        Thread thread;
        synchronized (lock) {
            if (!running) {
                // Nothing to stop.
                return true;
            }
            // A null or empty reason becomes "stopped".
            stopReason = reason == null || reason.isEmpty() ? "stopped" : reason;
            running = false;
            thread = recordThread;
        }
        // Returns without joining when called on the recording thread itself, since a thread
        // joining itself would only wait out the timeout.
        if (thread == null || thread == Thread.currentThread()) {
            return true;
        }
        try {
            // Bounded so a blocked write cannot hang the caller.
            thread.join(10000);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller to see.
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    public final boolean hasNoSpace() {
        long free = storage.freeBytes();
        freeBytes = free;
        // A negative result means the space is unknown and is never treated as too little. The
        // value is cached in freeBytes for the log lines.
        return free >= 0 && free < floorBytes;
    }

    public final void log(String tag, String detail) {
        // logger only switches logging on; the message goes to AppLog as a warning.
        if (logger != null) {
            AppLog.warn(tag, detail);
        }
    }
}
