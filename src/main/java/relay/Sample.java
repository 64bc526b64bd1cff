package relay;

/** Счётчики потерь из статусной записи прибора: tap_lost, usb_lost и время работы прибора. */
public final class Sample {
    public final long primary;
    public final long secondary;
    /** uptime_ms прибора: если он пошёл назад, прибор перезапускался. */
    public final long epoch;

    public Sample(long primary, long secondary, long epoch) {
        this.primary = primary;
        this.secondary = secondary;
        this.epoch = epoch;
    }
}
