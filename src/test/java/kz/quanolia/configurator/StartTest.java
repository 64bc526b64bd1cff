/*
 * Starts the application and its main activity under Robolectric and checks what the boot
 * produced. The log is pointed at this test's files before the activity is set up, so the events
 * it writes during boot can be read back at the end. After setup the WebView's shadow shows the
 * loaded URL and the registered JavaScript interfaces. The page body comes from calling the
 * WebViewClient's interceptor by hand. The static request and read helpers are reused by
 * UpdateJobsTest to fetch whatever page a boot serves.
 */
package kz.quanolia.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.crash.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: ConfiguratorApp, then MainActivity through its lifecycle, under Robolectric. It prints what
 * the WebView loaded and which JavaScript interfaces it holds (README: the start command runs this).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The interface names the page relies on; every one must be registered after setup, and the
     * loop below fails on the first that is missing.
     */
    static final String[] BRIDGES = {"QuanoLiaUpdate", "QuanoLiaUsb", "QuanoLiaBt", "QuanoLiaNet",
            "QuanoLiaFiles", "QuanoLiaApp", "QuanoLiaLog", "QuanoLiaFirmware", "QuanoLiaBridge",
            "QuanoLiaRecord"};

    @Test
    public void programStartsAndServesTheBundledPage() throws Exception {
        // Robolectric keeps statics between tests: the log attaches to this test's files dir.
        LogJobsTest.newProcessLog();
        // Initialised before the activity is built so that the boot's own entries, such as
        // session.boot, land in the log files read at the end of this test.
        AppLog.init(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so the WebView has already
        // been given its URL when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getApplication() instanceof ConfiguratorApp);
        WebView webView = activity.webView;
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("WebView loaded: " + shadow.getLastLoadedUrl());
        // ShadowWebView only records the URL and fetches nothing, so the page's content is checked
        // below by calling the client's interceptor directly.
        assertEquals("https://appassets.androidplatform.net/index.html", shadow.getLastLoadedUrl());
        for (String name : BRIDGES) {
            Object bridge = shadow.getJavascriptInterface(name);
            System.out.println("JavaScript interface " + name + ": "
                    + (bridge == null ? "none" : bridge.getClass().getName()));
            // The name is the assertion message, so a failure says which interface is missing.
            assertNotNull(name, bridge);
        }

        // A null response here would leave the request to the network, so the assert below also
        // proves that the client answers this URL itself.
        WebResourceResponse page = shadow.getWebViewClient()
                .shouldInterceptRequest(webView, request(shadow.getLastLoadedUrl()));
        assertNotNull(page);
        String html = read(page.getData());
        System.out.println("index.html answered by the asset route: " + html.length() + " chars");
        // The marker that the bundled index.html carries; the update tests use it to tell the
        // bundled page from a downloaded release.
        assertTrue(html.contains("window.__quanolia"));

        File log = new File(activity.getFilesDir(), "log");
        // session.json is only printed, but readAllBytes throws if the boot did not write it, so
        // its existence is still checked.
        String session = new String(Files.readAllBytes(new File(log, "session.json").toPath()),
                StandardCharsets.UTF_8);
        System.out.println("session.json: " + session);
        String events = new String(Files.readAllBytes(new File(log, "events.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(events.contains("session.boot"));
        // Finishing the lifecycle lets the activity release what it opened during setup.
        controller.pause().stop().destroy();
    }

    /**
     * A main-frame GET with no headers; only the URL varies, which is all that the interceptor
     * calls in these tests need.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // InputStream.read into a non-empty buffer returns -1 at the end and never 0, so the loop
        // stops only at the end of the data.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
