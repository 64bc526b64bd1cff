/*
 * Pairs a piece with the byte offset its upload resumes from.
 */
package app.records;

public final class PieceOffset {
    public final Piece piece;
    public final long offset;

    public PieceOffset(Piece piece, long offset) {
        this.piece = piece;
        this.offset = offset;
    }
}
