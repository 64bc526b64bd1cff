package relay;

/** Счётчики потерь из статусной записи прибора: tap_lost, usb_lost и время работы прибора. */
public final class Sample {
    public final long tapLost;
    public final long usbLost;
    /** uptime_ms прибора: если он пошёл назад, прибор перезапускался. */
    public final long uptimeMs;

    public Sample(long tapLost, long usbLost, long uptimeMs) {
        this.tapLost = tapLost;
        this.usbLost = usbLost;
        this.uptimeMs = uptimeMs;
    }
}
