/*
 * Stands in for the system's MediaStore provider (authority "media"), which Robolectric does not
 * have: only the Downloads collection (content://media/external/downloads) as the record pieces,
 * meta.json and the sent marker use it. Rows are real files under
 * <shared storage>/<relative_path>/<_display_name>, shared storage being the parent of
 * Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS) as on a device; insert creates the row
 * (relative_path kept with a trailing slash, as MediaStore keeps it), openFile opens the file,
 * update renames it on a new _display_name, query answers _id, _display_name, relative_path,
 * mime_type and _size from the rows and files (selection "column=?" joined by AND), delete removes
 * row and file. Register it with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaStoreStandIn extends ContentProvider {

    public static final Uri DOWNLOADS = Uri.parse("content://media/external/downloads");
    public static final String[] COLUMNS = {"_id", "_display_name", "relative_path", "mime_type", "_size"};

    /** id → {_display_name, relative_path, mime_type}. */
    public final Map<Long, String[]> rows = new LinkedHashMap<>();
    public long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    public static File root() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
    }

    public synchronized File file(long id) {
        String[] row = rows.get(id);
        return row == null ? null : new File(new File(root(), row[1]), row[0]);
    }

    public static long idOf(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException notOne) {
            return -1;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString("_display_name");
        String rel = values.getAsString("relative_path");
        if (name == null || rel == null) return null;
        if (!rel.endsWith("/")) rel = rel + "/";
        File dir = new File(root(), rel);
        File f = new File(dir, name);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            if (!f.exists() && !f.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long id = nextId++;
        String mime = values.getAsString("mime_type");
        rows.put(id, new String[]{name, rel, mime == null ? "" : mime});
        return ContentUris.withAppendedId(DOWNLOADS, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(idOf(uri));
        if (f == null) throw new FileNotFoundException("no row " + uri);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        long id = idOf(uri);
        String[] row = rows.get(id);
        if (row == null) return 0;
        // Only _display_name is applied here, and selection and args are ignored, unlike
        // MediaStore, which also honours other columns such as relative_path, moving the file.
        String name = values.getAsString("_display_name");
        if (name != null && !name.equals(row[0])) {
            File from = file(id);
            File to = new File(from.getParentFile(), name);
            if (!from.renameTo(to)) return 0;
            row[0] = name;
        }
        return 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                     String sortOrder) {
        // The sortOrder argument is ignored in this stub, so rows come in insertion order, unlike
        // MediaStore, which applies the given ORDER BY.
        String[] cols = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(cols);
        long only = idOf(uri);
        for (long id : matching(only, selection, args)) {
            String[] row = rows.get(id);
            Object[] out = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) out[i] = value(id, row, cols[i]);
            cursor.addRow(out);
        }
        return cursor;
    }

    public Object value(long id, String[] row, String column) {
        switch (column) {
            case "_id": return id;
            case "_display_name": return row[0];
            case "relative_path": return row[1];
            case "mime_type": return row[2];
            case "_size": return file(id).length();
            default: return null;
        }
    }

    /**
     * Selection is read only as "column=?" terms joined by AND, each matched against args in order
     * as strings, unlike MediaStore, which takes any SQL WHERE clause.
     */
    public List<Long> matching(long only, String selection, String[] args) {
        List<Long> out = new ArrayList<>();
        String[] terms = selection == null || selection.trim().isEmpty()
                ? new String[0] : selection.split("(?i)\\s+AND\\s+");
        for (Map.Entry<Long, String[]> e : rows.entrySet()) {
            if (only >= 0 && e.getKey() != only) continue;
            boolean all = true;
            for (int i = 0; i < terms.length; i++) {
                String column = terms[i].replace("=?", "").trim();
                Object v = value(e.getKey(), e.getValue(), column);
                if (v == null || !String.valueOf(v).equals(args[i])) all = false;
            }
            if (all) out.add(e.getKey());
        }
        return out;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        int n = 0;
        for (long id : matching(idOf(uri), selection, args)) {
            File f = file(id);
            rows.remove(id);
            f.delete();
            n++;
        }
        return n;
    }

    @Override
    public String getType(Uri uri) {
        String[] row = rows.get(idOf(uri));
        return row == null ? null : row[2];
    }
}
