/*
 * Runs a recording session over a USB serial bridge. It sends framed commands through sendRecord,
 * waits for the device's type-3 reply, and hands capture bytes to a source thread. nextChunk feeds
 * that thread from the resend queue first, then sourceQueue, then fresh cache reads, and keeps
 * each chunk in inFlightQueue until ackBytes releases it. Those queues and the debt counters are
 * shared under lock. Counter snapshots taken after Start and at shutdown let subtractBaseline
 * report per-session values. Shutdown detaches the parser and cache from the FrameProcessor and
 * fixes the ceiling snapshot once.
 */
package relay;

import app.bridge.BackgroundTask;
import app.bridge.UsbLinkHolder;
import app.bridge.UsbSerialBridge;
import app.check.FrameCodec;
import app.codec.AppSupport;
import app.events.EventListener;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import app.crash.AppLog;
import com.hoho.android.usbserial.driver.UsbSerialPort;

/**
 * Удалённое управление записью через мост (команды Start, Stop и
 * Keepalive) и поток-источник, который отдаёт байты из BufferCache.
 *
 * Жизненный цикл: startSource() — захват моста, включение записи
 * (Start) и запуск потока-источника. stop() — остановка потока,
 * команда Stop (тип 9), затем освобождение сессии разбора.
 */
public final class RemoteLink {

    /**
     * Счётчики, которые отсчитываются от снимка на старте и
     * ограничиваются снимком на момент останова (см. subtractBaseline).
     */
    public static final List<String> TEE_COUNTER_KEYS = Collections.unmodifiableList(Arrays.asList(
            "tee_admitted_records", "tee_admitted_bytes",
            "tee_dropped_records", "tee_dropped_bytes", "tee_read_bytes",
            "seq_gaps", "seq_lost",
            "junk", "tunnel_dropped_unsynced", "deaf_resets",
            "feed_errors", "svc_dropped", "can_records", "service_records",
            "seq_reorders", "seq_rewinds", "order_defects", "ts_wraps",
            "ts_backsteps", "ts_anomalies",
            "dev_tap_lost", "dev_usb_lost", "dev_lost", "rec_lost"));

    /** Защищает очереди источника и счётчики долга. */
    public final Object lock = new Object();
    /**
     * Acts only as an on/off switch for logging: logWarn and logInfo send their messages to
     * AppLog, never to this listener, and log nothing when it is null.
     */
    public final EventListener logger;
    public final UsbLinkHolder transport;
    public final FrameProcessor session;
    public final BufferCache capture;
    /**
     * Fixed in the constructor to 3, 1 and 100, and sent as the Start command's channel mask,
     * flags and status period.
     */
    public final int channelMask;
    public final int flags;
    public final int statusMs;

    public long junkBytes;

    /** Очередь байт для источника, ещё не отданных. */
    public final ArrayDeque<byte[]> sourceQueue = new ArrayDeque<>();
    /** Отданные байты, ещё не подтверждённые (FIFO для ackBytes). */
    public final ArrayDeque<byte[]> inFlightQueue = new ArrayDeque<>();
    /** Байты на повторную отправку; отдаются раньше sourceQueue. */
    public final ArrayDeque<byte[]> resendQueue = new ArrayDeque<>();
    public final ArrayList<DropReport> pendingReports = new ArrayList<>();
    /**
     * Placeholder with empty strings and zero rates until startSource stores the ConnectState
     * built from the device's reply.
     */
    public volatile ConnectState deviceInfo = new ConnectState("", "", "", "", 0,
            new long[]{0L, 0L});
    /**
     * Raw bytes of the hello record taken from the head of the cache; while it is empty, each
     * successful start() scans the cache head for it again.
     */
    public volatile byte[] stickyHello = new byte[0];
    /** Снимок счётчиков сразу после Start (см. subtractBaseline). */
    public volatile Map<String, Long> baseCounters = Collections.emptyMap();
    /** Снимок счётчиков на момент останова. */
    public volatile Map<String, Long> ceilingCounters = baseCounters;
    public volatile boolean ceilingArmed;
    public volatile String endReason = "";
    /**
     * Bytes handed out from sourceQueue or the cache and not yet released by ackBytes; chunks from
     * resendQueue add to resentBytes instead.
     */
    public long sourceDebtBytes;
    public long droppedBytes;
    public long droppedRecords;
    public long droppedDebtBytes;
    public long resentBytes;
    public volatile long rearmCount;
    public volatile long rearmFailCount;
    public volatile long keepaliveErrorCount;
    /** Флаг ручного останова. */
    public volatile boolean stopping;
    public volatile boolean closed;
    /** Если выставлен, close() не шлёт Stop, а только отвязывает кэш. */
    public volatile boolean armed;
    /** Флаг остановки потока-источника. */
    public volatile boolean sourceStopped;
    public Thread sourceThread;
    /**
     * Last request id issued; it starts at 0, so the first id sent is 1.
     */
    public int requestId;

    public RemoteLink(UsbLinkHolder transport, FrameProcessor session,
                      BufferCache capture, EventListener logger) {
        this.transport = transport;
        this.session = session;
        this.capture = capture;
        this.channelMask = 3;
        this.flags = 1;
        this.statusMs = 100;
        this.logger = logger;
        // Takes a baseline at construction so subtractBaseline has a base before any session;
        // startSource replaces it once the parse session is running.
        this.baseCounters = baselineSnapshot("rem.start", "no-base", false);
    }

    /** Повторно включить запись, если мост выключен или давно молчит. */
    public final void rearmSource() {
        // A manual stop or a close turns rearming off for good, because neither flag is ever
        // cleared.
        if (stopping || closed) return;
        StreamStats stats = session.snapshot();
        if (stats.portDead) return;
        // The reader counts as healthy only if the bridge is on, active, and has seen service
        // traffic within the last 4000 ms; 4001 ms of quiet is enough to rearm.
        boolean readerHealthy = stats.bridgeOn && stats.bridgeActive
                && stats.serviceAgeMs <= 4_000L;
        if (readerHealthy) return;
        rearmCount++;
        // Throttles the log to the 1st, 10th, 20th, ... attempt, while the counter itself still
        // counts every attempt.
        if (rearmCount == 1 || rearmCount % 10 == 0) {
            logWarn("rem.rearm", "outcome=retry n=" + rearmCount
                    + " on=" + stats.bridgeOn
                    + " active=" + stats.bridgeActive
                    + " quiet_ms=" + stats.serviceAgeMs);
        }
        try {
            // The parse session is restarted only if the bridge is off; a bridge that is on but
            // quiet just gets a fresh Start.
            if (!stats.bridgeOn) session.start(capture);
            start();
        } catch (ProtocolException | RuntimeException ex) {
            rearmFailCount++;
            if (rearmFailCount != 1 && rearmFailCount % 10 != 0) return;
            // ProtocolException and RuntimeException are alternatives of one multi-catch, so they
            // are unrelated types; only runtime failures add their class name to the log.
            String cls = ex instanceof RuntimeException
                    ? " err=" + ex.getClass().getSimpleName()
                    : "";
            logWarn("rem.rearm", "outcome=fail n=" + rearmFailCount + cls);
        }
    }

    /** Ручной останов: дождаться потока, послать Stop, освободить сессию. */
    public final void stop() {
        // Set first so a concurrent rearmSource stops retrying while shutdown is in progress.
        stopping = true;
        // Waits up to 2 s for the source thread before Stop is sent, so the thread is not still
        // pulling chunks when recording ends.
        stopSource(true);
        try {
            int req = nextRequestId();
            FrameCodec.checkU8(req, "Stop/req_id");
            sendRecord(new byte[]{(byte) req}, 9);
        } catch (IOException noPort) {
            logInfo("rem.stop_cmd", "outcome=no-port");
        } catch (RecordException enc) {
            logInfo("rem.stop_cmd", "outcome=encode");
        }
        teardown();
    }

    /** Снять подтверждённые байты с головы очереди in-flight. */
    public final void ackBytes(int count) {
        synchronized (lock) {
            long left = count;
            // Releases whole chunks from the head. With in-flight chunks of 100 and 50 bytes,
            // ackBytes(120) removes the 100 (left 20) and then the 50 (left -30), so debt drops by
            // 150 even though only 120 were acknowledged.
            while (left > 0 && !inFlightQueue.isEmpty()) {
                byte[] head = inFlightQueue.removeFirst();
                left -= head.length;
                sourceDebtBytes -= head.length;
            }
        }
    }

    /** Снимок счётчиков на момент останова; берётся только один раз. */
    public final void armCeiling() {
        // The first call wins; later calls keep that ceiling, so stop, close and teardown can each
        // call this.
        if (ceilingArmed) return;
        // Includes the pending sequence window, so the ceiling counts records that are still
        // awaited as lost.
        ceilingCounters = baselineSnapshot("rem.stop", "no-ceiling", true);
        ceilingArmed = true;
    }

    /** Закрытие без ожидания потока-источника. */
    public final void close() {
        if (closed) return;
        // When armed, only the cache is detached and the ceiling fixed; closed stays false, so a
        // later close call still runs the full path.
        if (armed) {
            FrameProcessor fp = session;
            synchronized (fp.lock) {
                fp.cache = null;
            }
            armCeiling();
            return;
        }
        // Set before any work, so a repeated or concurrent close returns at the check above.
        closed = true;
        // Only interrupts the source thread without waiting, unlike stop().
        stopSource(false);
        try {
            int req = nextRequestId();
            FrameCodec.checkU8(req, "Stop/req_id");
            sendRecord(new byte[]{(byte) req}, 9);
        } catch (IOException noPort) {
            logInfo("rem.stop_cmd", "outcome=no-port");
        } catch (RecordException enc) {
            logInfo("rem.stop_cmd", "outcome=encode");
        }
        FrameProcessor fp = session;
        synchronized (fp.lock) {
            fp.cache = null;
        }
        armCeiling();
    }

    /**
     * Послать Start и ждать служебную запись типа 3 до 3 с. При первом
     * ответе пытается выделить из головы кэша hello-запись.
     */
    public final ConnectState start() throws ProtocolException {
        // Drops replies left from earlier commands, so the loop below reacts only to replies that
        // arrive after this Start.
        session.serviceReplies.clear();
        try {
            int req = nextRequestId();
            int mask = channelMask;
            int startFlags = flags;
            int period = statusMs;
            FrameCodec.checkU8(req, "Start/req_id");
            FrameCodec.checkU8(mask, "Start/ch_mask");
            FrameCodec.checkU8(startFlags, "Start/flags");
            // The request id, mask and flags must fit in u8 and the period in u16. A
            // RecordException thrown here is caught below and turned into a ProtocolException.
            if (period < 0 || period > 65535) {
                throw new RecordException("Start/status_ms", period + " не помещается в u16");
            }
            // Start payload of five bytes, sent as type 8: with the constructor's values it is
            // [req, 3, 1, 100, 0], the period going in as its low byte followed by a zero byte.
            sendRecord(new byte[]{(byte) req, (byte) mask, (byte) startFlags,
                    (byte) (period & 0xff), (byte) 0}, 8);
        } catch (IOException noPort) {
            throw new ProtocolException("прибор не принял включение записи — проверьте кабель");
        } catch (RecordException enc) {
            throw new ProtocolException("команду включения не собрать: " + enc.getMessage());
        }
        // Polls in 50 ms steps for up to 3 s; service replies of any other type are skipped and
        // the wait goes on.
        long deadline = System.nanoTime() + 3_000_000_000L;
        while (System.nanoTime() < deadline) {
            ServiceRecord reply;
            try {
                reply = session.serviceReplies.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new ProtocolException("подъём записи прерван");
            }
            if (reply != null && reply.type == 3) {
                FrameProcessor fp = session;
                synchronized (fp.lock) {
                    // Marks the parser started and records when the reply came, but only while a
                    // parser is attached; after teardown the parser is null and this is skipped.
                    if (fp.parser != null) {
                        fp.ackNanos = System.nanoTime();
                        fp.parser.started = true;
                    }
                }
                // Labeled block: each break leaves only the hello scan, and decoding the reply
                // still runs afterwards.
                helloScan:
                if (stickyHello.length == 0) {
                    // Bytes read from the cache here are put back into sourceQueue below, and
                    // nextChunk serves sourceQueue before the cache, so they still reach the
                    // source.
                    byte[] head = capture.read(65536);
                    if (head.length == 0) break helloScan;
                    ParseResult parsed;
                    try {
                        parsed = RecordParser.parse(head, false, false);
                    } catch (RuntimeException ex) {
                        holdMissing(head, "разбор головы кольца упал: "
                                .concat(ex.getClass().getSimpleName()));
                        break helloScan;
                    }
                    int helloIndex = -1;
                    for (int idx = 0; idx < parsed.records.size(); idx++) {
                        Payload rec = parsed.records.get(idx);
                        if (rec instanceof ServiceRecord && ((ServiceRecord) rec).type == 3) {
                            helloIndex = idx;
                            break;
                        }
                    }
                    // The hello is kept only if the head parses cleanly, with no junk and no
                    // partial tail; otherwise the whole head goes to the source unchanged.
                    if (helloIndex >= 0 && parsed.tail.length <= 0 && parsed.junk <= 0) {
                        stickyHello = parsed.raw.get(helloIndex);
                        // Всё, кроме hello, уходит в очередь источника одним куском.
                        int restLength = 0;
                        for (int idx = 0; idx < parsed.raw.size(); idx++) {
                            if (idx != helloIndex) {
                                restLength += parsed.raw.get(idx).length;
                            }
                        }
                        // If the head held only the hello record, nothing is queued.
                        if (restLength != 0) {
                            byte[] rest = new byte[restLength];
                            int pos = 0;
                            for (int idx = 0; idx < parsed.raw.size(); idx++) {
                                if (idx != helloIndex) {
                                    byte[] part = parsed.raw.get(idx);
                                    System.arraycopy(part, 0, rest, pos, part.length);
                                    pos += part.length;
                                }
                            }
                            synchronized (lock) {
                                sourceQueue.addLast(rest);
                            }
                        }
                    } else {
                        holdMissing(head, "байт " + head.length + " мусора "
                                + parsed.junk + " хвост " + parsed.tail.length);
                    }
                }
                try {
                    // Decodes a copy of the reply payload. Only the first two bitrates are kept,
                    // and the text fields are reduced to printable ASCII by toAscii.
                    HelloMessage info = AppSupport.decodeHello(
                            Arrays.copyOf(reply.payload, reply.payload.length));
                    long[] rates = Arrays.copyOf(info.bitrates, info.bitrates.length);
                    return new ConnectState(toAscii(info.version), toAscii(info.serialNumber),
                            toAscii(info.title), toAscii(info.bootloaderVersion),
                            info.channelMask, new long[]{rates[0], rates[1]});
                } catch (RecordException enc) {
                    throw new ProtocolException("прибор ответил неразборчиво: " + enc.getMessage());
                }
            }
        }
        // Reached only when 3 s pass with no type-3 reply.
        throw new ProtocolException("прибор не ответил на включение записи — в этой прошивке моста нет");
    }

    /**
     * Запустить сессию разбора, включить запись и поток-источник.
     * Поток создаётся, только если прежний не жив.
     */
    public final ConnectState startSource() throws ProtocolException {
        // The parse session starts before the baseline is taken, so the baseline reflects counters
        // at the start of this session.
        session.start(capture);
        baseCounters = baselineSnapshot("rem.start", "no-base", false);
        try {
            deviceInfo = start();
        } catch (ProtocolException | RuntimeException ex) {
            // A failed Start detaches the parser and cache and fixes the ceiling before the
            // exception is rethrown unchanged.
            teardown();
            throw ex;
        }
        Thread t = sourceThread;
        if (t == null || !t.isAlive()) {
            // Cleared before the new thread starts, because stopSource leaves it set. A thread
            // that is still alive is reused, and no second one is started.
            sourceStopped = false;
            sourceThread = new Thread(new BackgroundTask(this, 1), "bridge-source");
            // Daemon, so this thread alone does not keep the JVM running.
            sourceThread.setDaemon(true);
            sourceThread.start();
        }
        return deviceInfo;
    }

    /** Счётчики из TEE_COUNTER_KEYS: не выше потолка, минус база, не меньше нуля. */
    public final LinkedHashMap<String, Long> subtractBaseline(LinkedHashMap<String, Long> raw) {
        // Keys outside TEE_COUNTER_KEYS are copied unchanged.
        LinkedHashMap<String, Long> result = new LinkedHashMap<>(raw);
        Map<String, Long> base = this.baseCounters;
        // Stays an empty map until armCeiling runs, so before shutdown nothing is capped.
        Map<String, Long> ceiling = this.ceilingCounters;
        for (String key : TEE_COUNTER_KEYS) {
            Long value = result.get(key);
            if (value == null) continue;
            long adjusted = value;
            Long cap = ceiling.get(key);
            if (cap != null && cap < adjusted) adjusted = cap;
            Long start = base.get(key);
            if (start != null) adjusted -= start;
            // Example: raw 500, ceiling 400, base 100 gives 300. Raw 50 with base 100 gives -50,
            // stored as 0.
            result.put(key, Math.max(0L, adjusted));
        }
        return result;
    }

    /**
     * Следующий кусок для отправки: сначала повторы, затем очередь
     * источника, затем свежие байты кэша. Кусок попадает в in-flight.
     */
    public final byte[] nextChunk() {
        synchronized (lock) {
            // Resent chunks go back into in-flight and count toward resentBytes, not toward
            // sourceDebtBytes.
            if (!resendQueue.isEmpty()) {
                byte[] chunk = resendQueue.removeFirst();
                inFlightQueue.addLast(chunk);
                resentBytes += chunk.length;
                return chunk;
            }
            if (!sourceQueue.isEmpty()) {
                byte[] chunk = sourceQueue.removeFirst();
                inFlightQueue.addLast(chunk);
                sourceDebtBytes += chunk.length;
                return chunk;
            }
        }
        // The cache is read outside lock, so ackBytes and queue producers are not held up by the
        // read; at most 16384 bytes come per call.
        byte[] chunk = capture.read(16384);
        // An empty read is returned as is and leaves no empty entry in in-flight.
        if (chunk.length == 0) return chunk;
        synchronized (lock) {
            inFlightQueue.addLast(chunk);
            sourceDebtBytes += chunk.length;
        }
        return chunk;
    }

    /** Кадр: A5 5C, тип, длина, полезный груз, контрольный байт. */
    public final void sendRecord(byte[] payload, int type) throws IOException, RecordException {
        FrameCodec.checkU8(type, "ServiceRecord/type");
        // Any payload over 250 bytes is refused. Host command types, as FrameCodec.isHostCommand
        // judges them, have a stricter limit of 32.
        if (payload.length > 250) {
            throw new RecordException("ServiceRecord/len",
                    "payload " + payload.length + " Б, потолок 250");
        }
        if (FrameCodec.isHostCommand(type) && payload.length > 32) {
            throw new RecordException("ServiceRecord/host_len",
                    "команда хоста " + type + ": payload "
                    + payload.length + " Б, потолок 32 (E_LEN)");
        }
        byte[] body = Arrays.copyOf(payload, payload.length);
        // The frame adds 5 bytes: two sync bytes, type, length and a check byte. A 1-byte Stop
        // payload gives a 6-byte frame, with crc8 called on length 3 and its result stored at
        // index 5.
        int frameLength = body.length + 5;
        byte[] frame = new byte[frameLength];
        frame[0] = (byte) 0xA5;
        frame[1] = 0x5C;
        frame[2] = (byte) type;
        frame[3] = (byte) body.length;
        System.arraycopy(body, 0, frame, 4, body.length);
        frame[body.length + 4] = (byte) FrameCodec.crc8(frame, body.length + 2);
        UsbSerialBridge bridge = transport.owner;
        // Writes are serialised on the bridge object, so frames from this class are never
        // interleaved with each other or with other code that locks the same bridge.
        synchronized (bridge) {
            UsbSerialPort port = bridge.port;
            if (port == null) {
                throw new IOException("порт закрыт");
            }
            try {
                // Write timeout of 1000 ms. txBytes grows only after a write succeeds, and any
                // failure is rethrown as IOException.
                port.write(frame, 1000);
                bridge.txBytes += frameLength;
            } catch (Exception ex) {
                throw new IOException("запись в порт не прошла: " + ex, ex);
            }
        }
    }

    /** Снимок разборных счётчиков, счётчиков кэша и источника. */
    public final LinkedHashMap<String, Long> snapshot(boolean withPending) {
        LinkedHashMap<String, Long> result = new LinkedHashMap<>();
        StreamStats stats = session.snapshot();
        Stats counters = stats.stats;
        // При withPending окно seq_pending прибавляется к seq_lost и rec_lost.
        long pendingLost = withPending ? counters.pending : 0L;
        CacheStats cache = capture.stats();
        Map<String, Long> tee = new LinkedHashMap<>();
        tee.put("tee_cap_bytes", cache.capBytes);
        tee.put("tee_admitted_records", cache.admittedRecords);
        tee.put("tee_admitted_bytes", cache.admittedBytes);
        tee.put("tee_dropped_records", cache.droppedRecords);
        tee.put("tee_dropped_bytes", cache.droppedBytes);
        tee.put("tee_read_bytes", cache.readBytes);
        tee.put("tee_pending_records", cache.pendingRecords);
        tee.put("tee_pending_bytes", cache.pendingBytes);
        result.putAll(tee);
        result.put("junk", stats.junk);
        result.put("tunnel_dropped_unsynced", stats.tunnelDroppedUnsynced);
        result.put("deaf_resets", stats.deafResets);
        result.put("feed_errors", stats.feedErrors);
        result.put("svc_dropped", stats.svcDropped);
        result.put("can_records", stats.canRecords);
        result.put("service_records", stats.serviceRecords);
        result.put("seq_gaps", counters.gaps);
        result.put("seq_lost", counters.lost + pendingLost);
        result.put("seq_pending", counters.pending);
        result.put("seq_reorders", counters.reorders);
        result.put("seq_rewinds", counters.rewinds);
        result.put("order_defects", counters.defects);
        result.put("ts_wraps", counters.wraps);
        result.put("ts_backsteps", counters.backsteps);
        result.put("ts_backstep_max_us", counters.backstepMaxUs);
        result.put("ts_anomalies", counters.anomalies);
        result.put("dev_tap_lost", counters.devTapLost);
        result.put("dev_usb_lost", counters.devUsbLost);
        // Sum of the two device-side loss counters, reported alongside each of them.
        result.put("dev_lost", counters.devTapLost + counters.devUsbLost);
        result.put("rec_lost", counters.recLost + pendingLost);
        // Boolean states become 1 or 0 so the whole snapshot stays a map of longs.
        result.put("strict", counters.strict ? 1L : 0L);
        result.put("dev_tick_low", counters.devTickLow ? 1L : 0L);
        result.put("epoch", counters.epoch);
        result.put("service_age_ms", stats.serviceAgeMs);
        result.put("bridge_on", stats.bridgeOn ? 1L : 0L);
        result.put("bridge_active", stats.bridgeActive ? 1L : 0L);
        result.put("port_dead", stats.portDead ? 1L : 0L);
        synchronized (lock) {
            result.put("src_debt_bytes", sourceDebtBytes);
            result.put("src_resent_bytes", resentBytes);
            // Counts queued chunks, not bytes.
            result.put("src_queued", (long) (sourceQueue.size() + resendQueue.size()));
        }
        result.put("src_rearms", rearmCount);
        result.put("src_rearm_fails", rearmFailCount);
        result.put("src_keepalive_errors", keepaliveErrorCount);
        long hello = 0;
        if (stickyHello.length > 0) hello = 1;
        result.put("src_hello_sticky", hello);
        return result;
    }

    /** Остановить поток-источник; при drain ждать его до 2 с. */
    public final void stopSource(boolean drain) {
        // Set before the thread is touched so the source loop can see it even if the interrupt is
        // missed.
        sourceStopped = true;
        Thread t = sourceThread;
        // Cleared at once so a following startSource always creates a new thread.
        sourceThread = null;
        // Skipping the current thread keeps the source thread from interrupting itself and waiting
        // on its own join.
        if (t == null || !t.isAlive() || t == Thread.currentThread()) return;
        t.interrupt();
        if (!drain) return;
        try {
            t.join(2_000);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, which join cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Отвязать парсер и кэш от сессии разбора и снять потолок счётчиков. */
    public final void teardown() {
        FrameProcessor fp = session;
        // The parser and cache are cleared in two separate fp.lock sections, with the sync state
        // flushed between them under its own monitor, so fp.lock and the sync monitor are never
        // held at the same time.
        synchronized (fp.lock) {
            fp.parser = null;
            fp.active = false;
        }
        RateTracker sync = fp.syncState;
        synchronized (sync) {
            sync.flush();
            sync.refreshSnapshot();
        }
        synchronized (fp.lock) {
            fp.cache = null;
        }
        armCeiling();
    }

    /** Неизменяемый снимок счётчиков из TEE_COUNTER_KEYS; при сбое — пустой. */
    public final Map<String, Long> baselineSnapshot(String tag, String skipReason, boolean withPending) {
        Map<String, Long> result = new LinkedHashMap<>();
        LinkedHashMap<String, Long> raw;
        try {
            // A failure here gives an empty map; subtractBaseline then subtracts nothing for a
            // base, or caps nothing for a ceiling.
            raw = snapshot(withPending);
        } catch (RuntimeException ex) {
            String cls = ex.getClass().getSimpleName();
            logWarn(tag, "outcome=" + skipReason + " err=" + cls);
            return Collections.emptyMap();
        }
        // Only the session counters are kept; gauges such as seq_pending or bridge_on are dropped.
        for (String key : TEE_COUNTER_KEYS) {
            Long value = raw.get(key);
            if (value != null) result.put(key, value);
        }
        // Read-only because the same map is shared through the volatile fields.
        return Collections.unmodifiableMap(result);
    }

    /**
     * The logger is checked only for null; its methods are never called.
     */
    public final void logWarn(String tag, String msg) {
        if (logger != null) AppLog.warn(tag, msg);
    }

    public final void logInfo(String tag, String msg) {
        if (logger != null) AppLog.info(tag, msg);
    }

    public static long log2Bucket(long value, long unit) {
        if (value <= 0) return 0;
        // число значащих бит (value/unit) плюс один
        long units = value / unit;
        // Example: value 1000, unit 100 gives units 10, which has 4 bits, so the result is 5. A value between
        // 0 and unit gives units 0 and result 1. A unit of 0 throws ArithmeticException.
        return 64 - Long.numberOfLeadingZeros(units) + 1;
    }

    /** Hello не найден: записать причину и отдать байты источнику как есть. */
    public final void holdMissing(byte[] head, String reason) {
        StringBuilder detail = new StringBuilder("outcome=missing ");
        String cleanReason;
        // Makes the reason one log field: newlines become spaces, double quotes become single, an
        // empty or null reason becomes "—", and a reason with spaces is wrapped in quotes, so a b
        // becomes "a b".
        if (reason == null) cleanReason = "";
        else {
            cleanReason = reason.replace('\n', ' ').replace('"', '\'');
        }
        if (cleanReason.isEmpty()) cleanReason = "—";
        else if (cleanReason.indexOf(' ') >= 0) cleanReason = "\"" + cleanReason + "\"";
        detail.append(cleanReason);
        logWarn("rem.hello_missing", detail.toString());
        synchronized (lock) {
            // The head already read from the cache is queued for the source unchanged, so no
            // captured bytes are skipped.
            sourceQueue.addLast(head);
        }
    }

    /** Послать Keepalive (тип 10); ошибки только считаются. */
    public final void keepalive() {
        // Keepalive is type 10 with the request id as its only byte. Each failure is counted and
        // logged without throttling.
        try {
            int req = nextRequestId();
            FrameCodec.checkU8(req, "Keepalive/req_id");
            sendRecord(new byte[]{(byte) req}, 10);
        } catch (IOException noPort) {
            keepaliveErrorCount++;
            logInfo("rem.keepalive", "outcome=no-port n=" + keepaliveErrorCount);
        } catch (RecordException enc) {
            keepaliveErrorCount++;
            logInfo("rem.keepalive", "outcome=encode n=" + keepaliveErrorCount);
        }
    }

    /** Номер запроса по кругу 0..255. */
    public final synchronized int nextRequestId() {
        // Locks on this object, not on lock. After 255 it wraps to 0, so the checkU8 calls on the
        // id always pass.
        requestId = (requestId + 1) & 0xFF;
        return requestId;
    }

    /** Печатные ASCII-символы, обрезанные по краям; для null — пустая строка. */
    public static String toAscii(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            int code = b & 0xFF;
            // Drops control and non-ASCII bytes, such as zero padding, before trimming; bytes
            // "V1.2" followed by two zeros give "V1.2".
            if (code < 0x20 || code > 0x7E) continue;
            sb.append((char) code);
        }
        return sb.toString().trim();
    }

    /** Значение счётчика или 0, если ключа нет. */
    public static long readLong(LinkedHashMap<String, Long> map, String key) {
        // A missing key and a stored 0 both read as 0.
        Long v = map.get(key);
        if (v == null) return 0;
        return v.longValue();
    }
}
