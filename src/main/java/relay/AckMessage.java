/*
 * Acknowledgement of a request, with every field checked before anything is stored.
 */
package relay;

import app.check.FrameCodec;

public final class AckMessage {
    public final int reqType;

    public final int code;

    public AckMessage(int reqType, int reqId, int code, int detail) throws RecordException {
        FrameCodec.checkU8(reqType, "Ack/req_type");
        FrameCodec.checkU8(reqId, "Ack/req_id");
        FrameCodec.checkU8(code, "Ack/code");
        FrameCodec.checkU8(detail, "Ack/detail");
        // Only reqType and code are kept; reqId and detail are range-checked and not stored.
        this.reqType = reqType;
        this.code = code;
    }
}
