/*
 * Holds nine immutable loss counters and renders them as one JSON line whose keys follow the field
 * order.
 */
package relay;

/**
 * Loss report serialized as a single JSON object with {@code "ev":"loss"} and snake_case keys.
 */
public final class DropReport {
    public final long records;
    public final long bytes;
    public final long totalRecords;
    public final long ringBytes;
    public final long debtBytes;
    public final long ringRecords;
    public final long seqGaps;
    public final long seqLost;
    public final long junkBytes;

    /**
     * All nine parameters are long and positional, so the compiler cannot catch two swapped
     * arguments; the order matches the field declarations.
     */
    public DropReport(long records, long bytes, long totalRecords, long ringBytes, long debtBytes,
                      long ringRecords, long seqGaps, long seqLost, long junkBytes) {
        this.records = records;
        this.bytes = bytes;
        this.totalRecords = totalRecords;
        this.ringBytes = ringBytes;
        this.debtBytes = debtBytes;
        this.ringRecords = ringRecords;
        this.seqGaps = seqGaps;
        this.seqLost = seqLost;
        this.junkBytes = junkBytes;
    }

    /**
     * Builds the text by plain concatenation with no escaping, which suffices because every value
     * is a long. For example, records=3 with all other counters 0 starts
     * {"ev":"loss","records":3,"bytes":0.
     */
    public String toJson() {
        return "{\"ev\":\"loss\",\"records\":" + records + ",\"bytes\":" + bytes
                + ",\"total_records\":" + totalRecords + ",\"ring_bytes\":" + ringBytes
                + ",\"debt_bytes\":" + debtBytes + ",\"ring_records\":" + ringRecords
                + ",\"seq_gaps\":" + seqGaps + ",\"seq_lost\":" + seqLost
                + ",\"junk_bytes\":" + junkBytes + "}";
    }
}
