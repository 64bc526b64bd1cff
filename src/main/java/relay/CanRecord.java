/*
 * Validates every field of one CAN frame record in the constructor and keeps the accepted values
 * in public final fields. Each rejected field raises a RecordException tagged with that field. The
 * checks run in a fixed order, so only the first failing field is reported, and the timestamp
 * range check is handed to FrameCodec.checkU32.
 */
package relay;

import app.check.FrameCodec;
import java.util.Arrays;

/** Одна запись CAN-кадра. */
public final class CanRecord implements Frame {

    /** Номер шины: 1 (CAN1) или 2 (CAN2). */
    public final int channel;

    /** Время кадра, микросекунды (ts_us). */
    public final long timestampUs;

    /** Счётчик кадров mod 16. */
    public final int seq;

    /** Направление: 0 = RX, 1 = TX-tee. */
    public final int direction;

    /** Идентификатор кадра, до 29 бит. */
    public final int id;

    /** Длина данных, 0..8. */
    public final int dlc;

    /** Данные, дополненные нулями до 8 байт. */
    public final byte[] data;

    /**
     * A null data array fails with NullPointerException at the length check, and only after all
     * the other fields have passed.
     */
    public CanRecord(int seq, int channel, int dlc, long timestampUs,
                     int id, int direction, byte[] data) throws RecordException {
        if (seq < 0 || seq > 0xF) {
            throw new RecordException(
                "CanRecord/seq",
                seq + " вне 0..15 (счётчик mod 16)");
        }
        if (channel != 1 && channel != 2) {
            throw new RecordException(
                "CanRecord/ch",
                channel + ": 1 = CAN1, 2 = CAN2");
        }
        if (dlc < 0 || dlc > 8) {
            throw new RecordException(
                "CanRecord/dlc",
                dlc + " вне 0..8");
        }
        FrameCodec.checkU32("CanRecord/ts_us", timestampUs);
        // 0x1FFFFFFF is the largest 29-bit value; negative ints are refused too, so an id with bit
        // 31 set cannot get through.
        if (id < 0 || id > 0x1FFFFFFF) {
            throw new RecordException(
                "CanRecord/id",
                "id 0x" + Integer.toHexString(id) + " шире 29 бит — в поле id_flags не помещается");
        }
        if (direction != 0 && direction != 1) {
            throw new RecordException(
                "CanRecord/dir",
                "direction = " + direction + ": допустимы 0 (RX) и 1 (TX-tee)");
        }
        if (data.length > 8) {
            throw new RecordException(
                "CanRecord/data",
                data.length + " Б, а поле ровно 8");
        }
        this.seq = seq;
        this.channel = channel;
        this.timestampUs = timestampUs;
        this.direction = direction;
        this.id = id;
        this.dlc = dlc;
        // Arrays.copyOf pads with zero bytes, so three data bytes become eight with five trailing
        // zeros; the copy also detaches the field from the caller's array.
        this.data = Arrays.copyOf(data, 8);
    }
}
