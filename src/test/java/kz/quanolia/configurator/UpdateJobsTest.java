/*
 * Drives the online update through the QuanoLiaUpdate interface of a started MainActivity against
 * a local HTTPS server built from a fresh temporary folder for each test. Before and after each
 * test, the default SSL socket factory and the quanolia.update_url property are swapped so that
 * update traffic goes to that server. publishApp writes app.zip and a manifest signed with the
 * test's own random Ed25519 key, and trustKey adds the matching public key to the activity's key
 * ring under the id "test". The boot tests write release folders and UpdateState straight into the
 * store, start an activity, and read back the page it serves and the state it leaves behind.
 */
package kz.quanolia.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.export.ReportExporter;
import app.export.UpdateStore;
import app.update.UpdateBridge;
import app.update.UpdateException;
import app.update.UpdateManager;
import app.update.UpdateState;
import standin.UpdateServerStandIn;

/**
 * The online update (issue 5): boot bookkeeping, status/check, download and staging, rollback and
 * openFull, through the page's QuanoLiaUpdate interface of a started MainActivity, against the update
 * server stand-in with a throwaway Ed25519 key of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    UpdateServerStandIn server;
    SSLSocketFactory savedFactory;
    File served;
    File releases;
    /**
     * JUnit builds a new instance for each test method, so each test signs with its own key and no
     * signature carries over into another test's key ring.
     */
    final Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(new SecureRandom());

    @Before
    public void startServer() throws Exception {
        served = Files.createTempDirectory("update-server").toFile();
        server = new UpdateServerStandIn(served);
        // The default factory is JVM-wide; it is saved so that @After can put it back for the
        // tests that run later in the same JVM.
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trust());
        // Set before any activity is built, so the update code started by setup() already sees
        // this server's address; openFull below returns exactly server.url().
        System.setProperty("quanolia.update_url", server.url());
        // The folder where releases are staged and unpacked; tests inspect it directly, for
        // example releases/2.0.0/index.html.
        releases = new File(RuntimeEnvironment.getApplication().getFilesDir(), "web-releases");
    }

    @After
    public void stopServer() {
        // The property and the factory are both JVM-wide, so they are undone even when the test
        // failed.
        System.clearProperty("quanolia.update_url");
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        server.close();
    }

    @Test
    public void statusAndCheckAnswerDisabledWithoutKey() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // status() returns a JSON string, which is parsed here to check each field.
        JSONObject status = new JSONObject(bridge(c.get()).status());
        assertEquals("disabled", status.getString("state"));
        assertFalse(status.getBoolean("enabled"));
        assertEquals("эта сборка выпущена без ключа обновлений", status.getString("message"));
        assertEquals("1.0.2", status.getString("app_version"));
        // Nothing has been put in the key ring, so check settles at once with the same status as
        // status(), and the server receives no request at all.
        JSONObject checked = check(c.get(), 3);
        assertEquals(status.toString(), checked.toString());
        assertTrue(server.requests.isEmpty());
        c.pause().stop().destroy();
    }

    @Test
    public void checkStagesSignedReleaseAndRestartServesIt() throws Exception {
        publishApp("2.0.0", zip("index.html", "release 2.0.0"), null);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The key is trusted only after setup, since the ring is still empty when the activity
        // starts, as the previous test shows.
        trustKey(a);
        JSONObject status = check(a, 7);
        assertEquals("ready", status.getString("state"));
        assertEquals("2.0.0", status.getString("ready_version"));
        // checked_at is filled in by the check itself, so an empty value would mean the check
        // never ran.
        assertFalse(status.getString("checked_at").isEmpty());
        // A staged release is unpacked under releases/<version>, here releases/2.0.0.
        assertEquals("release 2.0.0", read(new File(releases, "2.0.0/index.html")));

        // bootOk confirms the boot and starts a check of its own.
        assertTrue(store().readState().bootPending);
        bridge(a).bootOk();
        // The first manifest fetch was check 7, so a count of 2 means bootOk's own check has run;
        // waiting for the checking flag to drop as well makes sure its state write is finished
        // before the state is read.
        waitFor(() -> manifestFetches() == 2 && !a.updateManager.checking.get());
        assertFalse(store().readState().bootPending);

        bridge(a).restart();
        // restart recreates the activity; idling the main looper runs the recreation, so c.get()
        // then returns a new instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(a, c.get());
        assertEquals("release 2.0.0", page(c.get()));
        // After the restart, the staged 2.0.0 has become the running version, and the staged slot
        // is empty again.
        UpdateState st = store().readState();
        assertEquals("2.0.0", st.version);
        assertNull(st.stagedVersion);
        assertEquals("2.0.0", new JSONObject(bridge(c.get()).status()).getString("app_version"));
        c.pause().stop().destroy();
    }

    @Test
    public void checkRefusesUnknownKeyBadSignatureWrongShaNothingNewerAndBusy() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        trustKey(a);
        byte[] zip = zip("index.html", "x");
        // Signed under the id "other", which is not in the key ring.
        publishApp("2.0.0", zip, "other");
        assertError(check(a, 1), "обновление подписано неизвестным ключом");

        publishApp("2.0.0", zip, null);
        File manifest = new File(served, "updates/stable/manifest.json");
        // The manifest changes after signing, while the signature file still holds the "test"
        // signature over the old bytes, so the check for that id fails.
        Files.write(manifest.toPath(), read(manifest).replace("2.0.0", "2.0.1").getBytes(StandardCharsets.UTF_8));
        assertError(check(a, 2), "подпись обновления не сошлась (ключ test)");

        // publishApp writes app.zip only when it is missing, so the served file keeps this
        // tampered content while the manifest carries the sha256 of the original zip.
        Files.write(new File(served, "app.zip").toPath(), zip("index.html", "tampered"));
        publishApp("2.0.0", zip, null);
        assertError(check(a, 3), "файл обновления не сошёлся с sha256 из манифеста");
        assertFalse(new File(releases, "2.0.0").exists());
        // A failed download leaves neither a release folder nor anything else behind; the state
        // file is the only entry left.
        assertEquals(Arrays.asList(".state.json"), Arrays.asList(releases.list()));

        // 1.0.2 is the version this build reports, so an offer of the same version settles as
        // uptodate instead of downloading.
        publishApp("1.0.2", zip, null);
        JSONObject same = check(a, 4);
        assertEquals("uptodate", same.getString("state"));
        assertEquals("установлена последняя версия (1.0.2)", same.getString("message"));

        int asked = server.requests.size();
        // With a socket set on the network bridge, check settles as busy, and the unchanged
        // request count shows that it sent nothing to the server.
        a.netBridge.socket = new Socket();
        JSONObject busy = check(a, 5);
        assertEquals("busy", busy.getString("state"));
        assertEquals(asked, server.requests.size());
        c.pause().stop().destroy();
    }

    @Test
    public void openFullOpensOfferedInstallerElseBaseAddress() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Before any manifest has been read, openFull opens the server's base address.
        assertEquals(server.url(), openFull(a).getDataString());

        trustKey(a);
        publishApp("1.0.2", zip("index.html", "x"), null);
        assertEquals("uptodate", check(a, 9).getString("state"));
        // After a check has read the manifest, openFull opens the android url that the manifest
        // offers.
        assertEquals(server.url() + "/full.apk", openFull(a).getDataString());
        c.pause().stop().destroy();
    }

    @Test
    public void bootDropsStagedReleaseWithoutIndex() throws Exception {
        release("3.0.0", null);
        // The state names 3.0.0 as staged, but its folder has no index.html.
        writeState(null, "3.0.0", false, 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The boot discards the broken staged release, serves the bundled page, and clears both
        // the version and the staged version.
        assertTrue(page(c.get()).contains("window.__quanolia"));
        assertNull(store().readState().version);
        assertNull(store().readState().stagedVersion);
        c.pause().stop().destroy();
    }

    @Test
    public void unconfirmedBootsRollBackToNewestOlderGoodReleaseElseFactory() throws Exception {
        // Each release's index.html holds its own version string, so the page served shows which
        // release was chosen.
        for (String v : new String[] {"4.0.0", "3.0.0", "2.0.0", "1.10.0", "1.9.0"}) release(v, v);
        // Running 3.0.0 with boot_pending set means the previous boot was never confirmed;
        // failCount starts at 0.
        UpdateState st = writeState("3.0.0", null, true, 0);
        st.badVersions.add("2.0.0");
        store().writeState(st);

        // The first unconfirmed boot still serves 3.0.0 and only counts a failure (failCount 1).
        assertEquals("3.0.0", bootPage());
        assertEquals(1, store().readState().failCount);
        // The second unconfirmed boot marks 3.0.0 as bad and rolls back. Of the older releases,
        // 2.0.0 is already bad, and 1.10.0 ranks above 1.9.0 by number, so 1.10.0 is served and
        // failCount goes back to 0.
        assertEquals("1.10.0", bootPage());
        st = store().readState();
        // New bad versions are added after the existing ones, which gives the order 2.0.0 then
        // 3.0.0.
        assertEquals(Arrays.asList("2.0.0", "3.0.0"), Arrays.asList(st.badVersions.toArray()));
        assertEquals(0, st.failCount);

        // With 1.9.0 pending and one failure already counted, the next boot rolls back. No good
        // release is older than 1.9.0, so the bundled page is served, the version is cleared, and
        // 1.9.0 is marked bad.
        writeState("1.9.0", null, true, 1);
        assertTrue(bootPage().contains("window.__quanolia"));
        st = store().readState();
        assertNull(st.version);
        assertTrue(st.badVersions.contains("1.9.0"));
    }

    @Test
    public void releaseNotNewerThanBundledOrGoneFallsBackToFactory() throws Exception {
        // A release equal to the bundled 1.0.2 is not newer than the bundled page, so the boot
        // serves the bundled page and clears the version.
        release("1.0.2", "same as bundled");
        writeState("1.0.2", null, false, 0);
        assertTrue(bootPage().contains("window.__quanolia"));
        assertNull(store().readState().version);

        // The state names 5.0.0, but no folder is written for it, so the boot again falls back to
        // the bundled page.
        writeState("5.0.0", null, false, 0);
        assertTrue(bootPage().contains("window.__quanolia"));
        assertNull(store().readState().version);
    }

    @Test
    public void onResumeChecksOnlyWhenLastCheckIsOverAnHourOld() throws Exception {
        publishApp("1.0.2", zip("index.html", "x"), null);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        trustKey(a);
        c.pause().resume();
        // 3,700,000 ms is just over the hour of 3,600,000 ms, so the next resume counts the last
        // check as stale.
        a.updateManager.lastCheckMillis = System.currentTimeMillis() - 3_700_000L;
        c.pause().resume();
        waitFor(() -> manifestFetches() == 1 && !a.updateManager.checking.get());
        assertEquals("uptodate", new JSONObject(bridge(a).status()).getString("state"));
        // Exactly one fetch across both resumes shows that the first resume, before
        // lastCheckMillis was moved back, did not check.
        assertEquals(1, manifestFetches());
        c.pause().stop().destroy();
    }

    @Test
    public void versionsCompareByThreeNumericParts() {
        // Parts compare as numbers, not text: 10 > 9 in the second part, and 2 < 10 in the first
        // part on the next line.
        assertTrue(ReportExporter.compareVersions("1.10.0", "1.9.9") > 0);
        assertTrue(ReportExporter.compareVersions("2.0.0", "10.0.0") < 0);
        // Text after - or + is ignored, a missing part counts as 0, and a fourth part is ignored.
        assertEquals(0, ReportExporter.compareVersions("2.0.0-beta+7", "2.0.0"));
        assertEquals(0, ReportExporter.compareVersions("1.2", "1.2.0"));
        assertEquals(0, ReportExporter.compareVersions("1.2.3.9", "1.2.3"));
        // "1..2", "v1.2.3" and null all compare equal to 0.0.0 or to each other, so malformed
        // input ranks as zero.
        assertEquals(0, ReportExporter.compareVersions("1..2", "0.0.0"));
        assertEquals(0, ReportExporter.compareVersions("v1.2.3", null));
    }

    @Test
    public void unpackRequiresIndexKeepsInsideFolderAndLimitsEntries() throws Exception {
        File dir = Files.createTempDirectory("unpack").toFile();
        File target = new File(dir, "2.0.0");
        assertRefused(zip("app.js", "x"), target, "в бандле нет index.html");
        // An entry that climbs out with ../ is refused, and the file it names is not created
        // beside the target.
        assertRefused(zip("index.html", "x", "../evil.html", "x"), target, "в бандле путь наружу каталога: ../evil.html");
        assertFalse(new File(dir, "evil.html").exists());

        // The names and texts alternate, so 10,000 strings make 5,000 entries: index.html, then
        // f2, f4 and so on, each with empty content.
        String[] entries = new String[10_000];
        for (int i = 0; i < entries.length; i += 2) {
            entries[i] = i == 0 ? "index.html" : "f" + i;
            entries[i + 1] = "";
        }
        File ok = zipFile(entries);
        relay.UpdateManager.unpack(ok, target);
        // 5,000 entries unpack in full, so that count is within the limit; the copy below adds one
        // more entry, 5,001 in all, and is refused.
        assertEquals(5000, target.list().length);
        String[] more = Arrays.copyOf(entries, 10_002);
        more[10_000] = "one-too-many";
        more[10_001] = "";
        assertRefused(Files.readAllBytes(zipFile(more).toPath()), new File(dir, "3.0.0"), "в бандле слишком много файлов");
        // The refused 3.0.0 leaves neither its own folder nor a staging folder, so 2.0.0 is the
        // only entry left.
        assertEquals(Arrays.asList("2.0.0"), Arrays.asList(dir.list()));
    }

    // ---- helpers ----

    static UpdateBridge bridge(MainActivity a) {
        return (UpdateBridge) shadowOf(a.webView).getJavascriptInterface("QuanoLiaUpdate");
    }

    /**
     * A new store each time, so every read goes back to what is on disk rather than to an earlier
     * copy.
     */
    static UpdateStore store() {
        return new UpdateStore(RuntimeEnvironment.getApplication());
    }

    /**
     * The deadline is 20 s. Each pass idles the main looper so that work posted from background
     * threads, such as the page's settle call, can run before the condition is checked again.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Calls check(id) as the page does and returns what settles it. */
    static JSONObject check(MainActivity a, int id) throws Exception {
        // The id is echoed back in settle(id, ...), which is how the result of this call is told
        // apart from the JavaScript that came before it.
        bridge(a).check(id);
        String head = "__quanolia.settle(" + id + ",";
        String[] js = new String[1];
        waitFor(() -> (js[0] = shadowOf(a.webView).getLastEvaluatedJavascript()) != null && js[0].contains(head));
        // The argument after the id is a JavaScript string literal holding JSON, e.g.
        // "{\"state\":\"ready\"}". JSONTokener.nextValue turns that quoted literal back into the
        // JSON text, which is then parsed.
        String literal = js[0].substring(js[0].indexOf(head) + head.length(), js[0].lastIndexOf(')'));
        return new JSONObject((String) new JSONTokener(literal).nextValue());
    }

    static Intent openFull(MainActivity a) throws Exception {
        bridge(a).openFull();
        // The activity is started from posted work, so the looper is idled before reading the next
        // started intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i;
    }

    static void assertError(JSONObject status, String message) throws Exception {
        assertEquals("error", status.getString("state"));
        assertEquals(message, status.getString("message"));
    }

    static void assertRefused(byte[] zip, File target, String message) throws Exception {
        File f = File.createTempFile("bundle", ".zip");
        Files.write(f.toPath(), zip);
        try {
            relay.UpdateManager.unpack(f, target);
            fail("unpacked");
        } catch (UpdateException e) {
            assertEquals(message, e.getMessage());
        }
        assertFalse(target.exists());
        assertFalse(new File(target.getParentFile(), ".staging-" + target.getName()).exists());
    }

    void trustKey(MainActivity a) {
        a.updateManager.keyRing.put("test", key.generatePublicKey().getEncoded());
    }

    int manifestFetches() {
        // The server's threads add to requests while the test reads it, so it is counted under the
        // list's own lock.
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(p -> p.endsWith("/manifest.json")).count();
        }
    }

    /** Serves app.zip (if given) and a manifest offering it as {@code version}, signed under keyId. */
    void publishApp(String version, byte[] zip, String keyId) throws Exception {
        File dir = new File(served, "updates/stable");
        dir.mkdirs();
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(zip)) sha.append(String.format("%02x", b));
        // An existing app.zip is kept, which is how a test serves a file that does not match the
        // manifest's sha256.
        if (!new File(served, "app.zip").exists()) Files.write(new File(served, "app.zip").toPath(), zip);
        // The signature below covers exactly these bytes, so any later edit to manifest.json, like
        // the version replacement in the refusal test, makes it fail.
        byte[] manifest = ("{\"schema\":1,\"channel\":\"stable\",\"app\":{\"version\":\"" + version
                + "\",\"url\":\"" + server.url() + "/app.zip\",\"sha256\":\"" + sha + "\",\"size\":" + zip.length
                + ",\"min_android\":\"1.15.0\"},\"android\":{\"version\":\"1.16.0\",\"url\":\"" + server.url()
                + "/full.apk\",\"sha256\":\"" + sha + "\"}}").getBytes(StandardCharsets.UTF_8);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, key);
        signer.update(manifest, 0, manifest.length);
        // The signature file maps a key id to the base64 signature; a null keyId becomes "test",
        // the same id that trustKey registers.
        String sig = new JSONObject().put(keyId == null ? "test" : keyId,
                Base64.encodeToString(signer.generateSignature(), Base64.NO_WRAP)).toString();
        Files.write(new File(dir, "manifest.json").toPath(), manifest);
        Files.write(new File(dir, "manifest.json.sig").toPath(), sig.getBytes(StandardCharsets.UTF_8));
    }

    /** A release folder; index.html with {@code index} as its text, or none if null. */
    void release(String version, String index) throws Exception {
        File dir = new File(releases, version);
        dir.mkdirs();
        if (index != null) Files.write(new File(dir, "index.html").toPath(), index.getBytes(StandardCharsets.UTF_8));
    }

    static UpdateState writeState(String version, String staged, boolean pending, int fails) {
        // Reads the current state first, so fields not set here, such as badVersions, keep their
        // values.
        UpdateState st = store().readState();
        st.version = version;
        st.stagedVersion = staged;
        st.bootPending = pending;
        st.failCount = fails;
        store().writeState(st);
        return st;
    }

    /** Starts the activity once (a boot the page never confirms) and returns the page it serves. */
    static String bootPage() throws Exception {
        // Nothing calls bootOk, so every call counts as a boot the page never confirmed.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        String page = page(c.get());
        c.pause().stop().destroy();
        return page;
    }

    static String page(MainActivity a) throws Exception {
        String url = shadowOf(a.webView).getLastLoadedUrl();
        WebResourceResponse r = shadowOf(a.webView).getWebViewClient()
                .shouldInterceptRequest(a.webView, StartTest.request(url));
        assertNotNull(r);
        return StartTest.read(r.getData());
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static byte[] zip(String... nameThenText) throws Exception {
        return Files.readAllBytes(zipFile(nameThenText).toPath());
    }

    static File zipFile(String... nameThenText) throws Exception {
        // Names and texts alternate; an odd number of strings would throw on the missing text.
        File f = File.createTempFile("bundle", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < nameThenText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameThenText[i]));
                out.write(nameThenText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }
}
