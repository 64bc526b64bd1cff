/*
 * Holds an immutable copy of the BufferCache counters, which BufferCache.stats() builds while
 * holding the cache's lock, so all eight values come from one consistent moment.
 */
package relay;

/** Снимок счётчиков BufferCache. */
public final class CacheStats {
    public final long capBytes;
    public final long admittedRecords;
    public final long admittedBytes;
    public final long droppedRecords;
    public final long droppedBytes;
    /**
     * With no overflow, pendingBytes always equals admittedBytes minus readBytes.
     */
    public final long readBytes;
    public final long pendingRecords;
    /**
     * Never above capBytes, because offer rejects any record that would pass it.
     */
    public final long pendingBytes;

    public CacheStats(long capBytes, long admittedRecords, long admittedBytes,
                      long droppedRecords, long droppedBytes, long readBytes,
                      long pendingRecords, long pendingBytes) {
        this.capBytes = capBytes;
        this.admittedRecords = admittedRecords;
        this.admittedBytes = admittedBytes;
        this.droppedRecords = droppedRecords;
        this.droppedBytes = droppedBytes;
        this.readBytes = readBytes;
        this.pendingRecords = pendingRecords;
        this.pendingBytes = pendingBytes;
    }
}
