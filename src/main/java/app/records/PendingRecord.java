/*
 * Holds one finished recording queued for upload: its folder, serial, start time, meta JSON text
 * and ordered pieces. A null meta becomes an empty JSON object, so the meta can always be embedded
 * as is.
 */
package app.records;

import java.util.ArrayList;
import java.util.Iterator;

public final class PendingRecord {
    public final String folder;
    public final String serial;
    public final String startedAt;
    public final String meta;
    public final ArrayList<Piece> pieces;

    public PendingRecord(String folder, String serial, String startedAt, String meta, ArrayList<Piece> pieces) {
        this.folder = folder;
        this.serial = serial;
        this.startedAt = startedAt;
        this.meta = meta == null ? "{}" : meta;
        this.pieces = pieces;
    }

    /**
     * Sums the declared piece sizes; send uses this total as the 100% mark for progress.
     */
    public final long totalBytes() {
        long sum = 0;
        Iterator<Piece> it = pieces.iterator();
        while (it.hasNext()) {
            Piece piece = it.next();
            sum += piece.size;
        }
        return sum;
    }
}
