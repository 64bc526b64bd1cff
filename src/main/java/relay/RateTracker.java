package relay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Учёт 4-битных номеров записей (пропуски, повторы, отложенные пропуски),
 * развёртка 32-битных меток времени и накопление счётчиков из выборок.
 */
public final class RateTracker {
    /**
     * Replaced only by refreshSnapshot, and only when some total changed.
     */
    public volatile Stats snapshot = Stats.EMPTY;
    public int lastSeq = -1;

    // Глубина кольцевого буфера последних номеров записей.
    private static final int RING_DEPTH = 12;
    public final int[] seqSlots = new int[RING_DEPTH + 1];
    public final boolean[] slotUsed = new boolean[RING_DEPTH + 1];
    public final long[] slotTime = new long[RING_DEPTH + 1];
    public int ringNext;

    public int ringFilled;
    public long firstTs;
    public long epoch;

    public boolean hasBaseline;

    public long lost;
    public long gaps;
    public boolean dropped;
    public boolean stalled;

    public Sample prevSample;
    public Sample lastSample;

    public final ArrayDeque<Sample> samples = new ArrayDeque<>();
    public int sampleCount;

    public long reorders;
    public long rewinds;
    public long defects;

    /** Отложенный пропуск одной записи. */
    public boolean pendingMiss;
    public int pendingSeq;
    public long pendingTime;
    public int pendingSteps;

    public long backstepMaxUs;

    public long backsteps;

    public long anomalies;

    public boolean strict;

    public boolean devTickLow;

    public long wraps;
    public long maxTs;

    public long lastRaw;
    public long lastUnwrapped;

    public long pendingLost;
    public long devTapLost;
    public long devUsbLost;
    public long recLost;
    public boolean inBurst;
    public long burstDelta;
    public long burstBase;
    public long lastAccum;

    public final ArrayList<UpdateManager> pendingEvents = new ArrayList<>(2);

    /** Разворачивает 32-битную метку в монотонную шкалу; откаты назад считаются опозданиями. */
    public final long unwrap(long raw) {
        long unwrapped;
        // The first stamp of a session is taken as is; firstTs keeps it to count wraps at reset.
        if (!hasBaseline) {
            firstTs = raw;
            maxTs = raw;
            unwrapped = raw;
        } else {
            // Difference folded into [-2^31, 2^31). Example: lastRaw 4294967280, raw 16 gives
            // delta 32, so the stamp moves forward across the wrap.
            long delta = Math.floorMod(raw - lastRaw + (1L << 31), 1L << 32) - (1L << 31);
            unwrapped = lastUnwrapped + delta;
            if (delta < 0) {
                backsteps++;
                backstepMaxUs = Math.max(backstepMaxUs, -delta);
                // A step back of more than 2000 units is also counted as severe.
                if (-delta > 2000) {
                    anomalies++;
                }
                if (strict) {
                    defects++;
                }
            }
            maxTs = Math.max(maxTs, unwrapped);
        }
        hasBaseline = true;
        lastRaw = raw;
        lastUnwrapped = unwrapped;
        return unwrapped;
    }

    /** Разбирает номер очередной записи; события пропусков добавляются в {@code out}. */
    public final void onPacket(int seq, boolean tsBack, long ts, List<UpdateManager> out) {
        // The first record after a reset only sets the baseline.
        if (lastSeq < 0) {
            lastSeq = seq;
            return;
        }
        // Numbers are 4-bit, so 0 follows 15.
        int expected = (lastSeq + 1) & 0xF;
        if (seq == expected) {
            lastSeq = seq;
            return;
        }
        // Exactly one number skipped and no step back in time. The decision waits, and drain stops until
        // flush settles it.
        if (seq == ((expected + 1) & 0xF) && !tsBack) {
            // Пропущена ровно одна запись: решение откладывается.
            pendingMiss = true;
            pendingSeq = expected;
            pendingTime = ts;
            pendingSteps = 1;
            lastSeq = seq;
            return;
        }
        // Повтор уже принятых записей: все номера должны совпасть с кольцом,
        // а время — уложиться в допуск.
        int back = (lastSeq - seq) & 0xF;
        int span = 0;
        if (tsBack && back < RING_DEPTH && ringFilled >= back + 1) {
            span = back + 1;
            for (int j = 0; j < span; j++) {
                // Walks the 13-slot ring from the oldest of the span to the newest.
                int expSlot = Math.floorMod(ringNext - (span - j), seqSlots.length);
                if (!slotUsed[expSlot] || seqSlots[expSlot] != ((seq + j) & 0xF)) {
                    span = 0;
                    break;
                }
            }
            if (span > 0) {
                long age = ts - slotTime[Math.floorMod(ringNext - span, seqSlots.length)];
                // Allowed gap from the oldest matched slot is -125 to span*25+100. Example: span 3
                // allows up to 175.
                if (age < -(25L + 100L) || age > span * 25L + 100L) {
                    span = 0;
                }
            }
        }
        if (span > 0) {
            bump(false);
        } else {
            // Event weight is the forward gap mod 16. Example: expected 5 and seq 9 give 4.
            out.add(newEvent((seq - expected) & 0xF));
        }
        lastSeq = seq;
    }

    /**
     * Steps go into pendingLost, which drain or flush later fold into recLost.
     */
    public final UpdateManager newEvent(int steps) {
        gaps++;
        lost += steps;
        pendingLost += steps;
        return new UpdateManager();
    }

    /** Завершает сессию и сбрасывает состояние разбора. */
    public final ArrayList<UpdateManager> resetState(Boolean continued) {
        // Flush first, so a deferred miss and queued samples are counted under the old strict
        // flag.
        ArrayList<UpdateManager> out = flush();
        // Число полных оборотов 32-битной метки за сессию.
        wraps += hasBaseline ? Math.floorDiv(maxTs, 1L << 32) - Math.floorDiv(firstTs, 1L << 32) : 0;
        epoch++;
        lastSeq = -1;
        ringNext = 0;
        ringFilled = 0;
        hasBaseline = false;
        // Last sample kept to seed the first delta of the next session.
        prevSample = lastSample;
        lastSample = null;
        sampleCount = 0;
        // A null argument throws NullPointerException on unboxing.
        strict = continued;
        out.add(new UpdateManager());
        return out;
    }

    /** Публикует новый снимок, если итоги изменились. */
    public final void refreshSnapshot() {
        // While a burst is open, the total uses the larger of delta plus pending and the burst
        // base.
        long lostTotal = recLost + (inBurst ? Math.max(burstDelta + pendingLost, burstBase) : pendingLost);
        long pendingFlag = pendingMiss ? 1L : 0L;
        long wrapTotal = wraps + (hasBaseline ? Math.floorDiv(maxTs, 1L << 32) - Math.floorDiv(firstTs, 1L << 32) : 0);
        Stats prev = snapshot;
        if (prev.lost != lost || prev.gaps != gaps
                || prev.pending != pendingFlag || prev.reorders != reorders
                || prev.rewinds != rewinds || prev.defects != defects
                || prev.wraps != wrapTotal || prev.backsteps != backsteps
                || prev.backstepMaxUs != backstepMaxUs || prev.anomalies != anomalies
                || prev.devTapLost != devTapLost || prev.devUsbLost != devUsbLost
                || prev.recLost != lostTotal || prev.strict != strict
                || prev.devTickLow != devTickLow
                || prev.epoch != epoch) {
            snapshot = new Stats(gaps, lost, pendingFlag,
                    reorders, rewinds, defects, wrapTotal, backsteps,
                    backstepMaxUs, anomalies, devTapLost,
                    devUsbLost, lostTotal,
                    strict, devTickLow, epoch);
        }
    }

    /** Разбирает накопленные выборки, пока нет отложенного пропуска. */
    public final void drain() {
        // Samples wait while a single miss is undecided.
        while (!samples.isEmpty() && !pendingMiss) {
            Sample sample = samples.pollFirst();
            long tapDelta;
            long usbDelta;
            // Первая выборка сессии при включённом приёме: дельты от выборки прошлой сессии.
            boolean seeded = false;
            if (lastSample != null) {
                // A counter that went down counts as restarted, so its whole value is the delta.
                tapDelta = sample.tapLost >= lastSample.tapLost ? sample.tapLost - lastSample.tapLost : sample.tapLost;
                usbDelta = sample.usbLost >= lastSample.usbLost ? sample.usbLost - lastSample.usbLost : sample.usbLost;
            } else if (sampleCount == 1 && strict) {
                // Deltas from the last session are used only if uptime and both counters did not go
                // back. Otherwise both deltas are zero.
                boolean reliableDeltas = prevSample != null && sample.uptimeMs >= prevSample.uptimeMs
                        && sample.tapLost >= prevSample.tapLost && sample.usbLost >= prevSample.usbLost;
                tapDelta = reliableDeltas ? sample.tapLost - prevSample.tapLost : 0;
                usbDelta = reliableDeltas ? sample.usbLost - prevSample.usbLost : 0;
                seeded = true;
            } else if (sampleCount == 1) {
                tapDelta = sample.tapLost;
                usbDelta = sample.usbLost;
            } else {
                tapDelta = 0;
                usbDelta = 0;
            }
            lastSample = sample;
            devTapLost += tapDelta;
            devUsbLost += usbDelta;
            long devLost = tapDelta + usbDelta;
            long pending = pendingLost;
            pendingLost = 0;
            if (seeded) {
                // Adds at least pending. lastAccum takes off what flush has already added.
                recLost += Math.max(devLost - lastAccum, pending);
            } else if (inBurst) {
                burstDelta += pending;
                burstBase += devLost;
                // A sample with no device loss ends the burst.
                if (devLost == 0) {
                    closeBurst();
                }
            } else if (devLost > 0) {
                inBurst = true;
                burstDelta = pending;
                burstBase = devLost;
            } else {
                recLost += pending;
            }
            // Cleared after every sample, so lastAccum offsets only the first seeded sample after a
            // flush.
            lastAccum = 0;
        }
    }

    /** Закрывает серию, округляя её по модулю 16; возвращает добавку сверх базы. */
    public final long closeBurst() {
        long base = burstBase;
        long delta = burstDelta;
        // Equals delta when delta >= base, else the least value >= base congruent to delta mod 16.
        // Example: base 10, delta 3 give 19 and return 9.
        long closed = Math.max(delta, Math.floorMod(delta - base, 16L) + base);
        recLost += closed;
        inBurst = false;
        burstDelta = 0;
        burstBase = 0;
        return closed - base;
    }

    /** Подводит итоги: отложенный пропуск, накопленные выборки и открытая серия. */
    public final ArrayList<UpdateManager> flush() {
        ArrayList<UpdateManager> out = new ArrayList<>(2);
        if (pendingMiss) {
            pendingMiss = false;
            // An undecided single miss counts as a one-step event.
            out.add(newEvent(1));
        }
        drain();
        long pending = pendingLost;
        pendingLost = 0;
        if (inBurst) {
            burstDelta += pending;
            // lastAccum grows by no more than the burst's surplus over its base.
            lastAccum += Math.min(pending, closeBurst());
        } else {
            recLost += pending;
            lastAccum += pending;
        }
        return out;
    }

    /**
     * A reorder or a rewind is counted every time; defects also grows while strict.
     */
    public final void bump(boolean reorder) {
        if (reorder) {
            reorders += 1;
        } else {
            rewinds += 1;
        }
        if (strict) {
            defects += 1;
        }
    }

}
