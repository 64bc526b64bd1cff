package app.bridge;

import relay.FrameProcessor;

/**
 * Listener of the USB port's SerialIoManager: passes received bytes to the page and, while a
 * recording or remote session holds the link, to its frame processor; a read error ends the link.
 */
public final class UsbLinkHolder {
    public final UsbSerialBridge owner;

    public UsbLinkHolder(UsbSerialBridge owner) {
        this.owner = owner;
    }

    // Runs on the reader thread, like the Bluetooth and network readers in BridgeTask.
    public void onNewData(byte[] data) {
        owner.rxBytes += data.length;
        FrameProcessor session = owner.session;
        if (session != null) session.feed(data, data.length);
        owner.jsReply.sendData("usb", data, data.length);
    }

    // The reader has stopped on a failed read: the port is closed and the page told, as a detach
    // does.
    public void onRunError(Exception e) {
        synchronized (owner) {
            FrameProcessor session = owner.session;
            if (session != null) session.stopped = true;
            owner.logLinkDown("read-error", UsbSerialBridge.formatError(e));
            owner.closePort();
        }
        owner.jsReply.notifyClosed("usb", "связь с адаптером прервалась: " + UsbSerialBridge.errorMessage(e));
    }
}
