/*
 * Tests the USB serial interface of a started MainActivity, with Robolectric's USB shadows acting
 * as the host. Two shadows are installed through @Config. Connection records each control transfer
 * in a static list and can send bulk transfers to a UsbDriveStandIn, and DeviceIds derives the
 * device id from its path. Devices are built as CDC-ACM descriptors and added to ShadowUsbManager
 * with or without permission. Tests call the bridge as the page does and read each outcome from
 * the last JavaScript the WebView evaluated, idling the main looper first so that posted calls
 * have run. The static state in Connection is reset before each test.
 */
package kz.quanolia.configurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import app.bridge.UsbSerialBridge;
import relay.FrameProcessor;
import standin.UsbDriveStandIn;

/**
 * QuanoLiaUsb (issue 7) from the started program: the page's calls on the bridge, Robolectric's USB
 * shadows as the host, a CDC-ACM device with the adapter's ids 0483:572B as the adapter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbSerialJobsTest.Connection.class, UsbSerialJobsTest.DeviceIds.class})
public class UsbSerialJobsTest {

    /**
     * Robolectric's connection shadow, plus: control transfers are recorded, and with a drive set
     * the bulk transfers go to it by endpoint direction (the stock shadow ignores direction).
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        /**
         * Static, because the shadow instance belongs to a connection that the bridge opens, not
         * the test. It is guarded by its own lock because transfers may come from threads other
         * than the test's.
         */
        static final List<String> controls = new ArrayList<>();
        /**
         * Volatile, so the thread reading the port sees a value that the test thread set.
         */
        static volatile UsbDriveStandIn drive;

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] data, int length, int timeout) {
            synchronized (controls) {
                // Each entry is recorded as "type/request/value/index/base64 of the data", with
                // nothing after the last slash when there is no data.
                controls.add(type + "/" + request + "/" + value + "/" + index + "/"
                        + (data == null ? "" : Base64.encodeToString(data, 0, length, Base64.NO_WRAP)));
            }
            // With no drive set, the transfer reports its full length as sent.
            return drive != null ? drive.controlTransfer(type, request, value, index) : length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buffer, int offset, int length, int timeout) {
            // Read once into a local, so a drive cleared by another thread cannot become null
            // between the check and the call.
            UsbDriveStandIn d = drive;
            return d != null ? d.bulkTransfer(ep, buffer, offset, length) : super.bulkTransfer(ep, buffer, offset, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buffer, int length, int timeout) {
            // The overload without an offset goes through offset 0, so both overloads share the
            // drive routing above.
            return bulkTransfer(ep, buffer, 0, length, timeout);
        }
    }

    /** The platform's device id from the name "/dev/bus/usb/BBB/DDD": bus * 1000 + device (libusbhost). */
    @Implements(UsbDevice.class)
    public static class DeviceIds {
        @Implementation
        protected static int native_get_device_id(String name) {
            // For example, "/dev/bus/usb/001/005" splits to "", dev, bus, usb, 001, 005, so the
            // parts 4 and 5 give 1 * 1000 + 5 = 1005.
            String[] p = name.split("/");
            return Integer.parseInt(p[4]) * 1000 + Integer.parseInt(p[5]);
        }
    }

    static final String CLOSED_DETACH = "__quanolia.closed(\"usb\",\"кабель отключён\")";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowUsbManager usb;

    @Before
    public void start() {
        Connection.controls.clear();
        // Cleared because it is static and would otherwise carry over from an earlier test.
        Connection.drive = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        usb = shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE));
    }

    @After
    public void stop() {
        // Some tests destroy the activity themselves, so this guard keeps it from being destroyed
        // twice; idling then runs the calls posted by the close.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A CDC-ACM device: communication interface 2/2/1 and data interface 0x0A with bulk IN and OUT. */
    static UsbDevice cdcDevice(int vid, int pid, String product, int packet, int num) {
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        // Endpoint 0x83 has the direction bit 0x80 set, so it is an IN interrupt endpoint.
        comm.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // The bulk IN endpoint 0x81 uses the packet size passed in, and the bulk OUT endpoint 0x02
        // is fixed at 64.
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, packet, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cdc", 0x80, 50);
        config.setInterfaces(new Parcelable[]{comm, data});
        // The device number is padded to three digits in the path, so DeviceIds gives it the id
        // 1000 + num.
        return new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", num), vid, pid, 2, 0, 0, "Maker", product, "1.00",
                new UsbConfiguration[]{config}, "SN" + num, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "SN"; }
                });
    }

    static UsbDevice adapter() {
        // Device number 5, so its id is 1005, the id that the list test expects.
        return cdcDevice(0x0483, 0x572B, "U1", 4, 5);
    }

    UsbSerialBridge bridge() {
        return (UsbSerialBridge) shadowOf(activity.webView).getJavascriptInterface("QuanoLiaUsb");
    }

    // Idles first, so JavaScript posted to the main looper has been evaluated before the last call
    // is read.
    String js() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** The result the page's settle(id, json) received last, or null when the last call was another. */
    JSONObject settled(int id) throws Exception {
        String js = js();
        String head = "window.__quanolia.settle(" + id + ",";
        if (js == null || !js.contains(head)) return null;
        // The payload is a quoted JSON string. Wrapping it as a one-element JSON array lets
        // getString(0) undo the escapes before the JSON inside is parsed.
        String literal = js.substring(js.indexOf(head) + head.length(), js.lastIndexOf(");"));
        return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
    }

    // The deadline is 10 s. This does not idle the looper itself; a condition that calls js()
    // idles it on each pass.
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    ShadowUsbDeviceConnection connection(UsbSerialBridge bridge) {
        // The port holds its connection in a field named connection, reached by reflection so the
        // test can use the shadow's incoming and outgoing data streams.
        return shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(bridge.port, "connection"));
    }

    /** Opens the adapter with permission granted; the page sees {ok:true,label}. */
    UsbSerialBridge openAdapter(UsbDevice dev) throws Exception {
        usb.addOrUpdateUsbDevice(dev, true);
        UsbSerialBridge bridge = bridge();
        // The id is passed as a string, the form the page uses.
        bridge.open(1, String.valueOf(dev.getDeviceId()));
        JSONObject r = settled(1);
        assertTrue(r.toString(), r.getBoolean("ok"));
        return bridge;
    }

    @Test
    public void listOffersTheDevicesADriverTakes() throws Exception {
        usb.addOrUpdateUsbDevice(adapter(), false);
        usb.addOrUpdateUsbDevice(cdcDevice(0x1234, 0x0001, "Other CDC", 64, 6), false);
        usb.addOrUpdateUsbDevice(cdcDevice(0x1234, 0x0002, null, 64, 7), false);
        // The drive is added without permission, like the others, so the list does not depend on
        // permission.
        usb.addOrUpdateUsbDevice(UsbDriveStandIn.device(), false);
        JSONArray list = new JSONArray(bridge().list());
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            found.add(list.getJSONObject(i).getString("id") + "=" + list.getJSONObject(i).getString("label"));
        }
        // Sorted, so the assertion does not depend on the order the manager reports devices in.
        found.sort(null);
        // The mass-storage drive has no serial driver; a CDC device without a name shows its ids.
        assertEquals("[1005=Адаптер U1, 1006=Other CDC, 1007=USB 1234:0002]", found.toString());
    }

    @Test
    public void openSetsUp115200_8N1WithDtrAndAnUnknownIdIsRefused() throws Exception {
        UsbDevice dev = adapter();
        UsbSerialBridge bridge = openAdapter(dev);
        assertEquals("Адаптер U1", settled(1).getString("label"));
        assertTrue(bridge.isOpen());
        // SET_LINE_CODING 0x21/0x20: 115200 LE, 1 stop bit, no parity, 8 bits; SET_CONTROL_LINE_STATE DTR.
        byte[] coding = {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8};
        // 33, 32 and 34 are 0x21, 0x20 and 0x22 in decimal. The second transfer's value 1 sets
        // DTR, and it sends no data, so nothing follows its last slash.
        assertEquals(List.of("33/32/0/0/" + Base64.encodeToString(coding, Base64.NO_WRAP), "33/34/1/0/"),
                Connection.controls);

        // No device has id 4242, so the open settles as not ok.
        bridge.open(2, "4242");
        JSONObject r = settled(2);
        assertFalse(r.getBoolean("ok"));
        assertEquals("выбранный адаптер не найден — подключите его заново", r.getString("error"));
    }

    @Test
    public void openWithNoIdTakesTheOnlyDeviceAndRefusesWhenThereAreTwo() throws Exception {
        usb.addOrUpdateUsbDevice(adapter(), true);
        // An empty id works when exactly one device is attached.
        bridge().open(3, "");
        assertTrue(settled(3).getBoolean("ok"));
        usb.addOrUpdateUsbDevice(cdcDevice(0x1234, 0x0001, "Other CDC", 64, 6), true);
        // A null id is treated like an empty one; with two devices attached, the open is refused
        // with the not-found error.
        bridge().open(4, null);
        assertEquals("адаптер не найден — проверьте кабель и переходник OTG", settled(4).getString("error"));
    }

    @Test
    public void writeSendsTheDecodedBytesAndRefusesBadInput() throws Exception {
        UsbSerialBridge bridge = bridge();
        // Before any port is open, write returns false.
        assertFalse("no port open", bridge.write("AQID"));
        openAdapter(adapter());
        // 0xA5 is above 127, so the test also checks that signed bytes come through unchanged.
        assertTrue(bridge.write(Base64.encodeToString(new byte[]{1, 2, 3, (byte) 0xA5}, Base64.NO_WRAP)));
        byte[] out = new byte[4];
        InputStream sent = connection(bridge).getOutgoingDataStream();
        assertEquals(4, sent.read(out));
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 0xA5}, out);
        assertEquals(4, bridge.txBytes);
        // Invalid base64 is refused, and the sent byte count stays at 4.
        assertFalse("bad base64", bridge.write("@@not base64@@"));
        assertEquals(4, bridge.txBytes);
    }

    @Test
    public void bytesFromTheDeviceReachThePageAndTheSessionParser() throws Exception {
        UsbSerialBridge bridge = openAdapter(adapter());
        FrameProcessor parser = new FrameProcessor(null);
        parser.start(null);
        // With session set, the bytes the reader receives also go to this parser.
        bridge.session = parser;
        // This feeds the read pipe of the shadow connection, which is what the bridge's reader is
        // blocked on.
        connection(bridge).writeIncomingData(new byte[]{0x11, 0x22, 0x33, 0x44});
        // The reader counts the bytes before it posts them to the page: wait for the page's call.
        await(() -> "if(window.__quanolia)window.__quanolia.data(\"usb\",\"ESIzRA==\");".equals(js()));
        assertEquals(4, bridge.rxBytes);
        // Four bytes with no record start are junk to the device-stream parser.
        assertEquals(4, parser.junk);
    }

    @Test
    public void aFailedReadClosesTheLinkAndTellsThePage() throws Exception {
        UsbSerialBridge bridge = openAdapter(adapter());
        ShadowUsbDeviceConnection conn = connection(bridge);
        // The device's side goes away: the thread feeding the read pipe ends, and the next read fails.
        Thread device = new Thread(() -> conn.writeIncomingData(new byte[]{1, 2, 3, 4}));
        device.start();
        device.join(5000);
        // The reader closes the port before it posts closed(...) to the page: wait for the page's call.
        await(() -> String.valueOf(js()).startsWith("if(window.__quanolia)window.__quanolia.closed(\"usb\",\"связь с адаптером прервалась"));
        assertFalse(bridge.isOpen());
        // rxBytes stays 0, so the failed read counted nothing before the port was closed.
        assertEquals(0, bridge.rxBytes);
        assertFalse(bridge.write("AQID"));
    }

    @Test
    public void detachOfTheOpenDeviceClosesItAndOthersAreIgnored() throws Exception {
        UsbDevice dev = adapter();
        UsbSerialBridge bridge = openAdapter(dev);
        UsbDevice other = cdcDevice(0x1234, 0x0001, "Other CDC", 64, 6);
        String before = js();
        // The device being detached is not the open one, so the port stays open.
        detach(other);
        assertTrue(bridge.isOpen());
        // No device in the broadcast while ours is still attached: not ours.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertTrue(bridge.isOpen());
        // An unchanged last call shows that the page was not told anything.
        assertEquals(before, js());
        // Removed from the manager first, so the detach below finds that our device is really
        // gone.
        usb.removeUsbDevice(dev);
        detach(dev);
        assertFalse(bridge.isOpen());
        // The page receives the closed call wrapped in a check that window.__quanolia exists.
        assertEquals("if(window.__quanolia)window." + CLOSED_DETACH + ";", js());
    }

    void detach(UsbDevice dev) {
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        // Idled so the broadcast receiver has run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closeReleasesThePortAndALaterDetachSaysNothing() throws Exception {
        UsbDevice dev = adapter();
        UsbSerialBridge bridge = openAdapter(dev);
        bridge.close();
        assertFalse(bridge.isOpen());
        // close also drops the I/O manager, so nothing is left reading the released port.
        assertNull(bridge.ioManager);
        assertFalse(bridge.write("AQID"));
        String before = js();
        detach(dev);
        // After close, a detach of the same device posts nothing to the page.
        assertEquals(before, js());
        // Opening again works on the released device.
        bridge.open(5, String.valueOf(dev.getDeviceId()));
        assertTrue(settled(5).getBoolean("ok"));
        // Closing the activity closes the link.
        controller.pause().stop().destroy();
        assertFalse(bridge.isOpen());
    }

    @Test
    public void withoutPermissionThePollerAsksAndTheAnswerDecides() throws Exception {
        UsbDevice dev = adapter();
        usb.addOrUpdateUsbDevice(dev, false);
        UsbSerialBridge bridge = bridge();
        String id = String.valueOf(dev.getDeviceId());
        // Open 6 is left waiting for permission; open 7 arrives while it is still waiting and is
        // refused at once.
        bridge.open(6, id);
        bridge.open(7, id);
        assertEquals("ждём разрешения доступа к адаптеру", settled(7).getString("error"));
        // Nine seconds of looper time let the poller give up and ask for permission, which
        // registers the receiver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNotNull("permission asked", bridge.permissionReceiver);
        // Permission is still not granted when the answer arrives, so the waiting open 6 settles
        // as refused.
        activity.sendBroadcast(new Intent("kz.quanolia.configurator.USB_PERMISSION").setPackage(activity.getPackageName()));
        JSONObject refused = settled(6);
        assertFalse(refused.getBoolean("ok"));
        assertTrue(refused.getString("error").startsWith("доступ к адаптеру не разрешён"));
        assertFalse(bridge.isOpen());

        // Asked again and allowed: the answer connects.
        bridge.open(8, id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // Permission is granted before the answer is broadcast, so this time the answer connects.
        usb.addOrUpdateUsbDevice(dev, true);
        activity.sendBroadcast(new Intent("kz.quanolia.configurator.USB_PERMISSION").setPackage(activity.getPackageName()));
        assertTrue(settled(8).getBoolean("ok"));
        assertTrue(bridge.isOpen());
    }

    @Test
    public void aGrantDuringThePollConnectsWithoutAsking() throws Exception {
        UsbDevice dev = adapter();
        usb.addOrUpdateUsbDevice(dev, false);
        UsbSerialBridge bridge = bridge();
        bridge.open(9, String.valueOf(dev.getDeviceId()));
        // After two seconds of polling, permission is granted, and within the next 400 ms of
        // looper time the poller opens the port on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        usb.addOrUpdateUsbDevice(dev, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(settled(9).getBoolean("ok"));
        // The poller connected on its own, so no permission request was made, and no receiver or
        // pending flag is left behind.
        assertNull(bridge.permissionReceiver);
        assertFalse(bridge.permissionPending);
    }
}
