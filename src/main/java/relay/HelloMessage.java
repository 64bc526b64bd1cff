/*
 * Greeting record whose constructor checks every field before building the object: four
 * single-byte values through FrameCodec.checkU8, the bitrate pair through AppSupport.checkU32Pair,
 * and four byte strings against fixed lengths.
 */
package relay;

import app.check.FrameCodec;
import app.codec.AppSupport;

public final class HelloMessage {
    public final int channelMask;
    public final int flags;

    public final long[] bitrates;

    public final byte[] title;
    public final byte[] version;
    public final byte[] serialNumber;
    public final byte[] bootloaderVersion;

    public HelloMessage(int recVersion, int protoVersion,
                        int channelMask, int flags, long[] bitrates,
                        byte[] title, byte[] version, byte[] serialNumber,
                        byte[] bootloaderVersion) throws RecordException {
        // If any check throws RecordException, no object is built; the record and protocol
        // versions are checked but not kept.
        FrameCodec.checkU8(recVersion, "Hello/rec_ver");
        FrameCodec.checkU8(protoVersion, "Hello/proto_ver");
        FrameCodec.checkU8(channelMask, "Hello/ch_mask");
        FrameCodec.checkU8(flags, "Hello/flags");
        this.channelMask = channelMask;
        this.flags = flags;
        this.bitrates = AppSupport.checkU32Pair("Hello/bitrate", bitrates);
        // The byte fields must be 4, 8, 12 and 4 bytes long, and each field holds whatever
        // requireLength returns.
        this.title = AppSupport.requireLength("Hello/title", title, 4);
        this.version = AppSupport.requireLength("Hello/version", version, 8);
        this.serialNumber = AppSupport.requireLength("Hello/sn", serialNumber, 12);
        this.bootloaderVersion = AppSupport.requireLength("Hello/bl_ver", bootloaderVersion, 4);
    }

}
