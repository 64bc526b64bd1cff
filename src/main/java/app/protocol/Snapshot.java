/*
 * Immutable record of one session's state: six text fields, a byte total, a piece count and a
 * metered flag, all fixed at construction.
 */
package app.protocol;

public final class Snapshot {
    public final String ended;
    public final String where;
    public final String folder;
    public final String serial;
    public final String startedAt;
    public final String state;
    public final long bytes;
    public final int pieceCount;
    public final boolean meteredAllowed;

    /**
     * Argument order differs from field order: ended and where come fifth and sixth, after the four
     * text fields.
     */
    public Snapshot(String folder,
                    String serial,
                    String startedAt,
                    String state,
                    String ended,
                    String where,
                    long bytes,
                    int pieceCount,
                    boolean meteredAllowed) {
        // Each null text argument becomes an empty string, so readers of the six text fields never
        // see null; the numeric and flag fields are kept exactly as passed.
        this.ended = ended != null ? ended : "";
        this.where = where != null ? where : "";
        this.folder = folder != null ? folder : "";
        this.serial = serial != null ? serial : "";
        this.startedAt = startedAt != null ? startedAt : "";
        this.state = state != null ? state : "";
        this.bytes = bytes;
        this.pieceCount = pieceCount;
        this.meteredAllowed = meteredAllowed;
    }

}
