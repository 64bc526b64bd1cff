/*
 * Drives the app's USB firmware client through the calls the page makes, under Robolectric. The
 * connection shadow routes the client's bulk transfers to an in-memory drive, which keeps its
 * sectors and a log of the command codes it received. Each test calls the client with a request id
 * and reads the answer out of the last JavaScript the WebView was asked to evaluate. The client
 * runs its work on its own executor thread, so every check polls the main looper until the settle
 * for that id appears. One drive per test reaches the shadow through a static field, set in start
 * and cleared in stop.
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
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowUsbManager;

import app.bridge.UsbFirmwareClient;
import standin.UsbDriveStandIn;

/**
 * QuanoLiaFirmware (issue 9) from the started program: SCSI over bulk-only transport to the
 * in-memory drive stand-in, which the connection shadow routes the app's transfers to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbSerialJobsTest.Connection.class, UsbSerialJobsTest.DeviceIds.class})
public class FirmwareJobsTest {

    // Action of the client's permission broadcast; the tests send it themselves to play the
    // system's answer to a permission request.
    static final String PERMISSION = "kz.quanolia.configurator.USB_PERMISSION_FW";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowUsbManager usb;
    UsbFirmwareClient fw;
    UsbDriveStandIn drive;
    UsbDevice device;

    @Before
    public void start() {
        // Sixteen blocks of 512 bytes: the attach check expects exactly these sizes back, and lba
        // 16 is the first block past the end.
        drive = new UsbDriveStandIn(16, 512);
        // Set before the activity is built, so every transfer the app makes from then on reaches
        // this drive.
        UsbSerialJobsTest.Connection.drive = drive;
        device = UsbDriveStandIn.device();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        usb = shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE));
        // The client is taken as the object the WebView exposes to the page, so the tests call
        // exactly what the page would.
        fw = (UsbFirmwareClient) shadowOf(activity.webView).getJavascriptInterface("QuanoLiaFirmware");
    }

    @After
    public void stop() throws Exception {
        // The activity is only torn down if a test has not already destroyed it.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        // The executor may still hold a task; it is stopped and awaited so that no work from this
        // test runs after the shadow's drive is cleared below.
        fw.executor.shutdown();
        fw.executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        UsbSerialJobsTest.Connection.drive = null;
    }

    /**
     * Waits (bounded) for the page's settle(id, …); each round lets stepMs of the app's clock pass,
     * which the attach's polls measure time by.
     */
    JSONObject settled(int id, long stepMs) throws Exception {
        // The reply is the second argument of settle: a JSON string literal.
        String head = "window.__quanolia.settle(" + id + ",";
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // With stepMs 0 this only runs tasks already due; a positive step moves the looper
            // clock, which is what lets a timed attach run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(head)) {
                // The text between the head and the last ");" is the quoted literal; wrapped in
                // brackets it becomes a one-element JSON array, whose string element is the
                // reply's own JSON text, parsed in turn.
                String literal = js.substring(js.indexOf(head) + head.length(), js.lastIndexOf(");"));
                return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
            }
            // Bounded by wall time rather than the looper clock, so a reply that never comes fails
            // with its id instead of hanging.
            assertTrue("no answer to " + id, System.currentTimeMillis() < end);
            // The client's thread is a real thread, so a short sleep gives it time to post its
            // reply.
            Thread.sleep(20);
        }
    }

    static String b64(byte[] data) {
        // NO_WRAP keeps the encoding free of line breaks, as one string passed from the page.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    void attach(int id) throws Exception {
        // The device is registered with its permission already granted, so the attach finds it at
        // once and asks for nothing.
        usb.addOrUpdateUsbDevice(device, true);
        fw.attach(id, 3000);
        JSONObject r = settled(id, 0);
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("StandIn Drive", r.getString("label"));
        // These match the drive built in start: 16 blocks of 512 bytes.
        assertEquals(16, r.getInt("blocks"));
        assertEquals(512, r.getInt("blockSize"));
    }

    @Test
    public void attachOpensTheDriveAndReportsInquiryAndCapacity() throws Exception {
        attach(1);
        // Exactly three command codes in this order; any extra command sent during attach would
        // break this list.
        assertEquals(List.of(0x00, 0x12, 0x25), drive.commands);
    }

    @Test
    public void sectorsWrittenReadBackEqual() throws Exception {
        attach(1);
        byte[] data = new byte[1024];
        // Each byte is i*7+3 cut to 8 bits (byte 0 is 3, byte 1 is 10), so sectors that are
        // swapped or shifted show up as a mismatch.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + 3);
        // 1024 bytes at lba 14 cover sectors 14 and 15, the last two of 16.
        fw.write(2, 14, b64(data));
        assertEquals("{\"ok\":true,\"label\":\"write\"}", settled(2, 0).toString());
        // Sectors 14 and 15 are bytes 7168 up to 8192 of the drive's backing array.
        assertArrayEquals(data, Arrays.copyOfRange(drive.sectors, 14 * 512, 16 * 512));
        fw.read(3, 14, 2);
        JSONObject r = settled(3, 0);
        assertEquals("read", r.getString("label"));
        assertArrayEquals(data, Base64.decode(r.getString("data"), Base64.DEFAULT));
    }

    @Test
    public void badSectorRequestsAreRefused() throws Exception {
        // With no attach yet there is no connection, so the read is answered with the read error.
        fw.read(2, 0, 1);
        assertEquals("сектор не прочитан", settled(2, 0).getString("error"));
        attach(1);
        // An lba past the end: the drive answers CHECK CONDITION, the client asks for the sense.
        fw.read(3, 16, 1);
        assertEquals("сектор не прочитан", settled(3, 0).getString("error"));
        assertEquals(Integer.valueOf(0x03), drive.commands.get(drive.commands.size() - 1));
        fw.read(4, 0, 65);
        assertEquals("сектор не прочитан", settled(4, 0).getString("error"));
        fw.write(5, 0, "@@ not base64 @@");
        assertEquals("сектор не записан", settled(5, 0).getString("error"));
        // 500 bytes is not a whole number of 512-byte sectors.
        fw.write(6, 0, b64(new byte[500]));
        assertEquals("сектор не записан", settled(6, 0).getString("error"));
        // Two sectors starting at lba 15 would run past block 15, the last one.
        fw.write(7, 15, b64(new byte[1024]));
        assertEquals("сектор не записан", settled(7, 0).getString("error"));
        // The client's own checks kept those away from the drive: nothing was written.
        assertFalse(drive.commands.contains(0x2A));
        // The link still works after the refusals.
        fw.read(8, 15, 1);
        assertTrue(settled(8, 0).getBoolean("ok"));
    }

    @Test
    public void attachWithNoDriveGivesUpAfterItsTime() throws Exception {
        // No device is added; with 300 ms per round the 2000 ms wait runs out after seven rounds,
        // since 7 × 300 = 2100.
        fw.attach(1, 2000);
        JSONObject r = settled(1, 300);
        assertEquals("накопитель не появился", r.getString("error"));
        // With nothing attached, present answers not ok with a short error text.
        fw.present(2);
        assertEquals("{\"ok\":false,\"error\":\"нет\"}", settled(2, 0).toString());
    }

    @Test
    public void aDriveThatDoesNotAnswerIsReleased() throws Exception {
        // An ejected drive does not answer, so the attach never gets the drive ready.
        drive.ejected = true;
        usb.addOrUpdateUsbDevice(device, true);
        fw.attach(1, 3000);
        assertEquals("накопитель не отвечает", settled(1, 0).getString("error"));
        assertNull(fw.connection);
        // The first command was sent ten times before the client gave up and let go of the
        // connection.
        assertEquals(10, drive.commands.stream().filter(c -> c == 0x00).count());
    }

    @Test
    public void withoutAGrantTheClientAsksAndTheAnswerDecides() throws Exception {
        // The device is added without a grant, so the attach has to ask for permission.
        usb.addOrUpdateUsbDevice(device, false);
        fw.attach(1, 3000);
        awaitPermissionRequest();
        // The answer arrives while the grant is still missing, so the attach fails with the access
        // error.
        activity.sendBroadcast(new Intent(PERMISSION).setPackage(activity.getPackageName()));
        assertEquals("доступ к накопителю не разрешён", settled(1, 0).getString("error"));
        assertNull(fw.connection);

        fw.attach(2, 3000);
        awaitPermissionRequest();
        // The grant is set before the same broadcast is sent, and this time the attach goes on to
        // open the drive.
        usb.addOrUpdateUsbDevice(device, true);
        activity.sendBroadcast(new Intent(PERMISSION).setPackage(activity.getPackageName()));
        JSONObject r = settled(2, 0);
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertNotNull(fw.connection);
        // Once the request is answered the client drops its receiver field.
        assertNull(fw.permissionReceiver);
    }

    void awaitPermissionRequest() throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        // The attach waits 8 s of its clock for a grant by the system before it asks. The client sets
        // its permissionReceiver field before it registers the receiver on its own thread, and a
        // broadcast reaches only receivers registered when it is sent: wait for the registration.
        while (!shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(PERMISSION))) {
            // Steps of 300 ms carry the app's clock past its wait for a grant.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertTrue("no permission request", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void ejectUnloadsAndReleasesPresentAndDetachAsTheCodeSays() throws Exception {
        attach(1);
        // Present answers ok while a drive is open.
        fw.present(2);
        assertEquals("{\"ok\":true,\"label\":\"накопитель\"}", settled(2, 0).toString());
        fw.eject(3);
        assertEquals("{\"ok\":true,\"label\":\"eject\"}", settled(3, 0).toString());
        // Eject left the drive in its ejected state, and the client released the connection.
        assertTrue(drive.ejected);
        assertNull(fw.connection);
        // Ejecting with nothing open still answers ok.
        fw.eject(4);
        assertEquals("{\"ok\":true,\"label\":\"eject\"}", settled(4, 0).toString());

        // Cleared so the drive answers again for the next attach.
        drive.ejected = false;
        attach(5);
        // The last script is kept, so the check below can show that the detach posted nothing.
        String before = shadowOf(activity.webView).getLastEvaluatedJavascript();
        fw.detach();
        // The client's single thread has run the detach once a task queued after it has run.
        fw.executor.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        // Any reply posted from the client's thread would have reached the WebView once the main
        // looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fw.connection);
        assertEquals("detach sends no reply", before, shadowOf(activity.webView).getLastEvaluatedJavascript());
        // After a detach a read fails just as it does before any attach.
        fw.read(6, 0, 1);
        assertEquals("сектор не прочитан", settled(6, 0).getString("error"));
    }
}
