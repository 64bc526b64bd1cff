package relay;

import app.codec.AppSupport;
import app.events.EventListener;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Разбор байтового потока прибора, общий для записи и удалённого управления. Байты из порта
 * приходят в {@link #feed}; каждая целая запись попадает в кэш связи ({@link #cache}) и в кэш
 * идущей записи ({@link #recorder}), CAN-кадры ведут учёт номеров и меток времени
 * ({@link #syncState}), статусные записи — учёт потерь прибора, подтверждения команд только
 * считаются, остальные служебные записи (Hello) — в очередь {@link #serviceReplies}.
 */
public final class FrameProcessor {
    /** Служебная запись статуса (46 Б), прибор шлёт её раз в status_ms. */
    public static final int TYPE_STATUS = 4;
    /** Подтверждение команды хоста (4 Б): только считается. */
    public static final int TYPE_ACK = 2;

    public final Object lock = new Object();
    public final EventListener logger;
    public EventListener fallback;
    /** Продолжать учёт номеров от прошлого сеанса разбора при следующем start. */
    public volatile boolean continueSeq;
    public BufferCache cache;
    public RecordParser parser;
    public volatile long ackNanos;
    public volatile boolean active;
    public final RateTracker syncState = new RateTracker();
    public final LinkedBlockingQueue<ServiceRecord> serviceReplies = new LinkedBlockingQueue<>(64);
    /** Идущая запись на диск; null, когда запись не идёт. */
    public volatile CanRecorder recorder;
    /** Порт закрыт страницей. */
    public volatile boolean closed;
    /** Порт отключён или заменён новым. */
    public volatile boolean stopped;

    public long startNanos;
    public long lastServiceNanos;
    public long junk;
    public long tunnelDroppedUnsynced;
    public long deafResets;
    public long feedErrors;
    public long svcDropped;
    public long canRecords;
    public long serviceRecords;
    public long wireRecords;
    public final long[] channelCounts = new long[5];

    public FrameProcessor(EventListener logger) {
        this.logger = logger;
    }

    /** Новый сеанс разбора в этот кэш; учёт номеров начинается заново. */
    public final void start(BufferCache target) {
        boolean continued = continueSeq;
        continueSeq = true;
        synchronized (lock) {
            if (startNanos != 0) deafResets++;
            cache = target;
            parser = new RecordParser();
            active = true;
            ackNanos = 0;
            startNanos = System.nanoTime();
        }
        synchronized (syncState) {
            syncState.resetState(continued);
            syncState.pendingEvents.clear();
            syncState.refreshSnapshot();
        }
    }

    /** Порт этого разбора больше не читается. */
    public final void stop() {
        synchronized (lock) {
            stopped = true;
            active = false;
        }
    }

    /** Первые length байт data, прочитанные из порта. */
    public final void feed(byte[] data, int length) {
        try {
            synchronized (lock) {
                RecordParser current = parser;
                if (current == null || closed || stopped) return;
                byte[] all = new byte[current.tail.length + length];
                System.arraycopy(current.tail, 0, all, 0, current.tail.length);
                System.arraycopy(data, 0, all, current.tail.length, length);
                ParseResult parsed = RecordParser.parse(all, !current.started, false);
                current.tail = parsed.tail;
                junk += parsed.junk;
                tunnelDroppedUnsynced += parsed.tunnelDropped;
                for (int i = 0; i < parsed.records.size(); i++) {
                    take(parsed.records.get(i), parsed.raw.get(i));
                }
            }
        } catch (RuntimeException e) {
            feedErrors++;
        }
    }

    /** Одна целая запись; вызывается под lock. */
    public final void take(Payload record, byte[] raw) {
        wireRecords++;
        if (record instanceof CanRecord) {
            CanRecord frame = (CanRecord) record;
            canRecords++;
            channelCounts[(frame.channel - 1) * 2 + frame.direction]++;
            track(frame);
        } else if (record instanceof ServiceRecord) {
            ServiceRecord service = (ServiceRecord) record;
            serviceRecords++;
            lastServiceNanos = System.nanoTime();
            if (service.type == TYPE_STATUS) {
                status(service);
            } else if (service.type != TYPE_ACK && !serviceReplies.offer(service)) {
                svcDropped++;
            }
        } else {
            channelCounts[4]++;
        }
        BufferCache link = cache;
        if (link != null) link.offer(raw);
        CanRecorder current = recorder;
        if (current != null) current.buffer.offer(raw);
    }

    /** Учёт номера и метки времени CAN-кадра. */
    public final void track(CanRecord frame) {
        synchronized (syncState) {
            RateTracker tracker = syncState;
            boolean hadBaseline = tracker.hasBaseline;
            long before = tracker.lastUnwrapped;
            long ts = tracker.unwrap(frame.timestampUs);
            boolean back = hadBaseline && ts < before;
            boolean settled = false;
            if (tracker.pendingMiss) {
                tracker.pendingMiss = false;
                if (frame.seq == tracker.pendingSeq) {
                    // The skipped record came late: a reorder, not a loss.
                    tracker.bump(true);
                    settled = true;
                } else {
                    tracker.pendingEvents.add(tracker.newEvent(tracker.pendingSteps));
                }
            }
            if (!settled) tracker.onPacket(frame.seq, back, ts, tracker.pendingEvents);
            int slot = Math.floorMod(tracker.ringNext, tracker.seqSlots.length);
            tracker.seqSlots[slot] = frame.seq;
            tracker.slotUsed[slot] = true;
            tracker.slotTime[slot] = ts;
            tracker.ringNext = (slot + 1) % tracker.seqSlots.length;
            if (tracker.ringFilled < tracker.seqSlots.length) tracker.ringFilled++;
            tracker.pendingEvents.clear();
            tracker.drain();
            tracker.refreshSnapshot();
        }
    }

    /** Статусная запись: счётчики потерь прибора идут в учёт как выборка. */
    public final void status(ServiceRecord service) {
        StatusMessage message;
        try {
            message = AppSupport.decodeStatus(service.payload);
        } catch (RecordException bad) {
            feedErrors++;
            return;
        }
        synchronized (syncState) {
            syncState.sampleCount++;
            syncState.samples.addLast(new Sample(message.tapLost, message.usbLost, message.uptimeMs));
            syncState.drain();
            syncState.refreshSnapshot();
        }
    }

    public final StreamStats snapshot() {
        StreamStats result = new StreamStats();
        synchronized (lock) {
            long now = System.nanoTime();
            result.stats = syncState.snapshot;
            result.portDead = stopped || closed;
            result.closed = closed || stopped;
            result.bridgeOn = parser != null && active;
            result.bridgeActive = parser != null && parser.started;
            long seen = Math.max(lastServiceNanos, Math.max(ackNanos, startNanos));
            result.serviceAgeMs = seen == 0 ? Long.MAX_VALUE : (now - seen) / 1_000_000L;
            result.junk = junk;
            result.tunnelDroppedUnsynced = tunnelDroppedUnsynced;
            result.deafResets = deafResets;
            result.feedErrors = feedErrors;
            result.svcDropped = svcDropped;
            result.canRecords = canRecords;
            result.serviceRecords = serviceRecords;
            result.wireRecords = wireRecords;
            result.can1Rx = channelCounts[0];
            result.can1Tx = channelCounts[1];
            result.can2Rx = channelCounts[2];
            result.can2Tx = channelCounts[3];
            result.tunnelFrames = channelCounts[4];
        }
        return result;
    }
}
