/*
 * Runs a WebSocket client over a socket that is already connected. The static helpers add TLS,
 * read the upgrade reply, and check its status line and headers. The constructor then starts a
 * reader thread and an idle-watch thread straight away, passing its extra bytes to the reader
 * task. Outgoing frames are masked and written under writeLock, which also guards the single close
 * frame. Incoming messages and read failures arrive through inbox and are taken out by receive.
 * The closed flag is set by a failed write or by close, and makes later sends fail at once.
 */
package relay;

import android.os.Build;
import android.util.Base64;

import core.Envelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Клиентская сторона RFC 6455 поверх готового сокета: маскированные кадры наружу, поток чтения
 * (relay.BackgroundTask, вид 0) складывает входящие сообщения в inbox, сторож тишины
 * (app.bridge.BackgroundTask, вид 3) закрывает сокет после 20 с без записи.
 */
public final class WebSocketConnection {

    /**
     * Fixed value the WebSocket standard appends to the client key before hashing; acceptFor uses
     * it to compute the reply the server must send.
     */
    static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    public final Socket socket;
    public final InputStream in;
    public final OutputStream out;
    /**
     * Filled by the reader task with messages or a read failure. It is unbounded, so a slow
     * consumer lets it grow instead of blocking the reader.
     */
    public final BlockingQueue<Reply> inbox = new LinkedBlockingQueue<>();
    public volatile boolean closed;
    /**
     * System.nanoTime of the last completed frame write. A write never stores 0, so 0 can only
     * mean that nothing has been written yet.
     */
    public volatile long lastWriteNanos;
    /**
     * Held for the whole of one frame write and around the close frame. Two threads therefore
     * never interleave frame bytes, and each mask stays paired with its payload.
     */
    public final Object writeLock = new Object();
    public final SecureRandom random = new SecureRandom();
    /**
     * Read and set only under writeLock, so at most one close frame is sent even when close runs
     * twice or from two threads.
     */
    public boolean closeSent;

    public WebSocketConnection(Socket socket, InputStream in, OutputStream out, byte[] extra) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        // Both threads start inside the constructor, so the socket is read as soon as the object
        // exists; as daemons they do not keep the process alive.
        Thread reader = new Thread(new BackgroundTask(this, extra, 0), "ws-reader");
        reader.setDaemon(true);
        reader.start();
        Thread idle = new Thread(new app.bridge.BackgroundTask(this, 3), "ws-idle");
        idle.setDaemon(true);
        idle.start();
    }

    /** TLS поверх уже подключённого сокета, с проверкой имени хоста. */
    public static Socket openTls(Socket raw, String host, int port) throws IOException {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // The last argument makes closing the TLS socket also close raw.
        SSLSocket tls = (SSLSocket) factory.createSocket(raw, host, port, true);
        // From API 24 the handshake itself checks the certificate name against host. Older
        // releases lack this setting, so for them the name is checked by hand after the handshake.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSLParameters params = tls.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(params);
        }
        tls.startHandshake();
        // On a mismatch the TLS socket is closed, which also closes raw, before the exception is
        // thrown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tls.getSession())) {
            closeQuietly(tls);
            throw new SSLPeerUnverifiedException("сертификат реле не для " + host);
        }
        return tls;
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Читает ответ на апгрейд до пустой строки; может прихватить байты первых кадров. */
    public static byte[] readHandshake(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (true) {
            int n = in.read(chunk);
            if (n < 0) {
                throw new WebSocketException("сервер закрыл связь во время рукопожатия");
            }
            buf.write(chunk, 0, n);
            // The whole buffer is searched again after each read because the blank line can
            // straddle two reads. The returned array holds the headers plus any frame bytes that
            // arrived with them.
            byte[] all = buf.toByteArray();
            if (findHeaderEnd(all) >= 0) return all;
            // Checked only while no header end has been found, so the buffer stops growing at 64
            // KiB plus at most one more read when the peer never sends the blank line.
            if (all.length > 65536) {
                throw new WebSocketException("ответ на рукопожатие без конца заголовка");
            }
        }
    }

    /** Индекс начала "\r\n\r\n" или -1. */
    public static int findHeaderEnd(byte[] data) {
        // Stopping at i + 3 < length keeps all four compared bytes in range; arrays shorter than 4
        // bytes give -1.
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                return i;
            }
        }
        return -1;
    }

    /** Ответ должен быть 101 с Upgrade: websocket и верным Sec-WebSocket-Accept. */
    public static void verifyHandshake(String headers, String key) throws WebSocketException {
        String[] lines = headers.split("\r\n");
        // The first line is the status. For example, HTTP/1.1 101 Switching Protocols splits into
        // HTTP/1.1 and 101, which passes.
        String status = lines.length > 0 ? lines[0] : "";
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("101")) {
            throw new WebSocketException("реле не приняло апгрейд: " + status);
        }
        String upgrade = null;
        String connection = null;
        String accept = null;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines without a colon, or with an empty name, are skipped. Names are lower-cased
            // because header names ignore case, and a repeated field keeps its last value.
            if (colon <= 0) continue;
            String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = lines[i].substring(colon + 1).trim();
            if (name.equals("upgrade")) upgrade = value;
            else if (name.equals("connection")) connection = value;
            else if (name.equals("sec-websocket-accept")) accept = value;
        }
        if (upgrade == null || !upgrade.equalsIgnoreCase("websocket")) {
            throw new WebSocketException("в ответе реле нет Upgrade: websocket");
        }
        // contains is used because Connection may list several tokens, such as keep-alive,
        // Upgrade.
        if (connection == null || !connection.toLowerCase(Locale.ROOT).contains("upgrade")) {
            throw new WebSocketException("в ответе реле нет Connection: Upgrade");
        }
        if (accept == null || !accept.equals(acceptFor(key))) {
            throw new WebSocketException("реле ответило неверным Sec-WebSocket-Accept");
        }
    }

    public static String acceptFor(String key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The expected accept value is Base64 of SHA-1 over the key followed by the fixed
            // value. Every Java platform provides SHA-1, so the catch is not expected to run.
            byte[] digest = sha1.digest((key + ACCEPT_GUID).getBytes(StandardCharsets.ISO_8859_1));
            return encodeBase64(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Один маскированный кадр с FIN: 1 — текст, 2 — двоичный, 10 — pong. */
    public void send(byte[] payload, int opcode) throws WebSocketException {
        // A failed write sets closed, so after the first failure every send throws at once without
        // touching the socket.
        if (closed) throw new WebSocketException("связь с реле закрыта");
        try {
            writeFrame(payload, opcode);
        } catch (IOException e) {
            closed = true;
            throw new WebSocketException("запись в реле не прошла: " + e, e);
        }
    }

    void writeFrame(byte[] payload, int opcode) throws IOException {
        // The length goes in the second byte when it is under 126; otherwise that byte holds 126
        // plus two length bytes, or 127 plus eight. A 200-byte payload gives 0xFE 0x00 0xC8, and a
        // 70000-byte payload gives 0xFF then eight bytes ending 0x01 0x11 0x70. The 0x80 bit in
        // byte two marks the payload as masked, which client frames must be.
        int len = payload.length;
        byte[] head;
        if (len < 126) {
            head = new byte[]{(byte) (0x80 | opcode), (byte) (0x80 | len)};
        } else if (len <= 0xFFFF) {
            head = new byte[]{(byte) (0x80 | opcode), (byte) (0x80 | 126), (byte) (len >> 8), (byte) len};
        } else {
            head = new byte[10];
            head[0] = (byte) (0x80 | opcode);
            head[1] = (byte) (0x80 | 127);
            for (int i = 0; i < 8; i++) head[2 + i] = (byte) ((long) len >> (8 * (7 - i)));
        }
        byte[] frame = new byte[head.length + 4 + len];
        System.arraycopy(head, 0, frame, 0, head.length);
        // A fresh mask is drawn for each frame and applied under the same lock as the write, so
        // each frame leaves whole.
        synchronized (writeLock) {
            byte[] mask = new byte[4];
            random.nextBytes(mask);
            System.arraycopy(mask, 0, frame, head.length, 4);
            int base = head.length + 4;
            // i & 3 cycles through the four mask bytes; payload byte 5, for example, is XORed with
            // mask byte 1.
            for (int i = 0; i < len; i++) frame[base + i] = (byte) (payload[i] ^ mask[i & 3]);
            out.write(frame);
            out.flush();
            long now = System.nanoTime();
            lastWriteNanos = now == 0 ? 1 : now;
        }
    }

    /**
     * Следующее сообщение или null, если за ms его нет; receive(0) не ждёт. Сбой чтения и
     * закрытие сервером бросаются (и повторяются при следующих вызовах).
     */
    public Envelope receive(long ms) throws WebSocketException {
        Reply reply;
        try {
            // A timeout of zero or less polls without waiting; any other value waits up to ms.
            reply = ms <= 0 ? inbox.poll() : inbox.poll(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new WebSocketException("ожидание реле прервано", e);
        }
        if (reply == null) return null;
        if (reply.error != null) {
            // The failure is put back so that every later receive throws it too. It goes to the
            // tail, behind anything already queued.
            inbox.offer(reply);
            throw reply.error;
        }
        return reply.message;
    }

    /** Кадр закрытия 1000 (если сокет ещё жив) и закрытие сокета; без исключений. */
    public void close() {
        // The lock keeps any other frame from being mid-write. The payload 0x03 0xE8 is status
        // 1000 in big-endian order, and opcode 8 marks a close frame. Write failures are ignored
        // because the socket is closed next anyway.
        synchronized (writeLock) {
            if (!closeSent && !socket.isClosed()) {
                closeSent = true;
                try {
                    writeFrame(new byte[]{0x03, (byte) 0xE8}, 8);
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        closed = true;
        closeQuietly(socket);
    }
}
