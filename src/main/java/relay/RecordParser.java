package relay;

import app.check.FrameCodec;
import java.util.Arrays;

/**
 * Разбор потока прибора на записи: A5 5B — CAN-кадр (20 Б), A5 5C — служебная запись
 * (5 + len Б, CRC8), A5 5A — кадр туннеля (13 Б). Байты, с которых запись не собирается,
 * пропускаются по одному и считаются мусором. Экземпляр хранит состояние одного сеанса разбора.
 */
public final class RecordParser {
    /** Прибор ответил Hello на Start: с этого момента поток считается синхронизированным. */
    public volatile boolean started;
    /** Недочитанная запись с конца прошлого куска. */
    public byte[] tail = new byte[0];

    /**
     * @param dropTunnel отбрасывать кадры туннеля (поток ещё не синхронизирован)
     * @param last       кусок последний: недочитанный хвост считается мусором
     */
    public static ParseResult parse(byte[] data, boolean dropTunnel, boolean last) {
        ParseResult result = new ParseResult();
        int n = data.length;
        int pos = 0;
        while (pos < n) {
            if ((data[pos] & 0xFF) != 0xA5) {
                result.junk++;
                pos++;
                continue;
            }
            if (pos + 1 >= n) break;
            int kind = data[pos + 1] & 0xFF;
            int length;
            if (kind == 0x5B) {
                length = 20;
            } else if (kind == 0x5A) {
                length = 13;
            } else if (kind == 0x5C) {
                if (pos + 3 >= n) break;
                int len = data[pos + 3] & 0xFF;
                if (len > 250) {
                    result.junk++;
                    pos++;
                    continue;
                }
                length = 5 + len;
            } else {
                result.junk++;
                pos++;
                continue;
            }
            if (pos + length > n) break;
            byte[] record = Arrays.copyOfRange(data, pos, pos + length);
            Payload decoded;
            try {
                if (kind == 0x5B) decoded = FrameCodec.decodeCanRecord(record);
                else if (kind == 0x5C) decoded = FrameCodec.decodeServiceRecord(record);
                else decoded = FrameCodec.decodeTunnelFrame(record);
            } catch (RecordException bad) {
                // Not a record after all: skip the sync byte and look again.
                result.junk++;
                pos++;
                continue;
            }
            pos += length;
            if (dropTunnel && decoded instanceof NullRecord) {
                result.tunnelDropped++;
                continue;
            }
            result.records.add(decoded);
            result.raw.add(record);
        }
        byte[] rest = Arrays.copyOfRange(data, pos, n);
        if (last) {
            result.junk += rest.length;
        } else {
            result.tail = rest;
        }
        return result;
    }
}
