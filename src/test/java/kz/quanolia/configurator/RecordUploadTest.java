/*
 * Checks the uploader that sends finished records to a local RecordServerStandIn. Each test writes
 * a finished record straight into MediaStoreStandIn and the index directory, sets the network type
 * through shadowed ConnectivityManager capabilities, and then lets a pass run. As the request logs
 * show, a pass creates the record with a POST, PUTs each piece as a numbered chunk and POSTs
 * close, and the index state moves from "done" to "sent" once that succeeds. Passes start on
 * resume, when a network arrives, on allow or resend, or directly through RecordSender.startSend,
 * and the helpers wait on RecordSender.sending so that no pass outlives a check. Refusals, cut
 * connections and chunk answers are set up through the server object's fields and its handler.
 */
package kz.quanolia.configurator;

import static kz.quanolia.configurator.RecordJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.bridge.LocalizedText;
import app.codec.RecordJsBridge;
import app.codec.RecordSender;
import app.crash.AppLog;
import app.crash.EventLog;
import standin.*;

/** Upload of finished records (issue 11): a finished record on disk, the server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RecordUploadTest {

    /**
     * The start time written into the index; the server keys records by serial and this value, as
     * server.record(SN, STARTED) shows.
     */
    static final String STARTED = "2026-12-01T10:00:00+05:00";
    static final String F = SN + "_20261201-100000";
    static final String CREATE = "POST /api/v1/can/records";
    /**
     * Chunk 1 of record 1, the first record the server creates.
     */
    static final String PUT1 = "PUT /api/v1/can/records/1/chunks/1";

    RecordServerStandIn server;
    Context app;
    ActivityController<MainActivity> controller;
    RecordJsBridge record;
    final List<String> js = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        server = new RecordServerStandIn();
        System.setProperty("quanolia.records_url", server.url());
        app = RuntimeEnvironment.getApplication();
        // Uploader state is static and survives from one test to the next, so the busy flag and
        // any listener left behind are reset.
        RecordSender.sending.set(false);
        RecordSender.listener = null;
    }

    @After
    public void stopServer() throws Exception {
        sendIdle();
        server.close();
    }

    void install() {
        // Writes the install id; until it is present, no pass sends anything.
        app.getSharedPreferences("quanolia.record", 0).edit().putString("install", "inst-7").commit();
    }

    /** Default network: "wifi", "metered" or "none". */
    static void network(String kind) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // "none" leaves the capabilities empty, "metered" adds INTERNET only, and "wifi" adds
        // INTERNET and NOT_METERED, all for the active network.
        if (!kind.equals("none")) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (kind.equals("wifi")) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts the program; waits for the passes it starts. */
    void startApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        record = (RecordJsBridge) shadowOf(controller.get().webView).getJavascriptInterface("QuanoLiaRecord");
        // Waits up to 9 s for each thread named record-start, so the passes started by the launch
        // have run before the looper is drained.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("record-start")) t.join(9000);
        idle();
    }

    JSONObject settle(int id) throws Exception {
        return RecordJobsTest.settle(controller.get(), js, id);
    }

    /** A finished record as the recorder leaves it at SDK 35; returns the pieces' bytes. */
    byte[][] finishedRecord(int... sizes) throws Exception {
        ContentResolver cr = app.getContentResolver();
        byte[][] data = new byte[sizes.length][];
        JSONArray pieces = new JSONArray();
        // Seeded with the piece count, so the random content is the same on every run.
        Random random = new Random(sizes.length);
        for (int i = 0; i < sizes.length; i++) {
            data[i] = new byte[sizes[i]];
            random.nextBytes(data[i]);
            ContentValues v = new ContentValues();
            // Pieces are named 000.rec.bin, 001.rec.bin and so on, and each content URI is kept
            // under "at" in the index.
            v.put("_display_name", String.format("%03d.rec.bin", i));
            v.put("relative_path", "Download/QuanoLia/" + F);
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            try (OutputStream out = cr.openOutputStream(uri)) {
                out.write(data[i]);
            }
            pieces.put(new JSONObject().put("no", i).put("bytes", sizes[i]).put("at", uri.toString()));
        }
        // The index as the sender reads it: state "done" marks the record finished and unsent, and
        // "where" places its pieces in Downloads.
        JSONObject idx = new JSONObject().put("folder", F).put("sn", SN).put("started", STARTED)
                .put("where", "downloads").put("state", "done").put("pieces", pieces)
                .put("meta", new JSONObject().put("kind", "can-record"));
        new File(app.getFilesDir(), "records").mkdirs();
        Files.write(new File(app.getFilesDir(), "records/" + F + ".json").toPath(), idx.toString().getBytes("UTF-8"));
        return data;
    }

    static String state(String folder) {
        app.codec.FolderEntry e = RecordSender.readRecord(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "records/" + folder + ".json"));
        // A null from readRecord becomes "", so waits for "sent" keep polling.
        return e == null ? "" : e.state;
    }

    /** Install id known, the program started, then wifi: its arrival starts a pass, refused (503). */
    void ready() throws Exception {
        install();
        network("none");
        startApp();
        // A 503 to the create ends the pass that the arrival of wifi starts, after that single
        // request.
        server.refuseWith = 503;
        network("wifi");
        idle();
        assertEquals(Arrays.asList(CREATE), server.requests);
        server.refuseWith = 0;
        // The log is cleared so each test counts only its own passes.
        server.requests.clear();
    }

    static void idle() throws Exception {
        // runToEndOfTasks runs every task posted to the main looper, delayed ones included, before
        // the sender is waited out.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        sendIdle();
    }

    void sendPass() throws Exception {
        // Any running pass is waited out first, so the pass started here is the only one and the
        // wait afterwards covers all of it.
        sendIdle();
        RecordSender.startSend(app);
        sendIdle();
    }

    long puts() {
        return server.requests.stream().filter(r -> r.startsWith("PUT")).count();
    }

    void assertStored(byte[][] pieces) {
        RecordServerStandIn.Record r = server.record(SN, STARTED);
        assertTrue(r.closed);
        // Chunk numbers start at 1, one per piece: piece i is chunk i + 1.
        for (int i = 0; i < pieces.length; i++) assertArrayEquals(pieces[i], server.chunkBytes(r.number, i + 1));
    }

    @Test
    public void finishedRecordIsUploadedOnResumeOnceTheInstallIsKnown() throws Exception {
        // Pieces of 70000 and 1234 bytes, so chunks 1 and 2.
        byte[][] pieces = finishedRecord(70000, 1234);
        network("wifi");
        startApp();
        // No install id yet: nothing sent.
        assertTrue(server.requests.isEmpty());
        install();
        // Pausing and then resuming starts a pass now that the install id is known.
        controller.pause().resume();
        waitFor(() -> "sent".equals(state(F)));
        sendIdle();
        assertStored(pieces);
        assertEquals(Arrays.asList(CREATE, PUT1,
                "PUT /api/v1/can/records/1/chunks/2", "POST /api/v1/can/records/1/close"), server.requests);
        // The install id reaches the server with the create.
        assertEquals("inst-7", server.installs.get(0));
        File marker = new File(MediaStoreStandIn.root(),
                "Download/QuanoLia/" + F + "/ОТПРАВЛЕНО.txt");
        String[] lines = new String(Files.readAllBytes(marker.toPath()), "UTF-8").split("\n");
        // The marker's third line must be rec_sent_marker resolved in the "kk" locale.
        assertEquals(LocalizedText.getStringIn(app, "kk", R.string.rec_sent_marker), lines[2]);
    }

    @Test
    public void meteredNetworkWaitsUntilAllowed() throws Exception {
        byte[][] pieces = finishedRecord(5000);
        install();
        network("none");
        startApp();
        network("metered");
        idle();
        // On a metered network nothing is sent on its own.
        assertTrue(server.requests.isEmpty());
        JSONObject sending = new JSONObject(record.status()).getJSONObject("отправка");
        assertEquals("metered", sending.getString("сеть"));
        JSONObject waits = sending.getJSONArray("ждут").getJSONObject(0);
        assertEquals(F, waits.getString("папка"));
        // Status lists the waiting record under "ждут" with its folder and total bytes, 5000 from
        // its one piece.
        assertEquals(5000, waits.getLong("байт"));
        // allow for this folder lets it go over the metered network.
        record.allow(1, F);
        assertTrue(settle(1).getBoolean("ok"));
        waitFor(() -> "sent".equals(state(F)));
        assertStored(pieces);
    }

    @Test
    public void resendRefusesBadKeysAndSentRecordsAndSendsADoneOne() throws Exception {
        finishedRecord(3000);
        ready();
        record.resend(1, "NOSUCH_1");
        assertEquals("bad_key", settle(1).optString("причина"));
        record.resend(2, F);
        assertTrue(settle(2).getBoolean("ok"));
        waitFor(() -> "sent".equals(state(F)));
        sendIdle();
        record.resend(3, F);
        // A record that has already been sent is refused with reason "sent".
        assertEquals("sent", settle(3).optString("причина"));
    }

    @Test
    public void noteOfASentRecordIsPostedAndMarkedSent() throws Exception {
        finishedRecord(3000);
        install();
        network("wifi");
        startApp();
        waitFor(() -> "sent".equals(state(F)));
        record.note(1, F, "ошибка P0420 после прогрева");
        assertTrue(settle(1).getBoolean("ok"));
        // A note on a sent record is posted to the server; noteRev 1 means its first revision has
        // arrived.
        waitFor(() -> server.record(SN, STARTED).noteRev == 1);
        assertEquals("ошибка P0420 после прогрева", server.record(SN, STARTED).note);
        sendIdle();
        record.list(2);
        // "note_sent" in the list shows that the posted note is recorded.
        assertTrue(settle(2).getJSONArray("записи").getJSONObject(0).getBoolean("note_sent"));
    }

    @Test
    public void cutConnectionResumesFromTheServersOffset() throws Exception {
        byte[][] pieces = finishedRecord(200000);
        ready();
        // The server stops reading the next PUT after 70000 of the 200000 bytes but keeps them;
        // the piece stays unsent and the state stays "done".
        server.cutNextPutAfter = 70000;
        sendPass();
        assertEquals("done", state(F));
        assertEquals(70000, server.chunkBytes(1, 1).length);
        server.requests.clear();
        sendPass();
        assertEquals("sent", state(F));
        // One PUT, from the held offset (from 0 it would get a 409 first).
        assertEquals(Arrays.asList(CREATE, PUT1, "POST /api/v1/can/records/1/close"), server.requests);
        // The 70000 bytes held and the rest sent later join into the whole piece on the server.
        assertStored(pieces);
    }

    @Test
    public void refusalsLeaveTheRecordForALaterPassAndBusyIsRetried() throws Exception {
        byte[][] pieces = finishedRecord(4000);
        ready();
        // 403, 507 and 503 on the create each end the pass before any PUT and leave the state
        // "done".
        for (int code : new int[]{403, 507, 503}) {
            server.refuseWith = code;
            server.requests.clear();
            sendPass();
            assertEquals("done", state(F));
            assertEquals(Arrays.asList(CREATE), server.requests);
        }
        // flush writes out buffered events, so the log files hold each refusal's outcome and code.
        AppLog.flush();
        String log = "";
        for (File f : EventLog.logFiles()) log += new String(Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(log.contains("outcome=refused code=403"));
        assertTrue(log.contains("outcome=no_space code=507"));
        assertTrue(log.contains("outcome=later code=503"));
        server.refuseWith = 0;
        // The server answers one request as busy; the pass retries within itself, so the single
        // piece takes two PUTs and still ends "sent".
        server.busyOnce = true;
        server.requests.clear();
        sendPass();
        assertEquals("sent", state(F));
        assertEquals(2, puts());
        assertStored(pieces);
    }

    @Test
    public void chunkMismatchRestartsThePieceAnd404Or413StopIt() throws Exception {
        byte[][] pieces = finishedRecord(6000);
        ready();
        // The next chunk PUT gets this answer.
        String[] answer = new String[1];
        // Swaps in a handler for the records path: the next PUT gets the canned answer once, its
        // first three characters being the status and the rest the body, while other requests and
        // later PUTs go to the normal handler.
        server.server.removeContext("/api/v1/can/records");
        server.server.createContext("/api/v1/can/records", ex -> {
            String a = answer[0];
            if (a == null || !ex.getRequestMethod().equals("PUT")) {
                server.handle(ex);
                return;
            }
            answer[0] = null;
            server.requests.add("PUT " + ex.getRequestURI().getPath());
            RecordServerStandIn.drain(ex.getRequestBody());
            RecordServerStandIn.reply(ex, Integer.parseInt(a.substring(0, 3)), a.substring(3));
        });
        // 404 unknown_chunk and 413 too_large each end the pass after one PUT with no close,
        // leaving the state "done".
        for (String stop : new String[]{"404{\"error\":\"unknown_chunk\"}", "413{\"error\":\"too_large\"}"}) {
            answer[0] = stop;
            server.requests.clear();
            sendPass();
            assertEquals("done", state(F));
            assertEquals(Arrays.asList(CREATE, PUT1), server.requests);
        }
        // A done flag written with a space after the colon ends the piece too, so the close follows.
        answer[0] = "200{\"done\": true}";
        server.requests.clear();
        sendPass();
        assertEquals(Arrays.asList(CREATE, PUT1, "POST /api/v1/can/records/1/close"), server.requests);
        // A 409 mismatch makes the sender redo the piece: a second PUT reaches the normal handler
        // and the record ends "sent".
        answer[0] = "409{\"error\":\"mismatch\"}";
        server.requests.clear();
        sendPass();
        assertEquals("sent", state(F));
        assertEquals(2, puts());
        assertStored(pieces);
    }
}
