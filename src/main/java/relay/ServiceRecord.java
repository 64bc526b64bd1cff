/*
 * Service record whose constructor rejects oversize payloads with RecordException and keeps its
 * own copy of the bytes.
 */
package relay;

import app.check.FrameCodec;
import java.util.Arrays;

/** Сервисная запись: тип и копия полезной нагрузки не длиннее 250 байт (команды хоста — 32). */
public final class ServiceRecord implements Payload {
    public final int type;
    public final byte[] payload;

    public ServiceRecord(byte[] payload, int type) throws RecordException {
        FrameCodec.checkU8(type, "ServiceRecord/type");
        // A null payload fails here with NullPointerException, after the type check and before any
        // length rule.
        if (payload.length > 250) {
            throw new RecordException("ServiceRecord/len",
                    "payload " + payload.length + " Б, потолок 250");
        }
        if (FrameCodec.isHostCommand(type) && payload.length > 32) {
            throw new RecordException("ServiceRecord/host_len",
                    "команда хоста " + type + ": payload " + payload.length
                    + " Б, потолок 32 (E_LEN)");
        }
        this.type = type;
        // Because of the copy, later changes to the caller's array do not reach the stored
        // payload.
        this.payload = Arrays.copyOf(payload, payload.length);
    }
}
