/*
 * Streams a device's data to a relay over a WebSocket it opens itself, and reconnects when the
 * link fails. runWithRetries calls connect, which resolves the relay address, performs the HTTP
 * upgrade, sends agentId as a hello, waits for the server's JSON verdict and then hands the
 * connection to runSession. runSession loops: it checks for a server stop command, sends pending
 * drop reports, forwards the next chunk from the RemoteLink in owner.payload, and ends when the
 * owner is finished. Queues and drop counters live in that RemoteLink and are guarded by its lock;
 * this client's own lock and stopped flag only cut retry waits short.
 */
package relay;

import core.Envelope;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import app.crash.AppLog;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** WebSocket-клиент к реле: рукопожатие, передача потока и повторные попытки. */
public final class RelayClient {

    /**
     * Retry delays in milliseconds, indexed by attempt number; with at most five retries, the
     * fifth retry uses the last entry, 15 s.
     */
    public static final long[] BACKOFF_MS = {1_000, 2_000, 4_000, 8_000, 15_000};
    /**
     * Fixed wait before retrying after a busy reply, used instead of the backoff table.
     */
    static final long BUSY_MS = 15_000;

    /**
     * Server reasons this client recognises, each with a user-facing message; a stop or
     * send-failure reason not found here falls back to stopped.
     */
    public static final Map<String, String> REASONS;

    /**
     * The only reasons allowed in the end event sent when the owner finishes; any other value is
     * sent as done.
     */
    public static final List<String> END_REASONS;

    /** Адрес реле по умолчанию; свойство JVM quanolia.relay_url его заменяет. */
    public static final String DEFAULT_RELAY_URL = "wss://relay.example/api/v1/bridge/agent";

    /**
     * Read on every call, so a changed system property takes effect on the next connect attempt.
     */
    public static String relayUrl() {
        return System.getProperty("quanolia.relay_url", DEFAULT_RELAY_URL);
    }

    static {
        Map<String, String> reasons = new LinkedHashMap<>();
        reasons.put("done", "поток кончился");
        reasons.put("stopped", "остановлено сервером");
        reasons.put("no_invite", "нет открытого окна — позвоните нам");
        reasons.put("disabled", "удалённая связь выключена на сервере");
        reasons.put("busy", "этот прибор уже на связи");
        reasons.put("too_many", "сервер занят другими выездами");
        reasons.put("no_space", "на сервере кончилось место");
        reasons.put("server_error", "сервер не смог принять");
        reasons.put("bad_hello", "сервер не понял рукопожатие");
        reasons.put("link", "связь не держится");
        REASONS = Collections.unmodifiableMap(reasons);
        END_REASONS = Collections.unmodifiableList(
            Arrays.asList("done", "cable", "by_user", "app_closed"));
    }

    /**
     * Its payload is cast to RemoteLink on every use, so any other payload type fails with
     * ClassCastException.
     */
    public final Envelope owner;

    /**
     * runWithRetries waits on this monitor between attempts, so a notify on it lets a change of
     * stopped be seen before the backoff expires.
     */
    public final Object lock = new Object();
    public final String agentId;
    /**
     * Checked only in the retry loop; volatile so that a write from another thread is seen there.
     */
    public volatile boolean stopped;
    /**
     * Never reset in this class, so it keeps counting across reconnects and is reported in every
     * result.
     */
    public long bytesSent;
    /**
     * Sum of the new-record counts of every drop report taken by takeDropReports, copied into each
     * result of runWithRetries.
     */
    public long droppedRecords;

    public RelayClient(String agentId, Envelope owner) {
        this.agentId = agentId;
        this.owner = owner;
    }

    /** Причина из команды {@code stop}, {@code null} если кадр не такой. */
    public static String parseStopReason(Envelope message) {
        // The payload is treated as a byte array; anything that does not parse as a JSON object,
        // including binary data or deeply nested input, yields null.
        String text = new String((byte[]) message.payload, StandardCharsets.UTF_8);
        JSONObject cmd = null;
        try {
            Object v = new JSONTokener(text).nextValue();
            if (v instanceof JSONObject) {
                cmd = (JSONObject) v;
            }
        } catch (JSONException | RuntimeException | StackOverflowError e) {
            // Невалидный или слишком глубоко вложенный JSON — не команда.
        }
        if (cmd != null && "stop".equals(cmd.opt("cmd"))) {
            Object r = cmd.opt("reason");
            // A stop without a reason, or with JSON null, counts as stopped; any other value is
            // turned into text, so a numeric reason 5 comes back as the string 5.
            return r == null || r == JSONObject.NULL ? "stopped" : String.valueOf(r);
        }
        return null;
    }

    /**
     * Returns a NamedValue of result reason, bytes sent and detail; receive or send failures that
     * are neither a closed connection nor explained by a stop frame escape as WebSocketException.
     */
    public final NamedValue runSession(WebSocketConnection conn) throws WebSocketException {
        String fallback = "stopped";
        while (true) {
            Envelope incoming;
            try {
                // A null result means no frame is waiting; a closed connection ends the session as
                // stopped with the close reason as detail, after drop counts are collected but not
                // sent.
                incoming = conn.receive(0);
            } catch (ConnectionClosedException e) {
                takeDropReports(true);
                return new NamedValue("stopped", bytesSent, e.reason);
            }
            String halt = incoming != null ? parseStopReason(incoming) : null;
            if (halt != null) {
                AppLog.info("rem.halt", "why=".concat(halt));
                ((RemoteLink) owner.payload).close();
                sendDropReports(conn, true);
                // A stop with reason busy returns busy, which runWithRetries may retry; a stop
                // with an unlisted reason such as maintenance returns stopped.
                String reason = REASONS.containsKey(halt) ? halt : fallback;
                return new NamedValue(reason, bytesSent, halt);
            }
            sendDropReports(conn, false);

            // One chunk is sent per pass, and the loop continues without sleeping while chunks
            // keep coming, so the stop check and drop reports run between any two chunks.
            byte[] chunk = ((RemoteLink) owner.payload).nextChunk();
            if (chunk.length > 0) {
                try {
                    conn.send(chunk, 2);
                } catch (WebSocketException wsEx) {
                    String reason = fallback;
                    try {
                        // The server gets one short receive to explain the failed send: a stop
                        // with a known reason returns that reason, an unknown stop or a closed
                        // connection returns stopped, and no frame, a non-stop frame or another
                        // error rethrows the send error.
                        Envelope rx = conn.receive(200);
                        if (rx == null) {
                            reason = null;
                        } else {
                            String rxHalt = parseStopReason(rx);
                            if (rxHalt != null) {
                                AppLog.info("rem.halt", "why=".concat(rxHalt));
                                if (REASONS.containsKey(rxHalt)) {
                                    reason = rxHalt;
                                }
                            } else {
                                reason = null;
                            }
                        }
                    } catch (ConnectionClosedException e) {
                        // Сервер закрыл связь — причина остаётся "stopped".
                    } catch (WebSocketException e) {
                        reason = null;
                    }
                    if (reason == null) {
                        // Rethrowing the original send error makes runWithRetries treat it as a
                        // broken link.
                        throw wsEx;
                    }
                    sendDropReports(conn, true);
                    return new NamedValue(
                        reason,
                        bytesSent,
                        "остановлено на отправке");
                }
                ((RemoteLink) owner.payload).ackBytes(chunk.length);
                bytesSent += chunk.length;
                continue;
            }

            // Finishing is checked only on a pass where nextChunk returned nothing, so the end
            // event goes out only when there is no chunk left to send at that moment.
            if (owner.isFinished()) {
                AppLog.info("rem.done", "bytes=" + bytesSent);
                sendDropReports(conn, true);
                try {
                    RemoteLink link = (RemoteLink) owner.payload;
                    String reason = link.endReason;
                    // An empty endReason is derived from the session: a stopped session sends
                    // cable, any other sends done.
                    if (reason.isEmpty()) {
                        reason = link.session.stopped ? "cable" : "done";
                    }
                    if (!END_REASONS.contains(reason)) {
                        reason = "done";
                    }
                    // Failures sending the end event are ignored because the result is done either
                    // way.
                    conn.send(("{\"ev\":\"end\",\"reason\":\"" + reason + "\"}")
                        .getBytes(StandardCharsets.UTF_8),
                        1);
                } catch (WebSocketException | RuntimeException ignored) {
                }
                return new NamedValue("done", bytesSent, "");
            }
            try {
                // Idle poll interval when there is neither a stop command nor a chunk.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets callers see it; the stopped result makes
                // runWithRetries return instead of reconnecting.
                Thread.currentThread().interrupt();
                takeDropReports(true);
                return new NamedValue("stopped", bytesSent, "выезд прерван");
            }
        }
    }

    /**
     * Each pass connects once; a WebSocketException from connect or runSession becomes a link
     * result, and the droppedRecords total is copied into every result returned.
     */
    public final NamedValue runWithRetries() {
        int attempt = 0;
        while (true) {
            NamedValue out;
            try {
                out = connect();
            } catch (WebSocketException e) {
                out = new NamedValue("link", bytesSent, String.valueOf(e.getMessage()));
            }
            out.droppedRecords = droppedRecords;
            if ("link".equals(out.reason)) {
                // Неподтверждённое возвращаем в очередь на повтор; сверх 8 МиБ долга старое отбрасываем.
                RemoteLink link = (RemoteLink) owner.payload;
                long dropped;
                synchronized (link.lock) {
                    // removeLast paired with addFirst keeps the original order: in-flight A, B, C
                    // end up as A, B, C at the head of resendQueue, ahead of older resend data.
                    while (!link.inFlightQueue.isEmpty()) {
                        byte[] chunk = link.inFlightQueue.removeLast();
                        link.resendQueue.addFirst(chunk);
                    }
                    dropped = 0;
                    // Drops from the head of the resend queue until debt is at most 8 MiB. Dropped
                    // bytes move to droppedDebtBytes, so the next drop report counts them.
                    while (link.sourceDebtBytes > 8_388_608L
                        && !link.resendQueue.isEmpty()) {
                        byte[] victim = link.resendQueue.removeFirst();
                        link.sourceDebtBytes -= victim.length;
                        dropped += victim.length;
                    }
                    if (dropped > 0) {
                        link.droppedDebtBytes += dropped;
                    }
                }
                if (dropped > 0) {
                    link.logWarn("rem.debt", "outcome=dropped bytes=" + dropped);
                }
            }
            // Returns at once unless the result is link, or busy on one of the first three
            // attempts, and always when the owner is finished; so busy gets at most three retries
            // and any other refusal none.
            if ((!("link".equals(out.reason)) && !("busy".equals(out.reason) && attempt < 3))
                || owner.isFinished()) {
                takeDropReports(true);
                out.droppedRecords = droppedRecords;
                return out;
            }
            // link results stop after five retries: attempts 0 to 4 wait and reconnect, and the
            // sixth failure is returned.
            if (attempt >= 5) {
                takeDropReports(true);
                out.droppedRecords = droppedRecords;
                return out;
            }
            // busy waits 15 s; otherwise attempt 0 waits 1 s, attempt 1 waits 2 s, up to 15 s at
            // attempt 4; Math.min only guards the table bound.
            long waitMs = "busy".equals(out.reason) ? BUSY_MS : BACKOFF_MS[Math.min(attempt, BACKOFF_MS.length - 1)];
            attempt++;
            AppLog.info("rem.retry", "n=" + attempt + " in_ms=" + waitMs + " why=" + out.reason);
            long deadline = System.nanoTime() + waitMs * 1_000_000L;
            synchronized (lock) {
                while (!stopped) {
                    // Integer division rounds a remainder under 1 ms down to 0, which breaks out
                    // here instead of calling wait(0), which would block until notified.
                    long left = (deadline - System.nanoTime()) / 1_000_000L;
                    if (left <= 0) {
                        break;
                    }
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupt is treated as a stop request, so the check below returns
                        // instead of reconnecting.
                        stopped = true;
                        break;
                    }
                }
            }
            if (stopped || owner.isFinished()) {
                takeDropReports(true);
                out.droppedRecords = droppedRecords;
                return out;
            }
        }
    }

    /**
     * Sends each taken report as a JSON frame and stops at the first send error without rethrowing
     * it.
     */
    public final void sendDropReports(WebSocketConnection conn, boolean force) {
        var reports = takeDropReports(force);
        for (DropReport r : reports) {
            try {
                conn.send(r.toJson().getBytes(StandardCharsets.UTF_8), 1);
            } catch (WebSocketException e) {
                break;
            }
        }
    }

    public final ArrayList<DropReport> takeDropReports(boolean force) {
        RemoteLink link = (RemoteLink) owner.payload;
        // Counters come from a snapshot with a baseline subtracted, so they count drops since that
        // baseline.
        LinkedHashMap<String, Long> health = link.subtractBaseline(link.snapshot(force));
        ArrayList<DropReport> out;
        synchronized (link.lock) {
            long ringRecords = RemoteLink.readLong(health, "tee_dropped_records");
            long ringBytes = RemoteLink.readLong(health, "tee_dropped_bytes");
            long seqGaps = RemoteLink.readLong(health, "seq_gaps");
            long seqLost = RemoteLink.readLong(health, "seq_lost");
            long recLost = RemoteLink.readLong(health, "rec_lost");
            long junk = RemoteLink.readLong(health, "junk");
            // Records combine ring drops with lost records; bytes combine ring drops with the
            // resend debt trimmed in runWithRetries.
            long totalRecords = ringRecords + recLost;
            long bytes = ringBytes + link.droppedDebtBytes;
            boolean above = totalRecords > link.droppedRecords
                || bytes > link.droppedBytes
                || junk > link.junkBytes;
            // A report is due when any of the three totals reaches a higher log2 bucket than the
            // last reported value (records in units of 1, bytes and junk in units of 1024), or,
            // when forced, when any total is merely higher.
            boolean bucketUp = RemoteLink.log2Bucket(totalRecords, 1L) > RemoteLink.log2Bucket(link.droppedRecords, 1L)
                || RemoteLink.log2Bucket(bytes, 1024L)
                    > RemoteLink.log2Bucket(link.droppedBytes, 1024L)
                || RemoteLink.log2Bucket(junk, 1024L)
                    > RemoteLink.log2Bucket(link.junkBytes, 1024L);
            if (bucketUp || (force && above)) {
                // The first field is the new records since the last report, clamped at 0 so it is
                // never negative.
                DropReport report = new DropReport(
                    Math.max(0L, totalRecords - link.droppedRecords),
                    bytes,
                    totalRecords, ringBytes, link.droppedDebtBytes,
                    ringRecords, seqGaps, seqLost, junk);
                link.pendingReports.add(report);
                // The marks only rise, so a later lower snapshot never counts as above them.
                link.droppedRecords = Math.max(totalRecords, link.droppedRecords);
                link.droppedBytes = Math.max(bytes, link.droppedBytes);
                link.junkBytes = Math.max(junk, link.junkBytes);
            }
            // Everything in pendingReports, not only a report added here, is handed out, and the
            // queue is emptied while the lock is still held.
            out = new ArrayList<>(link.pendingReports);
            link.pendingReports.clear();
        }
        for (DropReport r : out) {
            // Only the new-record deltas are added, so the client total grows by exactly what the
            // reports announce.
            droppedRecords += r.records;
        }
        return out;
    }

    /**
     * Opens a fresh connection on each call; address, network and handshake failures become
     * WebSocketException, while a server refusal or silence comes back as a NamedValue.
     */
    public final NamedValue connect() throws WebSocketException {
        URI uri;
        try {
            uri = new URI(relayUrl());
        } catch (URISyntaxException e) {
            throw new WebSocketException("адрес реле не разобрать: " + relayUrl(), e);
        }
        // wss and https mean TLS; any other scheme, including none, uses a plain socket.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        boolean tls = scheme.equals("wss") || scheme.equals("https");
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new WebSocketException("в адресе реле нет хоста: " + relayUrl());
        }
        // Without an explicit port, TLS uses 443 and plain uses 80; the Host header below carries
        // a port only when the address names one.
        int port = uri.getPort() > 0 ? uri.getPort() : (tls ? 443 : 80);
        // An empty path becomes /, and the query is appended raw, so a path /a with query k=1
        // requests /a?k=1.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()) {
            path = path + "?" + uri.getRawQuery();
        }

        Socket socket = null;
        WebSocketConnection conn;
        try {
            Socket raw = new Socket();
            // 15 s limits both the TCP connect and each read during the handshake; the read limit
            // is set again on the TLS socket.
            raw.connect(new InetSocketAddress(host, port), 15_000);
            raw.setTcpNoDelay(true);
            raw.setSoTimeout(15_000);

            socket = tls ? WebSocketConnection.openTls(raw, host, port) : raw;

            socket.setSoTimeout(15_000);
            // The upgrade key is 16 random bytes in Base64, and verifyHandshake is given the same
            // key to check the server's reply.
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            String wsKey = WebSocketConnection.encodeBase64(key);
            StringBuilder req = new StringBuilder();
            req.append("GET ").append(path).append(" HTTP/1.1\r\n");
            req.append("Host: ").append(host);
            if (uri.getPort() > 0) {
                req.append(':').append(uri.getPort());
            }
            req.append("\r\n");
            req.append("Upgrade: websocket\r\n");
            req.append("Connection: Upgrade\r\n");
            req.append("Sec-WebSocket-Key: ").append(wsKey).append("\r\n");
            req.append("Sec-WebSocket-Version: 13\r\n\r\n");
            OutputStream os = socket.getOutputStream();
            // ISO-8859-1 maps each header character to exactly one byte.
            os.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            os.flush();

            // Handshake читаем из сырого потока, но extra-байты идут в
            // WebSocketConnection — фрейм, влезший в одном TCP-сегменте
            // с заголовком апгрейда, не теряется.
            InputStream is = socket.getInputStream();
            byte[] handshake = WebSocketConnection.readHandshake(is);
            int end = WebSocketConnection.findHeaderEnd(handshake);
            // end points at the blank line, so end + 4 skips the four CR LF CR LF bytes; with 130
            // bytes read and end at 100, the last 26 bytes are kept as extra.
            byte[] extra = new byte[handshake.length - (end + 4)];
            System.arraycopy(handshake, end + 4, extra, 0, extra.length);
            String headers = new String(handshake, 0, end, StandardCharsets.ISO_8859_1);
            WebSocketConnection.verifyHandshake(headers, wsKey);
            // After the upgrade, reads may block without limit; waiting is then bounded only by
            // the timeouts passed to receive.
            socket.setSoTimeout(0);

            conn = new WebSocketConnection(socket, is, os, extra);
        } catch (WebSocketException e) {
            // Every failure here closes the assigned socket and is reported as WebSocketException,
            // so callers handle one exception type.
            WebSocketConnection.closeQuietly(socket);
            throw e;
        } catch (IOException e) {
            WebSocketConnection.closeQuietly(socket);
            throw new WebSocketException(
                "не подключиться к " + host + ":" + port + ": " + e, e);
        } catch (RuntimeException e) {
            WebSocketConnection.closeQuietly(socket);
            throw new WebSocketException(
                "не подключиться к " + host + ":" + port + ": " + e, e);
        }

        try {
            // agentId is the first frame after the upgrade and serves as the hello.
            conn.send(agentId.getBytes(StandardCharsets.UTF_8), 1);

            // The reply window is 20 s, polled with 1 s receives; the first frame that arrives
            // settles the outcome.
            long deadline = System.nanoTime() + 20_000_000_000L;
            JSONObject reply = null;
            while (System.nanoTime() < deadline) {
                Envelope frame = conn.receive(1_000);
                if (frame == null) {
                    continue;
                }
                String text = new String((byte[]) frame.payload, StandardCharsets.UTF_8);
                try {
                    Object v = new JSONTokener(text).nextValue();
                    if (v instanceof JSONObject) {
                        reply = (JSONObject) v;
                    }
                } catch (JSONException | RuntimeException | StackOverflowError e) {
                    // Не JSON или слишком глубокий — ниже считаем это bad_hello.
                }
                // A frame that is not a JSON object becomes an ok false, bad_hello reply, so
                // garbage counts as a refusal, not a retried link failure.
                if (reply == null) {
                    Map<String, Object> bad = new LinkedHashMap<>();
                    bad.put("ok", Boolean.FALSE);
                    bad.put("error", "bad_hello");
                    reply = new JSONObject(bad);
                }
                break;
            }
            if (reply == null) {
                // Silence is reported as link, which runWithRetries retries with backoff.
                return new NamedValue("link", bytesSent, "реле молчит на рукопожатие");
            }
            // Only a JSON true in ok passes; a missing or null error becomes server_error, and any
            // error string, such as busy, is returned as the result reason.
            if (!Boolean.TRUE.equals(reply.opt("ok"))) {
                Object errObj = reply.opt("error");
                String err = errObj == null || errObj == JSONObject.NULL ? "server_error" : String.valueOf(errObj);
                AppLog.info("rem.refused", "why=" + err);
                return new NamedValue(err, bytesSent, "");
            }

            // session and ttl_s are only logged; non-numeric values log as null.
            Object sessionObj = reply.opt("session");
            Long session = null;
            if (sessionObj instanceof Number) {
                session = ((Number) sessionObj).longValue();
            }
            Object ttlObj = reply.opt("ttl_s");
            Long ttlS = null;
            if (ttlObj instanceof Number) {
                ttlS = ((Number) ttlObj).longValue();
            }
            AppLog.info("rem.session", "session=" + session + " ttl_s=" + ttlS);

            RemoteLink link = (RemoteLink) owner.payload;
            // A non-empty stickyHello is placed ahead of everything already in sourceQueue on
            // every successful connection.
            if (link.stickyHello.length != 0) {
                byte[] hello = link.stickyHello;
                synchronized (link.lock) {
                    link.sourceQueue.addFirst(hello);
                }
            }

            return runSession(conn);
        } finally {
            // The finally block closes the connection on every exit, including returned results
            // and exceptions from runSession.
            conn.close();
        }
    }
}
