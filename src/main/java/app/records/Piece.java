/*
 * One numbered slice of a recording with its byte size, a stream source and a SHA-256 hex text
 * that stays empty until computed.
 */
package app.records;

import hex.HexDecoder;

public final class Piece {
    public final int index;
    public final long size;
    public final HexDecoder source;
    public String sha256;

    public Piece(int index, long size, HexDecoder source) {
        this.index = index;
        this.size = size;
        this.source = source;
        this.sha256 = "";
    }
}
