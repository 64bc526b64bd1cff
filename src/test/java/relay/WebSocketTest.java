/*
 * Each test drives WebSocketConnection over a loopback socket pair whose server end it reads and
 * writes as raw bytes, or drives RelayClient against a fake listener or RelayStandIn.
 * readClientFrame parses one client frame and leaves its header bits in the shared head array,
 * which the assertions then inspect. Tests that change the relay URL system property or
 * RelayClient.BACKOFF_MS rely on tearDown to clear the property and copy the saved values back.
 * Every socket and listener a test opens goes into the open list so that tearDown closes it, even
 * after a failure.
 */
package relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.Envelope;
import standin.RelayStandIn;

/**
 * The rules the remote session rests on: RFC 6455 framing and the upgrade check of
 * WebSocketConnection, and RelayClient's retries, backlog drop and loss reports.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

    /**
     * Copied when the class loads, before any test fills the shared static array, so tearDown can
     * restore it in place for the next test.
     */
    static final long[] BACKOFF = RelayClient.BACKOFF_MS.clone();
    final List<AutoCloseable> open = new ArrayList<>();
    Socket server;
    DataInputStream fromClient;
    OutputStream toClient;

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable c : open) c.close();
        System.clearProperty("quanolia.relay_url");
        System.arraycopy(BACKOFF, 0, RelayClient.BACKOFF_MS, 0, BACKOFF.length);
    }

    /** A socket pair: the client end in WebSocketConnection, the server end raw. */
    WebSocketConnection connect(byte[] extra) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 1 is enough because only one
        // client connects.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        open.add(listener);
        Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
        server = listener.accept();
        open.add(client);
        open.add(server);
        fromClient = new DataInputStream(server.getInputStream());
        toClient = server.getOutputStream();
        // extra is handed to the connection as bytes already received ahead of the socket stream,
        // and bytesReadPastTheUpgradeAnswerComeFirst checks that they are read first.
        return new WebSocketConnection(client, client.getInputStream(), client.getOutputStream(), extra);
    }

    /**
     * Uses only the 7-bit length form, so payloads must stay under 126 bytes; for example,
     * frame(0x81, 0, text("early")) gives 0x81, 0x05 and then the five bytes.
     */
    static byte[] frame(int first, int second, byte[] payload) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(first);
        f.write(second | payload.length);
        f.writeBytes(payload);
        return f.toByteArray();
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The payload of the next client frame; head = {b0, length field, mask bit}. */
    int[] head = new int[3];

    /**
     * Reads the two header bytes, then a 16-bit or 64-bit extended length when the 7-bit field is
     * 126 or 127, then the four mask bytes only when the mask bit is set, and unmasks by XOR with
     * mask[i & 3].
     */
    byte[] readClientFrame() throws IOException {
        head[0] = fromClient.readUnsignedByte();
        int b1 = fromClient.readUnsignedByte();
        head[1] = b1 & 0x7F;
        head[2] = b1 >> 7;
        long len = head[1] == 126 ? fromClient.readUnsignedShort() : head[1] == 127 ? fromClient.readLong() : head[1];
        byte[] mask = new byte[4];
        if (head[2] == 1) fromClient.readFully(mask);
        byte[] p = new byte[(int) len];
        fromClient.readFully(p);
        for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
        return p;
    }

    @Test
    public void clientFramesAreMaskedWithTheShortestLengthForm() throws Exception {
        WebSocketConnection ws = connect(new byte[0]);
        // Each pair is payload size and expected 7-bit length field: up to 125 fits directly, 126
        // through 65535 use 126 plus a 16-bit length, and 65536 needs 127 plus a 64-bit length.
        int[][] cases = {{0, 0}, {125, 125}, {126, 126}, {65535, 126}, {65536, 127}};
        for (int[] c : cases) {
            byte[] payload = new byte[c[0]];
            Arrays.fill(payload, (byte) 0x5A);
            ws.send(payload, 2);
            byte[] got = readClientFrame();
            // 0x82 is FIN with opcode 2, the opcode passed to send.
            assertEquals(0x82, head[0]);
            assertEquals("length field for " + c[0], c[1], head[1]);
            assertEquals(1, head[2]);
            assertArrayEquals(payload, got);
        }
        assertTrue(ws.lastWriteNanos != 0);
        ws.close();
        // The close payload 0x03, 0xE8 is status code 1000.
        assertArrayEquals(new byte[]{0x03, (byte) 0xE8}, readClientFrame());
        assertEquals(0x88, head[0]);
        assertEquals(1, head[2]);
    }

    @Test
    public void fragmentsAreJoinedAroundAPingThatGetsItsPong() throws Exception {
        WebSocketConnection ws = connect(new byte[0]);
        long t = System.nanoTime();
        // With nothing waiting, receive(0) must return null at once instead of blocking; 200 ms is
        // the allowance.
        assertNull(ws.receive(0));
        assertTrue("receive(0) waited", System.nanoTime() - t < 200_000_000L);
        // A text fragment without FIN (0x01), then a ping with FIN (0x89), a continuation (0x00),
        // and a final continuation with FIN (0x80); receive must return only the joined message.
        toClient.write(frame(0x01, 0, text("hel")));
        toClient.write(frame(0x89, 0, text("hi")));
        toClient.write(frame(0x00, 0, text("lo, ")));
        toClient.write(frame(0x80, 0, text("relay")));
        toClient.flush();
        assertEquals("hello, relay", new String((byte[]) ws.receive(3000).payload, StandardCharsets.UTF_8));
        // The pong (0x8A) echoes the ping payload and is masked like every client frame.
        assertArrayEquals(text("hi"), readClientFrame());
        assertEquals(0x8A, head[0]);
        assertEquals(1, head[2]);
    }

    @Test
    public void bytesReadPastTheUpgradeAnswerComeFirst() throws Exception {
        byte[] first = frame(0x81, 0, text("early"));
        byte[] second = frame(0x82, 0, new byte[]{1, 2, 3});
        // extra holds the whole first frame plus the first byte of the second, so the connection
        // must finish the second frame's header from the socket bytes written next.
        byte[] extra = Arrays.copyOf(first, first.length + 1);
        extra[first.length] = second[0];
        WebSocketConnection ws = connect(extra);
        toClient.write(second, 1, second.length - 1);
        toClient.flush();
        assertArrayEquals(text("early"), (byte[]) ws.receive(3000).payload);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) ws.receive(3000).payload);
    }

    @Test
    public void serverCloseFrameEndsReceivingWithItsCodeAndReason() throws Exception {
        WebSocketConnection ws = connect(new byte[0]);
        // 0x03, 0xE9 is close code 1001, followed by the UTF-8 reason.
        toClient.write(frame(0x88, 0, new byte[]{0x03, (byte) 0xE9, 'b', 'y', 'e'}));
        toClient.flush();
        // The second pass checks that a receive after the close throws the same code and reason
        // again.
        for (int i = 0; i < 2; i++) {
            try {
                ws.receive(3000);
                fail("no close reported");
            } catch (ConnectionClosedException e) {
                assertEquals(1001, e.code);
                assertEquals("bye", e.reason);
            }
        }
        assertTrue(ws.closed);
    }

    @Test
    public void maskedOrOversizedServerFramesBreakTheConnection() throws Exception {
        // The first frame has the mask bit set on a server frame. The second declares 0x100001
        // (1,048,577) bytes in the 64-bit length form and sends no payload.
        byte[][] bad = {{(byte) 0x81, (byte) 0x81, 0, 0, 0, 0, 'x'},
                {(byte) 0x82, 127, 0, 0, 0, 0, 0, 0x10, 0, 1}};
        for (byte[] b : bad) {
            WebSocketConnection ws = connect(new byte[0]);
            toClient.write(b);
            toClient.flush();
            try {
                ws.receive(3000);
                fail("bad frame accepted");
            } catch (WebSocketException expected) {
                assertTrue(ws.closed);
            }
        }
    }

    @Test
    public void upgradeAnswerNeedsStatus101AndTheRightAccept() throws Exception {
        // The example of RFC 6455 section 1.3.
        String key = "dGhlIHNhbXBsZSBub25jZQ==";
        String ok = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=";
        WebSocketConnection.verifyHandshake(ok, key);
        // Each variant breaks one condition: a wrong last character of the accept value, status
        // 200 instead of 101, or no Upgrade header.
        String[] bad = {ok.replace("xOo=", "xOp="), ok.replace("101", "200"), ok.replace("Upgrade: websocket\r\n", "")};
        for (String headers : bad) {
            try {
                WebSocketConnection.verifyHandshake(headers, key);
                fail("accepted: " + headers);
            } catch (WebSocketException expected) {
            }
        }
    }

    RemoteLink link() {
        return new RemoteLink(null, new FrameProcessor(null), new BufferCache(0), null);
    }

    @Test
    public void aLinkFailureIsRetriedFiveTimesWithTheUpgradeRequestEachTime() throws Exception {
        ServerSocket listener = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        open.add(listener);
        List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Answers every upgrade with status 101 but with an accept value far shorter than a real
        // one, so each attempt fails the handshake check after its request is recorded.
        Thread fake = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = listener.accept()) {
                        InputStream in = s.getInputStream();
                        ByteArrayOutputStream req = new ByteArrayOutputStream();
                        while (!req.toString("ISO-8859-1").endsWith("\r\n\r\n")) req.write(in.read());
                        requests.add(req.toString("ISO-8859-1"));
                        s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                                + "Connection: Upgrade\r\nSec-WebSocket-Accept: AAAA\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            } catch (IOException closed) {
            }
        });
        // As a daemon, the accept loop does not keep the JVM alive; it ends when tearDown closes
        // the listener and accept throws.
        fake.setDaemon(true);
        fake.start();
        System.setProperty("quanolia.relay_url", "ws://127.0.0.1:" + listener.getLocalPort() + "/api/v1/bridge/agent");
        // A 10 ms wait before each retry keeps the test fast.
        Arrays.fill(RelayClient.BACKOFF_MS, 10);
        NamedValue out = new RelayClient("{}", new Envelope(link())).runWithRetries();
        assertEquals("link", out.reason);
        assertTrue(out.detail, out.detail.contains("Sec-WebSocket-Accept"));
        // Six requests: the first attempt and five retries.
        assertEquals(6, requests.size());
        String r = requests.get(0);
        assertTrue(r, r.startsWith("GET /api/v1/bridge/agent HTTP/1.1\r\n"));
        assertTrue(r, r.contains("Host: 127.0.0.1:" + listener.getLocalPort() + "\r\n"));
        assertTrue(r, r.contains("Sec-WebSocket-Version: 13\r\n"));
        // 22 base64 characters plus "==" encode a 16-byte key.
        assertTrue(r, r.matches("(?s).*Sec-WebSocket-Key: [A-Za-z0-9+/]{22}==\r\n.*"));
    }

    @Test
    public void backlogOver8MiBDropsTheOldestAndTheNextSessionReportsTheLossFirst() throws Exception {
        RelayStandIn relay = new RelayStandIn();
        open.add(relay);
        // Binding and closing at once leaves a port that refuses connections, so the first attempt
        // fails.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        System.setProperty("quanolia.relay_url", "ws://127.0.0.1:" + gone.getLocalPort() + "/x");
        RemoteLink link = link();
        link.stopping = true;
        int mib = 1 << 20;
        // Nine 1 MiB chunks tagged 1 to 9 in their first byte make 9 MiB, one more than the 8 MiB
        // the backlog keeps.
        for (int i = 1; i <= 9; i++) {
            byte[] chunk = new byte[mib];
            chunk[0] = (byte) i;
            link.resendQueue.addLast(chunk);
        }
        link.sourceDebtBytes = 9L * mib;
        RelayClient client = new RelayClient("{\"v\":1}", new Envelope(link));
        RelayClient.BACKOFF_MS[0] = 700;
        NamedValue[] out = new NamedValue[1];
        Thread worker = new Thread(() -> out[0] = client.runWithRetries());
        worker.start();
        long end = System.currentTimeMillis() + 5000;
        while (link.droppedDebtBytes == 0 && System.currentTimeMillis() < end) Thread.sleep(2);
        System.setProperty("quanolia.relay_url", relay.url());
        worker.join(20000);
        assertFalse(worker.isAlive());
        assertEquals("done", out[0].reason);
        assertEquals(8L * mib, out[0].sentBytes);
        assertTrue(relay.awaitText("\"ev\":\"end\"", 5000));
        List<byte[]> frames = relay.binaryFrames();
        assertEquals(8, frames.size());
        // Tags 2 to 9 arrive in order, so chunk 1, the oldest, was the one dropped.
        for (int i = 0; i < 8; i++) assertEquals(i + 2, frames.get(i)[0]);
        List<String> texts = relay.texts();
        // The loss report is the first text and counts 1048576 bytes, the one dropped chunk.
        assertTrue(texts.toString(), texts.get(0).startsWith("{\"ev\":\"loss\",\"records\":0,\"bytes\":1048576,"));
        assertTrue(texts.get(0).contains("\"debt_bytes\":1048576"));
        assertEquals("{\"ev\":\"end\",\"reason\":\"done\"}", texts.get(texts.size() - 1));
    }

    @Test
    public void lossIsReportedWhenACounterReachesAHigherLog2BucketOrWhenForced() {
        RelayClient client = new RelayClient("{}", new Envelope(link()));
        RemoteLink link = (RemoteLink) client.owner.payload;
        // 1500 lies in log2 bucket 10 (1024 to 2047), so it is reported; 2000 stays in that bucket
        // and gives nothing; 2100 reaches bucket 11 and is reported; 2200 stays in bucket 11.
        link.droppedDebtBytes = 1500;
        assertEquals(1, client.takeDropReports(false).size());
        link.droppedDebtBytes = 2000;
        assertEquals(0, client.takeDropReports(false).size());
        link.droppedDebtBytes = 2100;
        assertEquals(2100, client.takeDropReports(false).get(0).bytes);
        link.droppedDebtBytes = 2200;
        assertEquals(0, client.takeDropReports(false).size());
        // Forcing reports 2200 even though the bucket did not rise; the next forced call finds
        // nothing new.
        List<DropReport> forced = client.takeDropReports(true);
        assertEquals(1, forced.size());
        assertEquals(2200, forced.get(0).debtBytes);
        assertEquals(0, client.takeDropReports(true).size());
    }
}
