/*
 * Stands in for the system document provider that answers ACTION_CREATE_DOCUMENT (the "save as"
 * dialog), which does not exist under Robolectric. Each created document is a real file in the
 * app's cache folder "standin-docs"; the provider keeps the display name it gave the document,
 * makes it unique as a document provider does ("a.bin" twice gives "a (1).bin"), answers queries
 * for OpenableColumns.DISPLAY_NAME and opens the file for writing. A document may be created
 * without a name (the query answers no row) or read-only (opening it for writing is refused).
 * Register it with Robolectric.setupContentProvider(DocumentsStandIn.class, AUTHORITY).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public final class DocumentsStandIn extends ContentProvider {
    public static final String AUTHORITY = "standin.documents";

    private final List<String> names = new ArrayList<>();
    private final List<Boolean> readOnly = new ArrayList<>();

    /** Creates a document as the dialog would for the chosen name (null: the provider keeps none). */
    public synchronized Uri create(String wanted, boolean writable) {
        String name = wanted;
        for (int n = 1; name != null && names.contains(name); n++) {
            int dot = wanted.lastIndexOf('.');
            name = dot < 0 ? wanted + " (" + n + ")"
                    : wanted.substring(0, dot) + " (" + n + ")" + wanted.substring(dot);
        }
        names.add(name);
        readOnly.add(!writable);
        return Uri.parse("content://" + AUTHORITY + "/document/" + (names.size() - 1));
    }

    /** The document's file. */
    public File file(Uri uri) {
        File dir = new File(getContext().getCacheDir(), "standin-docs");
        dir.mkdirs();
        return new File(dir, uri.getLastPathSegment());
    }

    private int index(Uri uri) throws FileNotFoundException {
        try {
            int i = Integer.parseInt(uri.getLastPathSegment());
            if (i >= 0 && i < names.size()) return i;
        } catch (RuntimeException ignored) { }
        throw new FileNotFoundException("no document " + uri);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            int i = index(uri);
            if (names.get(i) != null) c.addRow(new Object[]{names.get(i), file(uri).length()});
        } catch (FileNotFoundException ignored) { }
        return c;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (readOnly.get(index(uri)) && !"r".equals(mode)) throw new FileNotFoundException("read-only " + uri);
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
