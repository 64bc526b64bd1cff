/*
 * Exercises CAN recording end to end under Robolectric. An AdapterStandIn is wired to the shadow
 * USB connection behind the QuanoLiaUsb bridge, and the page-facing QuanoLiaRecord bridge is
 * called with request ids. Its answers come back as __quanolia.settle(id, "...") calls captured
 * from the WebView. The helpers run the main looper until a given settle arrives or a condition
 * holds, both bounded at 20 seconds, and then read the results on disk: pieces under
 * Download/QuanoLia in MediaStoreStandIn's root and the index JSON under the app's files
 * directory. Lower-level tests drive FrameProcessor and CanRecorder directly, with CanRecorder's
 * size limits shrunk by reflection, and static state such as the service gate,
 * RecordSession.current and RecordSender.sending is reset or waited out around each test.
 */
package kz.quanolia.configurator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.AdapterStandIn.*;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import app.bridge.UsbSerialBridge;
import app.codec.*;
import kz.quanolia.configurator.record.RecordService;
import relay.*;
import standin.*;

/** CAN recording (issue 10): the adapter stand-in behind Robolectric's USB connection, opened through QuanoLiaUsb. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    /**
     * Serial expected in record folder names, in the "прибор" field of list results and as the key
     * the upload server files records under.
     */
    static final String SN = "0123456789AB";
    /**
     * Matches a settle call at the end of an evaluated script: group 1 is the request id and group
     * 2 the payload as a quoted JavaScript string literal, taken greedily up to the quote before
     * ");".
     */
    static final Pattern SETTLE = Pattern.compile("__quanolia\\.settle\\((\\d+),(\".*\")\\);$");

    MainActivity activity;
    RecordJsBridge record;
    AdapterStandIn dev;
    UsbDevice device;
    /**
     * Settle calls captured but not yet consumed; settle(...) removes the one it returns, so each
     * call answers one wait only.
     */
    final List<String> js = new ArrayList<>();

    @Before
    public void startProgram() {
        // The gate is static: no start of an earlier test stays pending.
        RecordService.serviceGate.running = 0;
        RecordService.serviceGate.pending.clear();
        // Registers MediaStoreStandIn for the "media" authority, so what the recorder writes
        // through MediaStore ends up as files under MediaStoreStandIn.root(), where folder(...)
        // looks.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Every test begins with space above the floor; tests that need low space lower it
        // themselves.
        free(50000);
        // Granted before the activity is built, so notifications can be posted from the start; the
        // tests assert them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is the object the activity registered on its WebView under that name, so calls here
        // take the same path as calls from the page.
        record = (RecordJsBridge) shadowOf(activity.webView).getJavascriptInterface("QuanoLiaRecord");
    }

    /** Free 4 KiB blocks where pieces go: 50000 are over the 64 MiB floor, 1000 under. */
    static void free(int blocks) {
        // Total 100000 blocks, with the given count both free and available; with 4 KiB blocks,
        // 50000 is about 195 MiB and 1000 about 3.9 MiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
    }

    @After
    public void stopLeftovers() throws Exception {
        // The sender is waited out first, so no upload pass still reads the record that is about
        // to be finished.
        sendIdle();
        RecordSession s = RecordSession.current;
        // A session left running is ended the way a stop ends it, and the static current is
        // cleared, so no session carries into the next test.
        if (s != null && !s.finished) s.finish("stopped");
        RecordSession.current = null;
    }

    /** Plugs in the adapter as a CDC-ACM device (1-byte IN packets) and opens it as the page does. */
    void openAdapter() throws Exception {
        // Builds a CDC-ACM device with this vendor and product id; the true passed to
        // addOrUpdateUsbDevice grants permission, so open needs no prompt.
        device = UsbSerialJobsTest.cdcDevice(0x0483, 0x572B, "U1", 1, 2);
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        UsbSerialBridge bridge = (UsbSerialBridge) shadowOf(activity.webView).getJavascriptInterface("QuanoLiaUsb");
        // Id 900 cannot collide with the small ids the tests give the record bridge.
        bridge.open(900, "");
        assertTrue(settle(900).getBoolean("ok"));
        // The port keeps its UsbDeviceConnection in a private field named connection; reflection
        // reaches it to get the shadow that carries the byte streams.
        Field f = bridge.port.getClass().getDeclaredField("connection");
        f.setAccessible(true);
        ShadowUsbDeviceConnection conn = shadowOf((UsbDeviceConnection) f.get(bridge.port));
        dev = new AdapterStandIn();
        // The adapter reads what the host writes from the outgoing stream and answers through
        // writeIncomingData, which the port then reads as IN data.
        dev.start(conn.getOutgoingDataStream(), conn::writeIncomingData);
    }

    /** Runs the main looper until the page gets settle(id, ...); bounded. */
    JSONObject settle(int id) throws Exception {
        return settle(activity, js, id);
    }

    /**
     * Runs one main-looper task at a time, sleeping 5 ms whenever the looper is idle so that
     * background threads can post. It gives up after 20 seconds, listing the calls it has seen.
     */
    static JSONObject settle(MainActivity activity, List<String> js, int id) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (String s : js) {
                Matcher m = SETTLE.matcher(s);
                if (m.find() && Integer.parseInt(m.group(1)) == id) {
                    // Removing and returning at once keeps the loop from going on over the changed
                    // list.
                    js.remove(s);
                    // Group 2 is a JavaScript string literal: JSONTokener.nextValue unquotes it
                    // into JSON text, which is then parsed, so settle(3,"{\"ok\":true}") yields
                    // {"ok":true}.
                    return new JSONObject((String) new JSONTokener(m.group(2)).nextValue());
                }
            }
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
                // Only the last evaluated script can be seen, so it is read after every single
                // task; the identity check skips a script already taken when a task evaluated
                // nothing new.
                String last = shadowOf(activity.webView).getLastEvaluatedJavascript();
                if (last != null && last.contains("settle(")
                        && (js.isEmpty() || js.get(js.size() - 1) != last)) js.add(last);
            }
        }
        throw new AssertionError("no settle(" + id + ") in " + js);
    }

    String why(int id) throws Exception {
        // A refusal carries its reason under "причина"; getString throws when it is absent, which
        // fails the test.
        return settle(id).getString("причина");
    }

    static void sendIdle() throws Exception {
        // Used before and after tests and passes, so that no upload thread still touches the
        // shared files or server when a check or the next test runs.
        waitFor(() -> !RecordSender.sending.get());
    }

    /**
     * Checks the condition first, then idles the main looper and sleeps 10 ms between checks, so
     * both posted main-thread work and background threads make progress; fails with "timed out"
     * after 20 seconds.
     */
    static void waitFor(java.util.function.BooleanSupplier what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!what.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static JSONObject status(RecordJsBridge r) throws Exception {
        return new JSONObject(r.status());
    }

    /** Opens the adapter, starts a record and streams n CAN records into it. */
    String recordSome(int n) throws Exception {
        openAdapter();
        record.start(1, "inst-1");
        assertTrue(settle(1).getBoolean("ok"));
        // Records alternate between channels 1 and 2, all with direction 0, timestamps 1000 apart
        // and ids from 0x100 up; the third data byte is the index. Record 0 is exactly
        // canRecord(0, 1, 0, 0, 0x100, {1, 2, 0}), which the first test searches for.
        for (int i = 0; i < n; i++) dev.can(1 + i % 2, 0, 1000L * i, 0x100 + i, new byte[]{1, 2, (byte) i});
        // Bytes reach the recorder off the test thread, so this waits on the "записей" count in
        // status instead of sleeping.
        waitFor(() -> numbers().optLong("записей") >= n);
        return RecordSession.current.name;
    }

    JSONObject numbers() {
        try {
            // Any failure yields an empty object, so a waitFor using optLong reads 0 until status
            // carries the "числа" block.
            return status(record).getJSONObject("числа");
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Runs the started service as the system would. */
    RecordService runService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The queued start must carry the recorder's RECORD_START action.
        assertEquals("kz.quanolia.configurator.RECORD_START", started.getAction());
        // The service is created and given start id 1, as for a first start.
        return Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1).get();
    }

    static int indexOf(byte[] in, byte[] what) {
        // ISO-8859-1 maps each byte to exactly one char, so a string search finds a byte sequence;
        // -1 means it is absent.
        return new String(in, StandardCharsets.ISO_8859_1).indexOf(new String(what, StandardCharsets.ISO_8859_1));
    }

    static File folder(String name) {
        return new File(MediaStoreStandIn.root(), "Download/QuanoLia/" + name);
    }

    static JSONObject index(String name) throws Exception {
        // The per-record index file, records/<name>.json in the app's files directory.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "records/" + name + ".json");
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void startRecordsStatusCountsAndStopClosesTheRecord() throws Exception {
        String name = recordSome(12);
        RecordService service = runService();
        // Foreground notification id 43 belongs to the running record; id 44 is checked after the
        // stop.
        assertEquals(43, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("quanolia.record", n.getChannelId());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("quanolia.record"));
        // A wake lock tagged quanolia:record must be held while the record runs.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("quanolia:record", shadowOf(lock).getTag());
        // The install id given to start is kept in the quanolia.record preferences.
        assertEquals("inst-1", activity.getSharedPreferences("quanolia.record", 0).getString("install", ""));

        // Three sequence numbers skipped: three records lost.
        dev.skip(3);
        dev.can(1, 0, 90000, 0x200, new byte[]{9});
        dev.can(1, 0, 91000, 0x201, new byte[]{9});
        waitFor(() -> numbers().optLong("потеряно_записей") >= 3);
        JSONObject st = status(record);
        assertEquals(3, st.getJSONObject("числа").getLong("потеряно_записей"));
        assertTrue(st.getBoolean("идёт"));
        assertEquals("Загрузки/QuanoLia/" + name, st.getString("папка"));
        assertTrue(st.has("секунд"));
        // All 12 records fit in one piece, so "кусков" is 1.
        assertEquals(1, st.getJSONObject("числа").getLong("кусков"));

        record.start(3, "inst-1");
        // A second start while one is running is refused with "already".
        assertEquals("already", why(3));
        // Hands the next queued start intent to the running service with start id 2, as the system
        // would for a repeated start.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        record.erase(5, name);
        // A record that is still being written cannot be erased: "writing".
        assertEquals("writing", why(5));

        record.stop(2);
        // "было" true means the stop ended a running record; the second stop below gets false.
        assertTrue(settle(2).getBoolean("было"));
        File dir = folder(name);
        byte[] piece = Files.readAllBytes(new File(dir, "000.rec.bin").toPath());
        // The piece must begin with the Hello: a service record of type 3 built from the adapter's
        // hello payload.
        byte[] hello = serviceRecord(3, dev.helloPayload());
        assertArrayEquals(hello, Arrays.copyOf(piece, hello.length));
        // The first CAN record lies somewhere after the Hello, hence > 0 rather than an exact
        // offset.
        assertTrue(indexOf(piece, canRecord(0, 1, 0, 0, 0x100, new byte[]{1, 2, 0})) > 0);
        JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(dir, "meta.json").toPath()), "UTF-8"));
        // meta.json in the folder holds how the record ended, while the index state "done" marks
        // it finished, which the upload tests treat as ready to send.
        assertEquals("stopped", meta.getString("state"));
        assertEquals("done", index(name).getString("state"));
        // The index's byte count for piece 0 must match the closed file.
        assertEquals(piece.length, index(name).getJSONArray("pieces").getJSONObject(0).getLong("bytes"));
        assertEquals("stopped", status(record).getString("итог"));
        // After the stop, notification 44 stays posted and the RecordService has been stopped.
        assertNotNull(shadowOf(nm).getNotification(44));
        assertEquals(RecordService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        record.stop(4);
        assertFalse(settle(4).getBoolean("было"));
    }

    @Test
    public void listNoteAndEraseAFinishedRecord() throws Exception {
        String name = recordSome(3);
        record.stop(2);
        settle(2);
        record.list(3);
        // With one finished record, "ключ" is its folder name, "прибор" the serial and "байт" the
        // size of its single piece.
        JSONArray recs = settle(3).getJSONArray("записи");
        assertEquals(1, recs.length());
        JSONObject one = recs.getJSONObject(0);
        assertEquals(name, one.getString("ключ"));
        assertEquals(SN, one.getString("прибор"));
        assertEquals("done", one.getString("состояние"));
        assertEquals(new File(folder(name), "000.rec.bin").length(), one.getLong("байт"));

        record.note(4, "NOSUCH_1", "x");
        assertEquals("bad_key", why(4));
        // 2001 copies of one Cyrillic letter are refused with "too_long".
        record.note(5, name, new String(new char[2001]).replace('\0', 'ж'));
        assertEquals("too_long", why(5));
        // Surrounding spaces are trimmed, CRLF becomes LF and the blank line is dropped:
        // "масло\nпоменять" is 5 + 1 + 8 = 14 chars, which "длина" reports.
        record.note(6, name, "  масло\r\n\r\nпоменять ");
        assertEquals(14, settle(6).getInt("длина"));
        record.noteText(7, name);
        assertEquals("масло\nпоменять", settle(7).getString("текст"));

        record.erase(8, "NOSUCH_1");
        assertEquals("bad_key", why(8));
        record.erase(9, name);
        // "снесено" is 2 here, and both the folder and the index file are gone afterwards.
        assertEquals(2, settle(9).getInt("снесено"));
        assertFalse(folder(name).exists());
        assertFalse(new File(activity.getFilesDir(), "records/" + name + ".json").exists());
    }

    @Test
    public void notificationStopAndPulledCableEndTheRecord() throws Exception {
        String first = recordSome(2);
        RecordService service = runService();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The saved intent of the notification's first action is the stop, delivered to
        // onStartCommand as a tap would deliver it.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(stop, 0, 2);
        waitFor(() -> RecordSession.current.finished);
        assertEquals("stopped", status(record).getString("итог"));
        assertEquals("done", index(first).getString("state"));

        // An empty install id is still accepted for a second record.
        record.start(3, "");
        assertTrue(settle(3).getBoolean("ok"));
        String second = RecordSession.current.name;
        dev.can(1, 0, 5, 0x7E8, new byte[]{2});
        waitFor(() -> numbers().optLong("записей") >= 1);
        // A detach broadcast for the open device ends the record with "port_gone", and what was
        // written remains as a finished piece.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        waitFor(() -> RecordSession.current.finished);
        assertEquals("port_gone", status(record).getString("итог"));
        assertEquals("done", index(second).getString("state"));
        assertTrue(new File(folder(second), "000.rec.bin").exists());
    }

    @Test
    public void parserTakesRecordsAcrossSplitReadsAndDropsJunkAndBadCrc() {
        // A FrameProcessor with no consumer; start(link) sets where valid records go, and
        // parser.started is set directly so that records are taken at once.
        FrameProcessor fp = new FrameProcessor(null);
        BufferCache link = new BufferCache(0);
        fp.start(link);
        fp.parser.started = true;
        byte[] a = canRecord(0, 1, 0, 100, 0x10, new byte[]{1});
        byte[] b = canRecord(1, 2, 1, 200, 0x11, new byte[]{2});
        byte[] status = serviceRecord(4, statusPayload(0, 0, 5));
        byte[] bad = status.clone();
        // Flipping a bit in the last byte makes this copy fail its check while keeping its length
        // and framing.
        bad[bad.length - 1] ^= 1;
        // Four junk bytes come ahead of the records, and the stream is fed in 7-byte slices, so
        // records span reads and the parser must carry partial bytes from one feed to the next.
        byte[] stream = concat(new byte[]{7, 7, (byte) 0xA5, 9}, a, b, bad, status);
        for (int i = 0; i < stream.length; i += 7) {
            byte[] part = Arrays.copyOfRange(stream, i, Math.min(stream.length, i + 7));
            fp.feed(part, part.length);
        }
        StreamStats s = fp.snapshot();
        assertEquals(2, s.canRecords);
        assertEquals(1, s.serviceRecords);
        // The bad record counts as junk in full, 4 + its length, and is neither forwarded nor
        // counted as a service record.
        assertEquals(4 + bad.length, s.junk);
        // a is channel 1 with direction 0 and b is channel 2 with direction 1, so they land in
        // can1Rx and can2Tx.
        assertEquals(1, s.can1Rx);
        assertEquals(1, s.can2Tx);
        // Only valid records reach the link, byte for byte and in order.
        assertArrayEquals(concat(a, b, status), link.read(1000));
    }

    @Test
    public void sequenceGapsCountLostRecordsAndStatusAddsDeviceLosses() {
        FrameProcessor fp = new FrameProcessor(null);
        fp.start(new BufferCache(0));
        fp.parser.started = true;
        // Going from 2 to 6 skips 3, 4 and 5: one gap, three lost.
        int[] seqs = {0, 1, 2, 6, 7, 8};
        // Each record, with one data byte, is fed with length 20.
        for (int i = 0; i < seqs.length; i++) fp.feed(canRecord(seqs[i], 1, 0, 1000L * i, 0x10, new byte[]{1}), 20);
        // statusPayload(2, 1, 9) carries the device's own loss counts, which come out as
        // devTapLost 2 and devUsbLost 1, kept apart from the sequence losses.
        fp.feed(serviceRecord(4, statusPayload(2, 1, 9)), 51);
        Stats s = fp.snapshot().stats;
        assertEquals(1, s.gaps);
        assertEquals(3, s.lost);
        assertEquals(2, s.devTapLost);
        assertEquals(1, s.devUsbLost);
    }

    static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** A recorder whose 32 MiB pieces and 512 MiB cap are scaled down to 100 and 350 bytes. */
    CanRecorder recorder(String folder) throws Exception {
        // The limits are private fields, so reflection sets pieceBytes to 100 and capBytes to 350
        // after construction.
        CanRecorder r = new CanRecorder(new RecordBook(activity, folder, SN, "t"), null, null, "t");
        Field f = CanRecorder.class.getDeclaredField("pieceBytes");
        f.setAccessible(true);
        f.setInt(r, 100);
        f = CanRecorder.class.getDeclaredField("capBytes");
        f.setAccessible(true);
        f.setLong(r, 350);
        return r;
    }

    @Test
    public void piecesRotateAndTheOldestIsEvictedAtTheCap() throws Exception {
        CanRecorder r = recorder(SN + "_20260101-000000");
        // A 10-byte header starts every piece, so a piece is 10 + 60 = 70 bytes: a second 60-byte
        // block would make 130, over 100, so it opens the next piece.
        r.header = new byte[10];
        // write returns null when it accepts; a string is a refusal reason.
        for (int i = 0; i < 6; i++) assertNull(r.write(new byte[60]));
        // Each piece is header + one 60-byte block; the sixth piece pushes out piece 000.
        assertEquals(1, r.evictedPieces);
        // Six pieces make 420 bytes; evicting 000 leaves 5 × 70 = 350, exactly the cap.
        assertEquals(350, r.totalBytes());
        File dir = folder(r.storage.folder);
        assertFalse(new File(dir, "000.rec.bin").exists());
        assertTrue(new File(dir, "004.rec.bin").exists());
        // The open piece keeps its .part name until closePiece, after which 005.rec.bin holds its
        // 70 bytes.
        assertTrue(new File(dir, "005.rec.bin.part").exists());
        r.closePiece();
        assertEquals(70, new File(dir, "005.rec.bin").length());
        JSONArray pieces = index(r.storage.folder).getJSONArray("pieces");
        // The index lists the five pieces kept, starting at no 1.
        assertEquals(5, pieces.length());
        assertEquals(1, pieces.getJSONObject(0).getInt("no"));
    }

    @Test
    public void startWithoutAdapterOrSpaceIsRefusedAndLowSpaceStopsARecord() throws Exception {
        record.start(1, "inst-1");
        // With plenty of space but no adapter open, start is refused with "no_stream".
        assertEquals("no_stream", why(1));
        free(1000);
        openAdapter();
        record.start(1, "inst-1");
        // 1000 free blocks is under the floor, so with the adapter open the start is refused with
        // "no_space" and nothing runs.
        assertEquals("no_space", why(1));
        assertFalse(status(record).getBoolean("идёт"));

        free(50000);
        CanRecorder r = recorder(SN + "_20260101-000001");
        assertNull(r.write(new byte[60]));
        free(1000);
        // Space is low now, yet 30 bytes still fit the current 100-byte piece after the 60 and are
        // accepted; the next 60 cannot fit and are refused with "no_space".
        assertNull(r.write(new byte[30]));
        assertEquals("no_space", r.write(new byte[60]));
    }

    @Test
    public void stoppedRecordIsUploaded() throws Exception {
        try (RecordServerStandIn server = new RecordServerStandIn()) {
            // The uploader takes its server address from this system property, here the local
            // server.
            System.setProperty("quanolia.records_url", server.url());
            // The network is unmetered, so the upload goes ahead without an allow step.
            RecordUploadTest.network("wifi");
            String name = recordSome(4);
            record.stop(2);
            settle(2);
            // Once the index state reads "sent", the server must hold a closed record whose chunk
            // 1 is the whole piece, and a marker file must be in the folder.
            waitFor(() -> "sent".equals(RecordUploadTest.state(name)));
            sendIdle();
            RecordServerStandIn.Record r = server.record(SN, index(name).getString("started"));
            assertTrue(r.closed);
            assertArrayEquals(Files.readAllBytes(new File(folder(name), "000.rec.bin").toPath()),
                    server.chunkBytes(r.number, 1));
            assertTrue(new File(folder(name), "ОТПРАВЛЕНО.txt").exists());
        }
    }
}
