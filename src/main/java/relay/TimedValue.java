package relay;

/** Пара (номер куска, длина в байтах) закрытого куска записи. */
public final class TimedValue {
    public final int value;
    public final long timestamp;

    public TimedValue(int value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
