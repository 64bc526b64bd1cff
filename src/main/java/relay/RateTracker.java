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
    public int lastKind = -1;

    // Глубина кольцевого буфера последних номеров записей.
    private static final int BURST_WINDOW = 12;
    public final int[] kindSlots = new int[BURST_WINDOW + 1];
    public final boolean[] slotUsed = new boolean[BURST_WINDOW + 1];
    public final long[] slotTime = new long[BURST_WINDOW + 1];
    public int burstCount;

    public int eventCount;
    public long lastTs;
    public long sequence;

    public boolean hasBaseline;

    public long weightSum;
    public long recordCount;
    public boolean dropped;
    public boolean stalled;

    public Sample prevSample;
    public Sample lastSample;

    public final ArrayDeque<Sample> pendingQueue = new ArrayDeque<>();
    public int pendingIndex;

    public long hitCount;
    public long lostCount;
    public long droppedCount;

    /** Отложенный пропуск одной записи. */
    public boolean pendingEvent;
    public int pendingKind;
    public long pendingTime;
    public int pendingCount;

    public long maxLate;

    public long lateCount;

    public long severeLateCount;

    public boolean enabled;

    public boolean reset;

    public long totalDelta;
    public long maxTs;

    public long lastRaw;
    public long lastUnwrapped;

    public long pendingBytes;
    public long sumA;
    public long sumB;
    public long totalTime;
    public boolean inBurst;
    public long burstDelta;
    public long burstBase;
    public long lastAccum;

    public final ArrayList<UpdateManager> pendingEvents = new ArrayList<>(2);

    /** Разворачивает 32-битную метку в монотонную шкалу; откаты назад считаются опозданиями. */
    public final long unwrap(long raw) {
        long unwrapped;
        // The first stamp of a session is taken as is; lastTs keeps it to count wraps at reset.
        if (!hasBaseline) {
            lastTs = raw;
            maxTs = raw;
            unwrapped = raw;
        } else {
            // Difference folded into [-2^31, 2^31). Example: lastRaw 4294967280, raw 16 gives
            // delta 32, so the stamp moves forward across the wrap.
            long delta = Math.floorMod(raw - lastRaw + (1L << 31), 1L << 32) - (1L << 31);
            unwrapped = lastUnwrapped + delta;
            if (delta < 0) {
                lateCount++;
                maxLate = Math.max(maxLate, -delta);
                // A step back of more than 2000 units is also counted as severe.
                if (-delta > 2000) {
                    severeLateCount++;
                }
                if (enabled) {
                    droppedCount++;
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
    public final void onPacket(int kind, boolean hit, long ts, List<UpdateManager> out) {
        // The first record after a reset only sets the baseline.
        if (lastKind < 0) {
            lastKind = kind;
            return;
        }
        // Numbers are 4-bit, so 0 follows 15.
        int expected = (lastKind + 1) & 0xF;
        if (kind == expected) {
            lastKind = kind;
            return;
        }
        // Exactly one number skipped and not a hit. The decision waits, and drain stops until
        // flush settles it.
        if (kind == ((expected + 1) & 0xF) && !hit) {
            // Пропущена ровно одна запись: решение откладывается.
            pendingEvent = true;
            pendingKind = expected;
            pendingTime = ts;
            pendingCount = 1;
            lastKind = kind;
            return;
        }
        // Повтор уже принятых записей: все номера должны совпасть с кольцом,
        // а время — уложиться в допуск.
        int back = (lastKind - kind) & 0xF;
        int span = 0;
        if (hit && back < BURST_WINDOW && eventCount >= back + 1) {
            span = back + 1;
            for (int j = 0; j < span; j++) {
                // Walks the 13-slot ring from the oldest of the span to the newest.
                int expSlot = Math.floorMod(burstCount - (span - j), kindSlots.length);
                if (!slotUsed[expSlot] || kindSlots[expSlot] != ((kind + j) & 0xF)) {
                    span = 0;
                    break;
                }
            }
            if (span > 0) {
                long d = ts - slotTime[Math.floorMod(burstCount - span, kindSlots.length)];
                // Allowed gap from the oldest matched slot is -125 to span*25+100. Example: span 3
                // allows up to 175.
                if (d < -(25L + 100L) || d > span * 25L + 100L) {
                    span = 0;
                }
            }
        }
        if (span > 0) {
            bump(false);
        } else {
            // Event weight is the forward gap mod 16. Example: expected 5 and kind 9 give 4.
            out.add(newEvent((kind - expected) & 0xF));
        }
        lastKind = kind;
    }

    /**
     * Steps go into pendingBytes, which drain or flush later fold into totalTime.
     */
    public final UpdateManager newEvent(int steps) {
        recordCount++;
        weightSum += steps;
        pendingBytes += steps;
        return new UpdateManager();
    }

    /** Завершает сессию и сбрасывает состояние разбора. */
    public final ArrayList<UpdateManager> resetState(Boolean wasActive) {
        // Flush first, so a deferred miss and queued samples are counted under the old enabled
        // flag.
        ArrayList<UpdateManager> out = flush();
        // Число полных оборотов 32-битной метки за сессию.
        totalDelta += hasBaseline ? Math.floorDiv(maxTs, 1L << 32) - Math.floorDiv(lastTs, 1L << 32) : 0;
        sequence++;
        lastKind = -1;
        burstCount = 0;
        eventCount = 0;
        hasBaseline = false;
        // Last sample kept to seed the first delta of the next session.
        prevSample = lastSample;
        lastSample = null;
        pendingIndex = 0;
        // A null argument throws NullPointerException on unboxing.
        enabled = wasActive;
        UpdateManager event = new UpdateManager();
        out.add(event);
        return out;
    }

    /** Публикует новый снимок, если итоги изменились. */
    public final void refreshSnapshot() {
        // While a burst is open, the total uses the larger of delta plus pending and the burst
        // base.
        long current = totalTime + (inBurst ? Math.max(burstDelta + pendingBytes, burstBase) : pendingBytes);
        long currentFlag = pendingEvent ? 1L : 0L;
        long currentDelta = totalDelta + (hasBaseline ? Math.floorDiv(maxTs, 1L << 32) - Math.floorDiv(lastTs, 1L << 32) : 0);
        Stats prev = snapshot;
        if (prev.lost != weightSum || prev.gaps != recordCount
                || prev.pending != currentFlag || prev.reorders != hitCount
                || prev.rewinds != lostCount || prev.defects != droppedCount
                || prev.wraps != currentDelta || prev.backsteps != lateCount
                || prev.backstepMaxUs != maxLate || prev.anomalies != severeLateCount
                || prev.devTapLost != sumA || prev.devUsbLost != sumB
                || prev.recLost != current || prev.strict != enabled
                || prev.devTickLow != reset
                || prev.epoch != sequence) {
            snapshot = new Stats(recordCount, weightSum, currentFlag,
                    hitCount, lostCount, droppedCount, currentDelta, lateCount,
                    maxLate, severeLateCount, sumA,
                    sumB, current,
                    enabled, reset, sequence);
        }
    }

    /** Разбирает накопленные выборки, пока нет отложенного пропуска. */
    public final void drain() {
        // Samples wait while a single miss is undecided.
        while (!pendingQueue.isEmpty() && !pendingEvent) {
            Sample sample = pendingQueue.pollFirst();
            long deltaA;
            long deltaB;
            // Первая выборка сессии при включённом приёме: дельты от выборки прошлой сессии.
            boolean seeded = false;
            if (lastSample != null) {
                // A counter that went down counts as restarted, so its whole value is the delta.
                deltaA = sample.primary >= lastSample.primary ? sample.primary - lastSample.primary : sample.primary;
                deltaB = sample.secondary >= lastSample.secondary ? sample.secondary - lastSample.secondary : sample.secondary;
            } else if (pendingIndex == 1 && enabled) {
                // Deltas from the last session are used only if epoch and both counters did not go
                // back. Otherwise both deltas are zero.
                boolean reliableDeltas = prevSample != null && sample.epoch >= prevSample.epoch
                        && sample.primary >= prevSample.primary && sample.secondary >= prevSample.secondary;
                deltaA = reliableDeltas ? sample.primary - prevSample.primary : 0;
                deltaB = reliableDeltas ? sample.secondary - prevSample.secondary : 0;
                seeded = true;
            } else if (pendingIndex == 1) {
                deltaA = sample.primary;
                deltaB = sample.secondary;
            } else {
                deltaA = 0;
                deltaB = 0;
            }
            lastSample = sample;
            sumA += deltaA;
            sumB += deltaB;
            long frame = deltaA + deltaB;
            long pending = pendingBytes;
            pendingBytes = 0;
            if (seeded) {
                // Adds at least pending. lastAccum takes off what flush has already added.
                totalTime += Math.max(frame - lastAccum, pending);
            } else if (inBurst) {
                burstDelta += pending;
                burstBase += frame;
                // A zero frame ends the burst.
                if (frame == 0) {
                    closeBurst();
                }
            } else if (frame > 0) {
                inBurst = true;
                burstDelta = pending;
                burstBase = frame;
            } else {
                totalTime += pending;
            }
            // Cleared after every sample, so lastAccum offsets only the first seeded frame after a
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
        totalTime += closed;
        inBurst = false;
        burstDelta = 0;
        burstBase = 0;
        return closed - base;
    }

    /** Подводит итоги: отложенный пропуск, накопленные выборки и открытая серия. */
    public final ArrayList<UpdateManager> flush() {
        ArrayList<UpdateManager> out = new ArrayList<>(2);
        if (pendingEvent) {
            pendingEvent = false;
            // An undecided single miss counts as a one-step event.
            out.add(newEvent(1));
        }
        drain();
        long pending = pendingBytes;
        pendingBytes = 0;
        if (inBurst) {
            burstDelta += pending;
            // lastAccum grows by no more than the burst's surplus over its base.
            lastAccum += Math.min(pending, closeBurst());
        } else {
            totalTime += pending;
            lastAccum += pending;
        }
        return out;
    }

    /**
     * Hit or lost is counted every time; droppedCount also grows while enabled.
     */
    public final void bump(boolean hit) {
        if (hit) {
            hitCount += 1;
        } else {
            lostCount += 1;
        }
        if (enabled) {
            droppedCount += 1;
        }
    }

}
