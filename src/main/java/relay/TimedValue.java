package relay;

/** Пара (номер куска, длина в байтах) закрытого куска записи. */
public final class TimedValue {
    public final int pieceNo;
    public final long length;

    public TimedValue(int pieceNo, long length) {
        this.pieceNo = pieceNo;
        this.length = length;
    }
}
