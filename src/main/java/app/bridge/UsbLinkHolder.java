package app.bridge;

/**
 * Only holds a reference to the owning bridge; no behaviour of its own.
 */
public final class UsbLinkHolder {
    public final UsbSerialBridge owner;

    public UsbLinkHolder(UsbSerialBridge owner) {
        this.owner = owner;
    }
}
