/*
 * Device status record that range-checks every counter on construction but keeps only tap loss,
 * USB loss, uptime and flags.
 */
package relay;

import app.check.FrameCodec;
import app.codec.AppSupport;

public final class StatusMessage {

    public final long tapLost;
    public final long usbLost;
    public final long uptimeMs;
    public final int flags;

    public StatusMessage(long tapLost, long usbLost, long rxOverrun,
                         long[] hwRxLost, long[] rxLost,
                         int[] txAbort, int[] txReinit, int[] psr,
                         long uptimeMs, int owner, int flags) throws RecordException {
        // Scalar counters must fit in 32 unsigned bits, and owner and flags in one byte;
        // rx_overrun and owner are checked but not stored.
        FrameCodec.checkU32("Status/tap_lost", tapLost);
        FrameCodec.checkU32("Status/usb_lost", usbLost);
        FrameCodec.checkU32("Status/rx_overrun", rxOverrun);
        FrameCodec.checkU32("Status/uptime_ms", uptimeMs);
        FrameCodec.checkU8(owner, "Status/owner");
        FrameCodec.checkU8(flags, "Status/flags");
        this.tapLost = tapLost;
        this.usbLost = usbLost;
        this.uptimeMs = uptimeMs;
        this.flags = flags;
        // The array checks run after the fields are assigned, yet a RecordException from them
        // still leaves no object, and their return values are not used.
        AppSupport.checkU32Pair("Status/hw_rx_lost", hwRxLost);
        AppSupport.checkU32Pair("Status/rx_lost", rxLost);
        AppSupport.checkU16Pair("Status/tx_abort", txAbort);
        AppSupport.checkU16Pair("Status/tx_reinit", txReinit);
        AppSupport.checkU16Pair("Status/psr", psr);
    }
}
