/*
 * Keeps the on-device bookkeeping for one recording: its piece table, its meta.json sidecar and a
 * JSON index in files/records. On Android Q and later the sidecar and pieces live in MediaStore
 * Downloads under QuanoLia/<folder> and are reached through content Uris. On earlier versions they
 * are plain files under the app's external Downloads directory, or under internal files if that is
 * unavailable. Callers change pieces, the Uri or File maps and state, and saveIndex then rewrites
 * the whole index from pieces, state and the last meta passed to writeMeta.
 */
package app.codec;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.bridge.UsbSerialBridge;
import app.crash.AppLog;

/** Записная книжка одной записи: куски, meta.json и индекс в files/records. */
public final class RecordBook {
    /**
     * Maps an Integer piece number to a String[] of {location, byte count}. saveIndex reads [0] as
     * "at" and [1] as "bytes". LinkedHashMap keeps insertion order, so the index lists pieces in
     * the order they were added.
     */
    public final LinkedHashMap<Integer, String[]> pieces = new LinkedHashMap<>(); // номер → {место, байты}
    /**
     * serial and startedAt are turned from null into "" by the constructor, so saveIndex never
     * appends the text null for them; folder is used as-is in paths and the index name.
     */
    public final String folder, serial, startedAt;
    public final Context appContext;
    /**
     * Fixed at construction: SDK Q or later sends storage through MediaStore, so every method
     * branches on this instead of rechecking the version.
     */
    public final boolean useDownloads;
    /**
     * Written verbatim into the index's "state" field; sweepLive treats any "live" index other
     * than the current session's as stale.
     */
    public volatile String state = "live";
    /**
     * Raw JSON text that saveIndex splices into the index without quoting, so it has to be a valid
     * JSON value; writeMeta replaces it before it writes anything.
     */
    public volatile String meta = "{}";
    /**
     * Filled on the first app-dir writeMeta and reused afterwards, so later calls overwrite the
     * same meta.json.
     */
    public File metaFile;
    /**
     * MediaStore row for meta.json, inserted once by writeMeta; later calls truncate and rewrite
     * this same row instead of adding another.
     */
    public android.net.Uri contentUri;
    /**
     * Per-piece storage handles keyed by piece number; removePiece takes the handle from the map
     * that matches useDownloads.
     */
    public final HashMap<Integer, android.net.Uri> uriByNo = new HashMap<>();
    public final HashMap<Integer, File> fileByNo = new HashMap<>();

    public RecordBook(Context c, String folder, String serial, String startedAt) {
        // Holds the application context rather than the caller's, so the book does not keep an
        // Activity alive.
        this.appContext = c.getApplicationContext();
        this.folder = folder;
        this.serial = serial == null ? "" : serial;
        this.startedAt = startedAt == null ? "" : startedAt;
        this.useDownloads = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Deletes everything under dir, then dir itself, and returns {deleted, failed}. A missing dir
     * gives {0,0}, and one that cannot be listed gives {0,-1}. A -1 from any subdirectory stops
     * the walk and is passed up with the deletions counted so far. Example: two files deleted and
     * one stuck gives {2,1}, and dir is kept.
     */
    public static int[] eraseDir(File dir) {
        if (!dir.exists()) return new int[]{0, 0};
        File[] kids = dir.listFiles();
        if (kids == null) return new int[]{0, -1};
        int deleted = 0, failed = 0;
        for (int i = 0; i < kids.length; i++) {
            File f = kids[i];
            if (f.isDirectory()) {
                int[] counts = eraseDir(f);
                deleted += counts[0];
                if (counts[1] < 0) return new int[]{deleted, -1};
                failed += counts[1];
            } else if (f.delete()) {
                deleted++;
            } else {
                failed++;
            }
        }
        // dir itself is removed only when nothing inside failed; the exists() check keeps a dir
        // that vanished some other way from being logged as a failure.
        if (failed == 0 && !dir.delete() && dir.exists()) {
            AppLog.warn("rec.send_end", "outcome=erase-dir");
        }
        return new int[]{deleted, failed};
    }

    /**
     * meta is updated before any I/O, so a later saveIndex carries the new JSON even if this write
     * throws. App-dir mode creates the folder if needed and overwrites meta.json. Downloads mode
     * inserts the MediaStore row once and opens it with "wt", which truncates it before each
     * rewrite.
     */
    public void writeMeta(String json) throws IOException {
        meta = json;
        byte[] utf8 = json.getBytes("UTF-8");
        if (!useDownloads) {
            File dir = recordDir();
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("не создать папку записи");
            if (metaFile == null) metaFile = new File(dir, "meta.json");
            FileOutputStream sink = new FileOutputStream(metaFile);
            // sync() forces the bytes to storage before returning, so meta.json survives a crash
            // right after the call.
            try { sink.write(utf8); sink.getFD().sync(); }
            finally { sink.close(); }
            return;
        }
        android.content.ContentResolver resolver = appContext.getContentResolver();
        if (contentUri == null) {
            android.content.ContentValues desc = new android.content.ContentValues();
            desc.put(MediaStore.Downloads.DISPLAY_NAME, "meta.json");
            desc.put(MediaStore.Downloads.MIME_TYPE, "application/json");
            desc.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/QuanoLia/" + folder);
            contentUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, desc);
            // insert returns null when the provider refuses the row; contentUri then stays null
            // and the next call tries again.
            if (contentUri == null) throw new IOException("хранилище не дало места под сайдкар");
        }
        java.io.OutputStream sink = resolver.openOutputStream(contentUri, "wt");
        if (sink == null) throw new IOException("сайдкар не открылся на запись");
        try { sink.write(utf8); } finally { sink.close(); }
    }

    /**
     * Pads the number with leading zeros to at least three digits, so names sort in piece order: 7
     * gives "007.rec.bin", 42 gives "042.rec.bin" and 1234 gives "1234.rec.bin".
     */
    public static String pieceFileName(int n) {
        String digits = Integer.toString(n);
        while (digits.length() < 3) digits = "0" + digits;
        return digits + ".rec.bin";
    }

    /**
     * The piece leaves the maps and the saved index before its storage is deleted, so the index
     * stops listing it even if deletion fails. In app-dir mode, failing to delete a file that
     * still exists throws IOException; in downloads mode the resolver's delete count is not
     * checked.
     */
    public void removePiece(int n) throws IOException {
        Integer key = n;
        if (useDownloads) {
            android.net.Uri uri = uriByNo.remove(key);
            pieces.remove(key);
            saveIndex();
            if (uri != null) {
                appContext.getContentResolver().delete(uri, null, null);
            }
        } else {
            File f = fileByNo.remove(key);
            pieces.remove(key);
            saveIndex();
            if (f != null && f.exists() && !f.delete()) {
                throw new IOException("не снести кусок записи");
            }
        }
    }

    /** Остаток хранилища, где живут куски (-1 = не удалось определить). */
    public long freeBytes() {
        try {
            File place = useDownloads
                    ? Environment.getExternalStorageDirectory()
                    : appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (place == null) return -1L;
            StatFs stats = new StatFs(place.getAbsolutePath());
            return stats.getAvailableBytes();
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    public File recordDir() {
        // getExternalFilesDir returns null when external storage is unavailable, so the path then
        // falls back to internal storage.
        File base = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) base = appContext.getFilesDir();
        return new File(new File(base, "QuanoLia"), folder);
    }

    public String recordPath() {
        // Path for display: Downloads mode gives a relative label, not a filesystem path.
        return useDownloads ? "Загрузки/QuanoLia/" + folder : recordDir().getAbsolutePath();
    }

    /** null = успех, иначе причина для лога. */
    public String renamePiece(android.net.Uri uri, int n) {
        try {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, pieceFileName(n));
            if (appContext.getContentResolver().update(uri, values, null, null) <= 0) {
                return "err=no-rows";
            }
            return null;
        } catch (RuntimeException e) {
            return UsbSerialBridge.formatError(e);
        }
    }

    /** Индекс записи в files/records: список читает его, а не сканирует ФС. */
    public void saveIndex() {
        File recordsDir = new File(appContext.getFilesDir(), "records");
        boolean ready = recordsDir.exists() || recordsDir.mkdirs();
        File indexFile = ready ? new File(recordsDir, folder + ".json") : null;
        if (indexFile == null) return;
        StringBuilder body = new StringBuilder(256);
        body.append("{\"folder\":\"").append(folder).append("\",\"sn\":\"").append(serial)
                .append("\",\"started\":\"").append(startedAt).append("\",\"where\":\"")
                .append(useDownloads ? "downloads" : "app-dir")
                .append("\",\"state\":\"").append(state).append("\",\"pieces\":[");
        boolean first = true;
        // first becomes false in the loop's update step, so commas go only between entries: pieces
        // 1 and 2 give {"no":1,...},{"no":2,...}.
        for (Iterator<Map.Entry<Integer, String[]>> it = pieces.entrySet().iterator(); it.hasNext(); first = false) {
            Map.Entry<Integer, String[]> piece = it.next();
            if (!first) body.append(',');
            body.append("{\"no\":").append(piece.getKey()).append(",\"bytes\":")
                    .append(piece.getValue()[1]).append(",\"at\":\"")
                    .append(piece.getValue()[0]).append("\"}");
        }
        // meta is inserted raw, not as a string, so the index holds it as a nested JSON value.
        body.append("],\"meta\":").append(meta).append('}');
        try {
            FileOutputStream sink = new FileOutputStream(indexFile);
            try { sink.write(body.toString().getBytes("UTF-8")); }
            finally { sink.close(); }
        } catch (IOException e) {
            // индекс некритичен
        }
    }
}
