/*
 * Drives remote sessions through QuanoLiaBridge as the page does. An AdapterStandIn is joined to
 * the shadow USB connection by a daemon pump thread, and a RelayStandIn serves as the relay at the
 * address in the quanolia.relay_url property. drainJs collects the bridge's answers,
 * __quanolia.settle(id, "...") calls, from the WebView, and systemStartsServices does the system's
 * part by turning queued service starts into RemoteLinkService or RecordService controllers. Each
 * test starts a session, checks what reaches the relay (the Hello record first, then the device's
 * bytes, and JSON events), and reads how the session ended from the "итог" block of status.
 * tearDown stops any session and destroys the services and activity before ending the pump and
 * closing the relay.
 */
package kz.quanolia.configurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import app.bridge.UsbSerialBridge;
import app.codec.RecordJsBridge;
import app.export.RemoteBridge;
import kz.quanolia.configurator.record.RecordService;
import kz.quanolia.configurator.remote.RemoteLinkService;
import standin.AdapterStandIn;
import standin.RelayStandIn;

/** Issue 12: the remote session as the page drives it, with the adapter and relay stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {

    /**
     * The page and notification show this invite code's first eight characters upper-cased,
     * ABCDEF12.
     */
    static final String CODE = "abcdef123456";

    RelayStandIn relay;
    AdapterStandIn adapter = new AdapterStandIn();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RemoteBridge bridge;
    android.webkit.WebView webView;
    UsbDevice device;
    ServiceController<RemoteLinkService> service;
    ServiceController<RecordService> recordService;
    /**
     * Every byte the device has sent to the host, kept so it can be compared with what the relay
     * received.
     */
    final ByteArrayOutputStream fromDevice = new ByteArrayOutputStream();
    final List<String> js = new ArrayList<>();
    /**
     * The last script taken, compared by identity so each script is taken once however many tasks
     * run after it.
     */
    String lastJs;
    /**
     * volatile because the pump thread reads it while tearDown clears it.
     */
    volatile boolean pumping = true;
    /** Set under fromDevice's lock: from then on nothing the device says reaches the host. */
    boolean deviceSilent;
    Thread pump;

    @Before
    public void setUp() throws Exception {
        relay = new RelayStandIn();
        // Points the relay client at the local relay; tearDown clears it.
        System.setProperty("quanolia.relay_url", relay.url());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Granted: Robolectric never answers the request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        webView = activity.webView;
        bridge = (RemoteBridge) shadowOf(webView).getJavascriptInterface("QuanoLiaBridge");
    }

    @After
    public void tearDown() throws Exception {
        // Ends any session still running and waits for the answer before the services are
        // destroyed.
        bridge.stop(999);
        awaitJs("settle(999,", 8000);
        if (service != null) service.destroy();
        if (recordService != null) recordService.destroy();
        controller.pause().stop().destroy();
        // The pump stops only after the activity is down and the last page calls are drained; join
        // waits at most 2 s.
        pumping = false;
        drainJs();
        if (pump != null) pump.join(2000);
        relay.close();
        System.clearProperty("quanolia.relay_url");
    }

    /** The page opens the adapter (0483:572B, CDC-ACM) through QuanoLiaUsb; the stand-in answers. */
    void openAdapter() throws Exception {
        device = UsbSerialJobsTest.cdcDevice(0x0483, 0x572B, "U1", 1, 2);
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        UsbSerialBridge usb = (UsbSerialBridge) shadowOf(webView).getJavascriptInterface("QuanoLiaUsb");
        // Opens by device id as a string; the check reads "ok":true in the settle text while it is
        // still escaped.
        usb.open(1, String.valueOf(device.getDeviceId()));
        assertTrue(awaitJs("settle(1,", 3000).contains("\\\"ok\\\":true"));
        Field f = usb.port.getClass().getDeclaredField("connection");
        f.setAccessible(true);
        ShadowUsbDeviceConnection conn = shadowOf((UsbDeviceConnection) f.get(usb.port));
        InputStream hostBytes = conn.getOutgoingDataStream();
        // The sink takes the device's bytes, copies them into fromDevice and hands them to the
        // host under one lock, so a record and the silence flag are never split; once deviceSilent
        // is set, nothing gets through.
        adapter.sink = bytes -> {
            synchronized (fromDevice) {
                if (deviceSilent) return;
                fromDevice.write(bytes, 0, bytes.length);
                conn.writeIncomingData(bytes);
            }
        };
        // One long-lived thread pumps both ways (Java's pipes fail once their last writer ends).
        pump = new Thread(() -> {
            byte[] buf = new byte[512];
            while (pumping) {
                try {
                    // available() is polled instead of blocking on read, so the loop notices when
                    // pumping goes false; at most 512 bytes move per step, and copyOf keeps only
                    // the bytes actually read.
                    int n = hostBytes.available();
                    if (n > 0) adapter.fromHost(Arrays.copyOf(buf, hostBytes.read(buf, 0, Math.min(n, 512))));
                    else Thread.sleep(2);
                } catch (Exception e) {
                    // Any failure ends the pump without a trace.
                    return;
                }
            }
        });
        // As a daemon thread, it cannot keep the JVM alive if a test leaves it running.
        pump.setDaemon(true);
        pump.start();
    }

    /** Runs the main looper's tasks one by one, keeping every call the page receives. */
    void drainJs() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Only the last evaluated script can be seen, so it is read after each task.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            if (last != null && last != lastJs) {
                lastJs = last;
                js.add(last);
            }
        }
    }

    String awaitJs(String part, long ms) throws InterruptedException {
        await("the page's " + part, () -> js.stream().anyMatch(s -> s.contains(part)), ms);
        // Returns the earliest matching call, so a later call with the same text is not seen here.
        return js.stream().filter(s -> s.contains(part)).findFirst().get();
    }

    void await(String what, BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        drainJs();
        // The timeout is checked before each 10 ms sleep, and drainJs runs again after it, so the
        // page's calls keep arriving while the condition is polled.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            Thread.sleep(10);
            drainJs();
        }
    }

    /** The JSON the page receives through __quanolia.settle(id, "..."). */
    JSONObject settled(int id, long ms) throws Exception {
        String call = awaitJs("settle(" + id + ",", ms);
        // The text between the first comma and the last ')' is the quoted literal:
        // settle(7,"{\"ok\":true}") gives "{\"ok\":true}", which JSONTokener unquotes and
        // JSONObject parses.
        String quoted = call.substring(call.indexOf(',') + 1, call.lastIndexOf(')'));
        return new JSONObject((String) new org.json.JSONTokener(quoted).nextValue());
    }

    /** What the system does after startForegroundService (Robolectric does not create the service). */
    void systemStartsServices() {
        Intent started;
        // Takes every queued start: a RecordService intent goes to the record controller and
        // anything else to RemoteLinkService; a first start creates the service with start id 1,
        // and later ones reach it with start id 2.
        while ((started = shadowOf(activity).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(RecordService.class.getName())) {
                if (recordService != null) recordService.withIntent(started).startCommand(0, 2);
                else recordService = Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
                continue;
            }
            if (service != null) service.withIntent(started).startCommand(0, 2);
            else service = Robolectric.buildService(RemoteLinkService.class, started).create().startCommand(0, 1);
        }
    }

    JSONObject status() {
        try {
            return new JSONObject(bridge.status());
        } catch (org.json.JSONException e) {
            // The JSONException becomes an AssertionError, so status() can be used inside await
            // conditions.
            throw new AssertionError(e);
        }
    }

    JSONObject startSession(int id) throws Exception {
        // The adapter and pump are set up once per test; later sessions reuse them.
        if (pump == null) openAdapter();
        // A service that stopped itself after the last session is gone before the next start.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // received() grows across sessions, so the wait below counts 45 new bytes, the Hello
        // record's length, as the first test asserts.
        int before = relay.received().length;
        bridge.start(id, CODE);
        JSONObject answer = settled(id, 8000);
        assertTrue(answer.getBoolean("ok"));
        systemStartsServices();
        // The session is live once the device's Hello record reached the relay.
        assertTrue(relay.awaitBytes(before + 45, 5000));
        return answer;
    }

    JSONObject awaitEnd() throws Exception {
        // A session has ended once status no longer says "идёт"; "итог" then holds how it ended.
        await("the session ends", () -> !status().optBoolean("идёт"), 10000);
        return status().getJSONObject("итог");
    }

    @Test
    public void startStreamsTheDeviceToTheRelayHelloFirstAndStopEndsIt() throws Exception {
        JSONObject answer = startSession(5);
        // "прибор" in the answer gives the adapter's serial, firmware, title, bootloader version
        // and both bitrates.
        assertEquals("{\"sn\":\"0123456789AB\",\"fw_ver\":\"1.4.2\",\"title\":\"U1\",\"bl_ver\":\"0.9\","
                + "\"bitrate\":[500000,500000]}", answer.getJSONObject("прибор").toString());
        await("the relay's hello", () -> !relay.hellos().isEmpty(), 5000);
        // The relay's first hello is the JSON one carrying the invite code as installation_id.
        assertEquals("{\"v\":1,\"product\":\"u1\",\"sn\":\"0123456789AB\",\"installation_id\":\"" + CODE
                + "\",\"platform\":\"android\",\"fw_ver\":\"1.4.2\",\"app_ver\":\"1.15.0\"}", relay.hellos().get(0));

        for (int i = 0; i < 20; i++) adapter.can(1, 0, 1000L * i, 0x100 + i, new byte[]{(byte) i, 2, 3});
        adapter.status(0, 0, 5000);
        byte[] sent;
        synchronized (fromDevice) {
            sent = fromDevice.toByteArray();
        }
        // The relay must receive exactly the device's bytes, in order, from the Hello through the
        // twenty CAN records and the status.
        assertTrue(relay.awaitBytes(sent.length, 5000));
        byte[] got = relay.received();
        assertArrayEquals(sent, Arrays.copyOf(got, sent.length));
        // The first 45 bytes are the Hello service record, type 3.
        assertArrayEquals(AdapterStandIn.serviceRecord(3, adapter.helloPayload()),
                Arrays.copyOf(got, 45));

        JSONObject running = status();
        assertTrue(running.getBoolean("идёт"));
        assertEquals("ABCDEF12", running.getString("код"));
        assertTrue(running.has("секунд"));

        // Three records lost on the way: the relay gets a loss report, the page sees the count.
        adapter.skip(3);
        adapter.can(1, 0, 100000L, 0x200, new byte[]{1});
        adapter.can(1, 0, 100001L, 0x200, new byte[]{1});
        // The loss event reports 3 records, and the first relay text carries one gap and three
        // lost records.
        assertTrue(relay.awaitText("{\"ev\":\"loss\",\"records\":3,", 3000));
        assertTrue(relay.texts().get(0).contains("\"seq_gaps\":1,\"seq_lost\":3,"));
        assertEquals(3, status().getJSONObject("числа").getLong("потеряно_записей"));
        bridge.start(6, CODE);
        JSONObject again = settled(6, 3000);
        systemStartsServices();
        // A second start while a session runs answers "already"; any start it queued is delivered
        // first.
        assertEquals("already", again.getString("error"));

        bridge.stop(7);
        JSONObject stopped = settled(7, 8000);
        assertTrue(stopped.getBoolean("ok") && stopped.getBoolean("было"));
        // A user stop sends the relay an end event with reason by_user and sends the device one
        // Stop.
        assertTrue(relay.awaitText("\"ev\":\"end\",\"reason\":\"by_user\"", 3000));
        await("Stop to the device", () -> adapter.stops == 1, 3000);
        JSONObject outcome = awaitEnd();
        // The outcome is reason "done" with "конец" by_user; "секунд" disappears and the service
        // has stopped itself.
        assertEquals("done", outcome.getString("reason"));
        assertEquals("by_user", outcome.getString("конец"));
        assertFalse(status().has("секунд"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        drainJs();
        // The USB port stays open: no closed(...) call reached the page.
        for (String s : js) assertFalse(s, s.contains("closed("));
    }

    @Test
    public void startWithoutAnOpenAdapterAnswersNoStream() throws Exception {
        bridge.start(3, CODE);
        JSONObject answer = settled(3, 3000);
        assertFalse(answer.getBoolean("ok"));
        // No service was started, and the relay never saw a connection.
        assertEquals(null, shadowOf(activity).getNextStartedService());
        assertEquals("no_stream", answer.getString("error"));
        assertEquals(0, relay.connections());
    }

    @Test
    public void relayStopCommandAndCloseFrameEndTheSessionWithoutRetry() throws Exception {
        startSession(5);
        relay.sendStop("too_many");
        JSONObject outcome = awaitEnd();
        // A relay stop with "too_many" ends the session with that reason.
        assertEquals("too_many", outcome.getString("reason"));
        await("Stop to the device", () -> adapter.stops == 1, 3000);

        startSession(6);
        relay.sendStop("maintenance");
        outcome = awaitEnd();
        // "maintenance" is not passed through as the reason: the reason is "stopped" and "detail"
        // carries it.
        assertEquals("stopped", outcome.getString("reason"));
        assertEquals("maintenance", outcome.getString("detail"));

        startSession(7);
        // The device's last word is one CAN record, then it falls silent; once that record reached
        // the relay the link has no chunk left, so the close frame is met by the poll, not by a
        // failed send.
        byte[] last;
        synchronized (fromDevice) {
            assertTrue(adapter.can(1, 0, 424242L, 0x7E7, new byte[]{4, 2}));
            deviceSilent = true;
            // The last 20 bytes of fromDevice are the record just sent, nothing having followed
            // it.
            last = Arrays.copyOfRange(fromDevice.toByteArray(), fromDevice.size() - 20, fromDevice.size());
        }
        await("the device's last record at the relay", () -> {
            byte[] got = relay.received();
            return got.length >= 20 && Arrays.equals(Arrays.copyOfRange(got, got.length - 20, got.length), last);
        }, 5000);
        relay.sendClose("bye");
        outcome = awaitEnd();
        assertEquals("stopped", outcome.getString("reason"));
        assertEquals("bye", outcome.getString("detail"));
        // Three sessions, three connections: neither the stop command nor the close frame caused a
        // reconnect.
        assertEquals(3, relay.connections());
        // stops counts across the whole test: one Stop per session.
        await("Stop to the device", () -> adapter.stops == 3, 3000);
    }

    @Test
    public void refusalAtHelloEndsTheSessionWithTheServersCode() throws Exception {
        relay.refuseNext("no_invite");
        openAdapter();
        bridge.start(5, CODE);
        // The refusal comes after the start has answered, so start still reports ok.
        assertTrue(settled(5, 8000).getBoolean("ok"));
        systemStartsServices();
        JSONObject outcome = awaitEnd();
        assertEquals("no_invite", outcome.getString("reason"));
        // "словами" holds the refusal worded for the page.
        assertEquals("нет открытого окна — позвоните нам", outcome.getString("словами"));
        // A single connection: a refusal at the hello is not retried.
        assertEquals(1, relay.connections());
        await("Stop to the device", () -> adapter.stops == 1, 3000);
    }

    @Test
    public void droppedConnectionIsRetriedAndTheHelloGoesFirstAgain() throws Exception {
        startSession(5);
        relay.dropConnection();
        // After the drop the client connects a second time.
        assertTrue(relay.awaitConnections(2, 5000));
        byte[] hello = AdapterStandIn.serviceRecord(3, adapter.helloPayload());
        await("the Hello after the reconnect", () -> {
            int n = 0;
            // Counts binary frames that begin with the Hello; two such frames mean it went first
            // again on the new connection.
            for (byte[] f : relay.binaryFrames()) if (Arrays.equals(Arrays.copyOf(f, 45), hello)) n++;
            return n >= 2;
        }, 5000);
        int before = relay.received().length;
        adapter.can(2, 1, 77, 0x7FF, new byte[]{9, 9});
        // Data flows after the reconnect: a 20-byte CAN record arrives and the session is still
        // running.
        assertTrue(relay.awaitBytes(before + 20, 5000));
        assertTrue(status().getBoolean("идёт"));
    }

    @Test
    public void notificationShowsCodeAndDeviceAndItsStopEndsTheSession() throws Exception {
        openAdapter();
        bridge.start(5, CODE);
        // The service comes up while the stream opens; the session start relabels it.
        systemStartsServices();
        assertTrue(settled(5, 8000).getBoolean("ok"));
        assertTrue(relay.awaitBytes(45, 5000));
        drainJs();
        RemoteLinkService s = service.get();
        // Notification 42 on channel quanolia.remote shows the code and the device title, with a
        // Stop action first, while a wake lock is held.
        assertEquals(42, shadowOf(s).getLastForegroundNotificationId());
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(42);
        assertEquals("quanolia.remote", n.getChannelId());
        assertEquals("Код: ABCDEF12 · U1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Остановить", n.actions[0].title.toString());
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // The action's intent, delivered to the service, ends the session with app_closed, both to
        // the relay and as "конец".
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(relay.awaitText("\"reason\":\"app_closed\"", 5000));
        assertEquals("app_closed", awaitEnd().getString("конец"));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void pulledCableEndsTheSessionAsCable() throws Exception {
        startSession(5);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        // The detach closes the USB port (the page gets closed("usb")), tells the relay reason
        // cable and ends with "done" and "конец" cable.
        awaitJs("closed(\"usb\"", 3000);
        assertTrue(relay.awaitText("\"reason\":\"cable\"", 5000));
        JSONObject outcome = awaitEnd();
        assertEquals("done", outcome.getString("reason"));
        assertEquals("cable", outcome.getString("конец"));
    }

    @Test
    public void stopLeavesTheDeviceStreamingWhileARecordingSharesIt() throws Exception {
        openAdapter();
        // Plenty of space, 2^19 free blocks of 2^20, for both external storage and the app's
        // Downloads folder, so the record can start.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 1 << 20, 1 << 19, 1 << 19);
        RecordJsBridge record = (RecordJsBridge) shadowOf(webView).getJavascriptInterface("QuanoLiaRecord");
        record.start(20, "");
        assertTrue(settled(20, 8000).getBoolean("ok"));
        // The record's RecordService is started before the session begins.
        systemStartsServices();
        startSession(5);
        bridge.stop(7);
        assertTrue(settled(7, 8000).getBoolean("было"));
        assertTrue(relay.awaitText("\"reason\":\"by_user\"", 3000));
        awaitEnd();
        // While a record still reads the device, the remote stop sends it no Stop and the record
        // keeps running.
        assertEquals(0, adapter.stops);
        assertTrue(new JSONObject(record.status()).getBoolean("идёт"));
        record.stop(21);
        settled(21, 8000);
        // Stop reaches the device only when the record, its last user, stops.
        await("Stop to the device", () -> adapter.stops == 1, 3000);
    }
}
