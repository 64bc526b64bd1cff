/*
 * Drives the Bluetooth and TCP links the WebView page uses, under Robolectric. Bluetooth runs
 * against a shadow adapter, shadow devices and an RFCOMM socket; TCP runs against a loopback
 * ServerSocket opened by the test. Each test calls the link methods as the page would. It reads
 * the page's callbacks from the JavaScript the activity evaluates, through awaitCall, which pumps
 * the main looper. Callbacks are matched by name and by the job id passed to open. Every server
 * socket and accepted peer goes into toClose, so stop releases it after the links.
 */
package kz.quanolia.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import app.bridge.BtLink;
import app.bridge.NetworkLink;

/**
 * Issue 8: the Bluetooth (QuanoLiaBt) and TCP (QuanoLiaNet) links as the page drives them. Bluetooth's
 * host is Robolectric's adapter, device and RFCOMM socket shadows; TCP's peer is a ServerSocket on
 * 127.0.0.1 opened here. The page's replies are read from the WebView's evaluated javascript.
 */
@RunWith(RobolectricTestRunner.class)
public class BtNetJobsTest {

    /**
     * Address of the bonded device most tests open; open also accepts it in lower case.
     */
    static final String MAC = "00:1D:A5:68:98:8A";
    /**
     * Guard that every page callback starts with; awaitCall strips it before matching the call
     * name.
     */
    static final String PREFIX = "if(window.__quanolia)window.__quanolia.";

    MainActivity activity;
    BtLink bt;
    NetworkLink net;
    /**
     * Page calls seen but not yet claimed, in arrival order, so a call captured while waiting for
     * another is not lost.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Last value read from getLastEvaluatedJavascript, kept so that a task which evaluates nothing
     * does not record the previous call twice.
     */
    String lastJs;
    final List<AutoCloseable> toClose = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two link objects are the JavaScript interfaces the activity registers on its
        // WebView, fetched through the shadow.
        bt = (BtLink) shadowOf(activity.webView).getJavascriptInterface("QuanoLiaBt");
        net = (NetworkLink) shadowOf(activity.webView).getJavascriptInterface("QuanoLiaNet");
    }

    @After
    public void stop() throws Exception {
        bt.close();
        net.close();
        for (AutoCloseable c : toClose) c.close();
    }

    // ---- the page's side: calls that land on the WebView -------------------------------------

    /** Runs the main looper until the page gets a call to name; returns its arguments. */
    JSONArray awaitCall(String name) throws Exception {
        ShadowWebView web = shadowOf(activity.webView);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Calls already captured are checked first, so one that arrived while waiting for
            // another is returned at once.
            for (int i = 0; i < calls.size(); i++) {
                String c = calls.get(i);
                if (c.startsWith(name + "(")) {
                    calls.remove(i);
                    // A call such as data("bt","QVRa"); becomes the array ["bt","QVRa"]:
                    // name.length() + 1 skips the name and the opening bracket, and length - 2
                    // drops the closing ");".
                    return new JSONArray("[" + c.substring(name.length() + 1, c.length() - 2) + "]");
                }
            }
            if (System.currentTimeMillis() > end) fail("the page got no " + name + "; it got " + calls);
            // An idle main looper means no callback has been posted yet; sleeping 5 ms lets the
            // link threads post one instead of spinning.
            if (main.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // Tasks run one at a time with the last evaluation checked after each, so each task's
            // callback is caught before the next task can replace it.
            main.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js != lastJs && js.startsWith(PREFIX)) calls.add(js.substring(PREFIX.length()));
            lastJs = js;
        }
    }

    JSONObject awaitSettle(int id) throws Exception {
        JSONArray args = awaitCall("settle");
        // settle carries the job id and the result as a JSON string, which is parsed a second time
        // here.
        assertEquals(id, args.getInt(0));
        return new JSONObject(args.getString(1));
    }

    void assertError(JSONObject result, String error) throws Exception {
        assertFalse(result.toString(), result.getBoolean("ok"));
        // A prefix match is used because some errors end with the underlying exception text, as in
        // the connect failure tests.
        assertTrue(result.toString(), result.getString("error").startsWith(error));
    }

    static String b64(String s) {
        // Payloads cross the page boundary as standard Base64, so both written and expected bytes
        // go through this.
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.US_ASCII));
    }

    static String readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        // The loop is needed because one read can return fewer bytes than asked; an early end
        // fails with the count that arrived.
        for (int off = 0; off < n; ) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("ended after " + off);
            off += r;
        }
        return new String(b, StandardCharsets.US_ASCII);
    }

    /** Blocks up to 10 s for the link to drop its socket (the reader's teardown). */
    static void awaitDown(Object link) throws Exception {
        // 1000 polls of 10 ms give the 10 s limit; the link's public socket field turning null
        // marks the end of its teardown.
        for (int i = 0; i < 1000; i++) {
            Object socket = link instanceof BtLink ? ((BtLink) link).socket : ((NetworkLink) link).socket;
            if (socket == null) return;
            Thread.sleep(10);
        }
        fail("link still up");
    }

    // ---- Bluetooth host -----------------------------------------------------------------------

    BluetoothAdapter adapter() {
        return activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    void grantBt() {
        // Grants the runtime permission that bt.list and bt.open check.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    static BluetoothDevice device(String mac, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(d).setName(name);
        // The bonded state is what lets the device appear in the adapter's bonded set and so in
        // list.
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        return d;
    }

    void btOn(BluetoothDevice... bonded) {
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter()).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
    }

    /** The RFCOMM socket the shadows hand out for every device (one per test). */
    static ShadowBluetoothSocket rfcomm(BluetoothDevice d) throws Exception {
        // Called before open, so the test holds the same shadow socket that the link will connect
        // to and read from.
        return shadowOf(d.createRfcommSocketToServiceRecord(BtLink.SPP_UUID));
    }

    /** Opens the link to MAC with the permission already granted. */
    ShadowBluetoothSocket openBt() throws Exception {
        // Permission, bonded device and socket are all in place before open, so no permission
        // request is made and settle 3 arrives directly.
        grantBt();
        BluetoothDevice d = device(MAC, "OBDII");
        btOn(d);
        ShadowBluetoothSocket socket = rfcomm(d);
        bt.open(3, MAC);
        JSONObject result = awaitSettle(3);
        assertTrue(result.toString(), result.getBoolean("ok"));
        return socket;
    }

    // ---- Bluetooth jobs -----------------------------------------------------------------------

    @Test
    public void btListGivesBondedDevicesAndNothingWhenOffOrNotPermitted() throws Exception {
        btOn(device(MAC, "OBDII"), device("AA:BB:CC:DD:EE:01", null));
        // Without the permission the list is empty, although two devices are bonded.
        assertEquals("[]", bt.list());
        grantBt();
        JSONArray list = new JSONArray(bt.list());
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = list.getJSONObject(i);
            // The device with no name is labelled by its address.
            assertEquals(MAC.equals(item.getString("id")) ? "OBDII" : "AA:BB:CC:DD:EE:01", item.getString("label"));
        }
        shadowOf(adapter()).setEnabled(false);
        assertEquals("[]", bt.list());
    }

    @Test
    public void btOpenAsksForThePermissionThenWritesReceivesAndCloses() throws Exception {
        BluetoothDevice d = device(MAC, "OBDII");
        btOn(d);
        // The lower-case address still selects the bonded device, as the settle with its label
        // shows.
        bt.open(1, MAC.toLowerCase());
        // Nothing is dialled before the system answers the request.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantBt();
        ShadowBluetoothSocket socket = rfcomm(d);
        // 7001 is the request code used for the permission request; the granted result resumes the
        // pending open with id 1.
        activity.onRequestPermissionsResult(7001, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_GRANTED});
        JSONObject result = awaitSettle(1);
        assertTrue(result.getBoolean("ok"));
        assertEquals("OBDII", result.getString("label"));

        assertTrue(bt.write(b64("ATZ\r")));
        // What write accepts is decoded from Base64 and appears unchanged on the RFCOMM output.
        assertEquals("ATZ\r", readN(socket.getOutputStreamSink(), 4));
        // Bytes fed into the socket's input reach the page as a data call with the link name and
        // the bytes in Base64.
        socket.getInputStreamFeeder().write("ELM327 v1.5\r>".getBytes(StandardCharsets.US_ASCII));
        JSONArray data = awaitCall("data");
        assertEquals("bt", data.getString(0));
        assertEquals(b64("ELM327 v1.5\r>"), data.getString(1));

        bt.close();
        // After close, write returns false rather than throwing.
        assertFalse(bt.write(b64("ATI\r")));
        // The reader torn down by close() still reports the link as broken (meant, per the code).
        JSONArray closed = awaitCall("closed");
        assertEquals("bt", closed.getString(0));
        assertTrue(closed.getString(1), closed.getString(1).startsWith("связь с адаптером прервалась"));
    }

    @Test
    public void btDeviceThatHangsUpClosesTheLink() throws Exception {
        ShadowBluetoothSocket socket = openBt();
        // Closing the feeder ends the link's input stream, which the reader reports as the adapter
        // hanging up.
        socket.getInputStreamFeeder().close();
        JSONArray closed = awaitCall("closed");
        assertEquals("[\"bt\",\"адаптер закрыл связь\"]", closed.toString());
        // The callback can come before teardown finishes, so the test waits for the socket field
        // to clear before checking write.
        awaitDown(bt);
        assertFalse(bt.write(b64("ATZ\r")));
    }

    @Test
    public void btReopenMovesTheLinkToTheNewSocket() throws Exception {
        openBt();
        ShadowBluetoothDevice.reset(); // the shadows then hand out a fresh socket
        ShadowBluetoothSocket second = openBt();
        // Opening again while linked drops the first link, which reports closed; writes then go to
        // the second socket.
        assertEquals("bt", awaitCall("closed").getString(0));
        assertTrue(bt.write(b64("ATRV\r")));
        assertEquals("ATRV\r", readN(second.getOutputStreamSink(), 5));
    }

    @Test
    public void btOpenRefusesUnknownMacAndNoLink() throws Exception {
        assertFalse("write with no link", bt.write(b64("ATZ\r")));
        grantBt();
        btOn(device(MAC, "OBDII"), device("AA:BB:CC:DD:EE:01", "Other"));
        bt.open(4, "11:22:33:44:55:66");
        // A well-formed address that is not among the bonded devices is refused.
        assertError(awaitSettle(4), "выбранный адаптер не спарен с телефоном");
        // No MAC picks the only bonded device; with two there is none to pick.
        bt.open(5, "");
        assertError(awaitSettle(5), "адаптер не найден");
        assertFalse(bt.write(b64("ATZ\r")));
    }

    @Test
    public void btOpenReportsOffDeniedAndConnectFailure() throws Exception {
        BluetoothDevice d = device(MAC, "OBDII");
        btOn(d);
        bt.open(6, MAC);
        activity.onRequestPermissionsResult(7001, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_DENIED});
        // The denied answer settles job 6 with an error.
        assertError(awaitSettle(6), "без доступа к Bluetooth");

        grantBt();
        shadowOf(adapter()).setEnabled(false);
        bt.open(7, MAC);
        // With the permission granted but the adapter off, open fails before any connection
        // attempt.
        assertError(awaitSettle(7), "Bluetooth выключен");

        shadowOf(adapter()).setEnabled(true);
        // The shadow's connect throws its exception once the socket is closed.
        ShadowBluetoothSocket socket = rfcomm(d);
        socket.setConnectException(new IOException("read failed, socket might closed"));
        d.createRfcommSocketToServiceRecord(BtLink.SPP_UUID).close();
        // A null address with a single bonded device picks that device, so the failure comes from
        // connect, and its message follows the fixed prefix.
        bt.open(8, null);
        assertError(awaitSettle(8), "не удалось соединиться с адаптером: read failed");
        assertFalse(bt.write(b64("ATZ\r")));
    }

    // ---- TCP jobs -----------------------------------------------------------------------------

    ServerSocket peer() throws IOException {
        // Port 0 takes a free port on loopback; the accept timeout keeps a link that never dials
        // from holding the test for more than 10 s.
        ServerSocket server = new ServerSocket(0, 4, java.net.InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10_000);
        toClose.add(server);
        return server;
    }

    Socket openNet(int id, ServerSocket server) throws Exception {
        String address = "127.0.0.1:" + server.getLocalPort();
        net.open(id, address);
        // open returns before the connection is accepted, so this accept pairs with the link's own
        // connect; settle then reports the address as the label.
        Socket s = server.accept();
        s.setSoTimeout(10_000);
        toClose.add(s);
        JSONObject result = awaitSettle(id);
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertEquals(address, result.getString("label"));
        return s;
    }

    @Test
    public void netListOpenWriteReceiveAndClose() throws Exception {
        JSONArray list = new JSONArray(net.list());
        // list returns one fixed entry, whether or not a link is open.
        assertEquals("[{\"id\":\"192.168.0.10:35000\",\"label\":\"ELM327 Wi-Fi\"}]", list.toString());

        Socket peer = openNet(1, peer());
        assertTrue(net.write(b64("ATZ\r")));
        assertEquals("ATZ\r", readN(peer.getInputStream(), 4));
        OutputStream toApp = peer.getOutputStream();
        toApp.write("ELM327 v2.1\r>".getBytes(StandardCharsets.US_ASCII));
        JSONArray data = awaitCall("data");
        assertEquals("net", data.getString(0));
        assertEquals(b64("ELM327 v2.1\r>"), data.getString(1));

        net.close();
        assertFalse(net.write(b64("ATI\r")));
        // close shuts the link's socket, so the peer reads end of stream.
        assertEquals("the peer sees the end", -1, peer.getInputStream().read());
        JSONArray closed = awaitCall("closed");
        assertEquals("net", closed.getString(0));
        assertTrue(closed.getString(1), closed.getString(1).startsWith("связь с адаптером прервалась"));
    }

    @Test
    public void netPeerThatHangsUpClosesTheLink() throws Exception {
        // Closing the accepted socket right away plays the adapter hanging up.
        openNet(2, peer()).close();
        JSONArray closed = awaitCall("closed");
        assertEquals("[\"net\",\"адаптер закрыл связь\"]", closed.toString());
        awaitDown(net);
        assertFalse(net.write(b64("ATZ\r")));
    }

    @Test
    public void netReopenMovesTheLinkToTheNewPeer() throws Exception {
        Socket first = openNet(3, peer());
        Socket second = openNet(4, peer());
        // Opening a second peer closes the first connection, which the first peer sees as end of
        // stream and the page as a closed call.
        assertEquals(-1, first.getInputStream().read());
        assertEquals("net", awaitCall("closed").getString(0));
        assertTrue(net.write(b64("ATRV\r")));
        assertEquals("ATRV\r", readN(second.getInputStream(), 5));
    }

    @Test
    public void netOpenRefusesMalformedAddressesAndADeadPort() throws Exception {
        assertFalse("write with no link", net.write(b64("ATZ\r")));
        // Refused forms are no port, a non-numeric port, no host, port 0, and a port above 65535.
        String[] bad = {"127.0.0.1", "127.0.0.1:obd", ":35000", "127.0.0.1:0", "127.0.0.1:65536"};
        for (int i = 0; i < bad.length; i++) {
            net.open(10 + i, bad[i]);
            assertError(awaitSettle(10 + i), "адрес адаптера задан неверно");
        }
        ServerSocket gone = peer();
        int port = gone.getLocalPort();
        // Closing the server before open leaves a port nothing listens on, so the connect itself
        // fails.
        gone.close();
        net.open(20, "127.0.0.1:" + port);
        assertError(awaitSettle(20), "не удалось соединиться с адаптером: ");
        assertFalse(net.write(b64("ATZ\r")));
    }
}
