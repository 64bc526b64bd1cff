package relay;

/**
 * Снимок счётчиков разбора потока (RateTracker.snapshot): пропуски и потери по номерам записей,
 * метки времени и потери, о которых сообщил сам прибор. Неизменяемый.
 */
public final class Stats {
    public static final Stats EMPTY = new Stats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            false, false, 0);

    /** Пропуски в номерах записей (событий). */
    public final long gaps;
    /** Записей потеряно по пропускам номеров. */
    public final long lost;
    /** 1, пока пропуск одной записи ещё не решён (может оказаться перестановкой). */
    public final long pending;
    public final long reorders;
    public final long rewinds;
    public final long defects;
    /** Полных оборотов 32-битной метки времени. */
    public final long wraps;
    public final long backsteps;
    public final long backstepMaxUs;
    public final long anomalies;
    /** Потери, о которых сообщил прибор (tap_lost, usb_lost), с начала разбора. */
    public final long devTapLost;
    public final long devUsbLost;
    /** Итог потерянных записей: пропуски номеров и потери прибора вместе. */
    public final long recLost;
    public final boolean strict;
    public final boolean devTickLow;
    /** Номер сеанса разбора. */
    public final long epoch;

    public Stats(long gaps, long lost, long pending, long reorders, long rewinds, long defects,
                 long wraps, long backsteps, long backstepMaxUs, long anomalies,
                 long devTapLost, long devUsbLost, long recLost,
                 boolean strict, boolean devTickLow, long epoch) {
        this.gaps = gaps;
        this.lost = lost;
        this.pending = pending;
        this.reorders = reorders;
        this.rewinds = rewinds;
        this.defects = defects;
        this.wraps = wraps;
        this.backsteps = backsteps;
        this.backstepMaxUs = backstepMaxUs;
        this.anomalies = anomalies;
        this.devTapLost = devTapLost;
        this.devUsbLost = devUsbLost;
        this.recLost = recLost;
        this.strict = strict;
        this.devTickLow = devTickLow;
        this.epoch = epoch;
    }
}
