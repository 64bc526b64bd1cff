package relay;

import java.util.ArrayDeque;

/**
 * Очередь сырых записей потока прибора между разбором и тем, кто их забирает (запись на диск или
 * связь). Записи хранятся целиком и отдаются целиком; запись, которая не помещается под потолок,
 * отбрасывается и считается потерянной.
 */
public final class BufferCache {
    /** Потолок по умолчанию, если в конструктор пришёл 0. */
    public static final int DEFAULT_CAP_BYTES = 8 * 1024 * 1024;

    public final long capBytes;
    public final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    public long pendingBytes;
    public long admittedRecords;
    public long admittedBytes;
    public long droppedRecords;
    public long droppedBytes;
    public long readBytes;

    public BufferCache(int capBytes) {
        this.capBytes = capBytes > 0 ? capBytes : DEFAULT_CAP_BYTES;
    }

    /** Положить одну запись; false, если она не поместилась и отброшена. */
    public final synchronized boolean offer(byte[] record) {
        if (pendingBytes + record.length > capBytes) {
            droppedRecords++;
            droppedBytes += record.length;
            return false;
        }
        queue.addLast(record);
        pendingBytes += record.length;
        admittedRecords++;
        admittedBytes += record.length;
        notifyAll();
        return true;
    }

    /**
     * Забрать целые записи общим объёмом до max байт, не ожидая. Первая запись отдаётся, даже
     * если она длиннее max; пустой массив — если очередь пуста.
     */
    public final synchronized byte[] read(int max) {
        if (queue.isEmpty()) return new byte[0];
        int total = 0;
        int count = 0;
        for (byte[] record : queue) {
            if (count > 0 && total + record.length > max) break;
            total += record.length;
            count++;
        }
        byte[] out = new byte[total];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            byte[] record = queue.removeFirst();
            System.arraycopy(record, 0, out, pos, record.length);
            pos += record.length;
        }
        pendingBytes -= total;
        readBytes += total;
        return out;
    }

    /** Как read, но при пустой очереди ждёт записи до 100 мс. */
    public final synchronized byte[] take(int max) throws InterruptedException {
        if (queue.isEmpty()) wait(100);
        return read(max);
    }

    public final synchronized CacheStats stats() {
        return new CacheStats(capBytes, admittedRecords, admittedBytes, droppedRecords,
                droppedBytes, readBytes, queue.size(), pendingBytes);
    }
}
