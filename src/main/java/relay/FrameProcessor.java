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
                RecordParser p = parser;
                if (p == null || closed || stopped) return;
                byte[] all = new byte[p.tail.length + length];
                System.arraycopy(p.tail, 0, all, 0, p.tail.length);
                System.arraycopy(data, 0, all, p.tail.length, length);
                ParseResult parsed = RecordParser.parse(all, !p.started, false);
                p.tail = parsed.tail;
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
            RateTracker t = syncState;
            boolean had = t.hasBaseline;
            long before = t.lastUnwrapped;
            long ts = t.unwrap(frame.timestampUs);
            boolean back = had && ts < before;
            boolean settled = false;
            if (t.pendingMiss) {
                t.pendingMiss = false;
                if (frame.seq == t.pendingSeq) {
                    // The skipped record came late: a reorder, not a loss.
                    t.bump(true);
                    settled = true;
                } else {
                    t.pendingEvents.add(t.newEvent(t.pendingSteps));
                }
            }
            if (!settled) t.onPacket(frame.seq, back, ts, t.pendingEvents);
            int slot = Math.floorMod(t.ringNext, t.seqSlots.length);
            t.seqSlots[slot] = frame.seq;
            t.slotUsed[slot] = true;
            t.slotTime[slot] = ts;
            t.ringNext = (slot + 1) % t.seqSlots.length;
            if (t.ringFilled < t.seqSlots.length) t.ringFilled++;
            t.pendingEvents.clear();
            t.drain();
            t.refreshSnapshot();
        }
    }

    /** Статусная запись: счётчики потерь прибора идут в учёт как выборка. */
    public final void status(ServiceRecord service) {
        StatusMessage st;
        try {
            st = AppSupport.decodeStatus(service.payload);
        } catch (RecordException bad) {
            feedErrors++;
            return;
        }
        synchronized (syncState) {
            syncState.sampleCount++;
            syncState.samples.addLast(new Sample(st.tapLost, st.usbLost, st.uptimeMs));
            syncState.drain();
            syncState.refreshSnapshot();
        }
    }

    public final StreamStats snapshot() {
        StreamStats s = new StreamStats();
        synchronized (lock) {
            long now = System.nanoTime();
            s.stats = syncState.snapshot;
            s.portDead = stopped || closed;
            s.closed = closed || stopped;
            s.bridgeOn = parser != null && active;
            s.bridgeActive = parser != null && parser.started;
            long seen = Math.max(lastServiceNanos, Math.max(ackNanos, startNanos));
            s.serviceAgeMs = seen == 0 ? Long.MAX_VALUE : (now - seen) / 1_000_000L;
            s.junk = junk;
            s.tunnelDroppedUnsynced = tunnelDroppedUnsynced;
            s.deafResets = deafResets;
            s.feedErrors = feedErrors;
            s.svcDropped = svcDropped;
            s.canRecords = canRecords;
            s.serviceRecords = serviceRecords;
            s.wireRecords = wireRecords;
            s.can1Rx = channelCounts[0];
            s.can1Tx = channelCounts[1];
            s.can2Rx = channelCounts[2];
            s.can2Tx = channelCounts[3];
            s.tunnelFrames = channelCounts[4];
        }
        return s;
    }
}
