package kz.quanolia.configurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebViewClientCompat;

import app.bridge.FileSaveBridge;
import app.bridge.LocalizedText;
import app.bridge.WebAppBridge;
import app.crash.AppLog;
import kz.quanolia.configurator.record.RecordService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.DocumentsStandIn;

/** The window's own jobs (issue 6): files, app bridge, back key, links, uploads, location, console. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    static final String OWN = "https://appassets.androidplatform.net/";
    MainActivity a;

    @Before
    public void start() {
        // Process-wide statics that a fresh process would not have.
        LocalizedText.settings = null;
        LocalizedText.contextCache.clear();
        RecordService.instance = null;
    }

    MainActivity open() {
        return a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Object bridge(String name) { return shadowOf(a.webView).getJavascriptInterface(name); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static String logs() {
        AppLog.flush();
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("DeviceCfg")) sb.append(i.msg).append('\n');
        return sb.toString();
    }

    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    /** The page's last call: __quanolia.settle(id, "<json>") as the page receives it. */
    JSONObject settled(int id) throws Exception {
        idle();
        String js = shadowOf(a.webView).getLastEvaluatedJavascript();
        String head = "if(window.__quanolia)window.__quanolia.settle(" + id + ",";
        assertTrue(js, js.startsWith(head) && js.endsWith(");"));
        String quoted = js.substring(head.length(), js.length() - 2);
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    ShadowActivity.IntentForResult nextForResult() { return shadowOf(a).getNextStartedActivityForResult(); }

    ByteArrayOutputStream mediaStoreEntry(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + n), out);
        return out;
    }

    // ── 1. QuanoLiaFiles.save ──

    @Test
    public void saveWritesDownloadsEntryAndToasts_badBase64ReturnsFalse() {
        open();
        FileSaveBridge files = (FileSaveBridge) bridge("QuanoLiaFiles");
        ByteArrayOutputStream out = mediaStoreEntry(1);
        assertTrue(files.save("C:\\dumps\\report.csv", "", b64("a;b\n1;2\n")));
        assertEquals("a;b\n1;2\n", out.toString());
        ShadowContentResolver.InsertStatement ins = shadowOf(a.getContentResolver()).getInsertStatements().get(0);
        assertEquals("report.csv", ins.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/octet-stream", ins.getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download", ins.getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        idle();
        assertEquals("Сохранено в Загрузки: report.csv", ShadowToast.getTextOfLatestToast());

        assertFalse(files.save("x.bin", "application/octet-stream", "not base64"));
        idle();
        assertEquals("Не удалось сохранить файл", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(a.getContentResolver()).getInsertStatements().size());
        assertTrue(logs().contains("files.save       via=downloads outcome=exception ext=bin bytes=0"));
    }

    // ── 2. QuanoLiaFiles.saveAs ──

    DocumentsStandIn docs() { return Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY); }

    @Test
    public void saveAsOpensCreateDocumentAndSettlesWithProviderName() throws Exception {
        open();
        DocumentsStandIn docs = docs();
        docs.create("dump.bin", true);
        ((FileSaveBridge) bridge("QuanoLiaFiles")).saveAs(5, "fw/dump.bin", "application/x-bin", b64("\u0001\u0002payload"));
        ShadowActivity.IntentForResult dialog = nextForResult();
        assertEquals(7003, dialog.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        assertEquals("application/x-bin", dialog.intent.getType());
        assertEquals("dump.bin", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri chosen = docs.create("dump.bin", true);          // the provider makes it "dump (1).bin"
        shadowOf(a).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals("\u0001\u0002payload", new String(Files.readAllBytes(docs.file(chosen).toPath()), StandardCharsets.UTF_8));
        JSONObject r = settled(5);
        assertTrue(r.getBoolean("ok"));
        assertEquals("dump (1).bin", r.getString("label"));
    }

    @Test
    public void saveAsCancelBadBase64AndUnwritableDestination() throws Exception {
        open();
        FileSaveBridge files = (FileSaveBridge) bridge("QuanoLiaFiles");
        files.saveAs(1, "a.bin", "", b64("x"));
        ShadowActivity.IntentForResult dialog = nextForResult();
        assertEquals("application/octet-stream", dialog.intent.getType());
        shadowOf(a).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"ok\":false,\"error\":\"отменено\"}", settled(1).toString());

        files.saveAs(2, "a.bin", "", "not base64");
        assertNull(nextForResult());
        assertEquals("не удалось открыть окно сохранения", settled(2).getString("error"));
        assertEquals(-1, files.pendingId);

        Uri readOnly = docs().create("a.bin", false);
        files.saveAs(3, "a.bin", "", b64("x"));
        shadowOf(a).receiveResult(nextForResult().intent, Activity.RESULT_OK, new Intent().setData(readOnly));
        assertEquals("не удалось записать файл", settled(3).getString("error"));
    }

    @Test
    public void secondSaveAsAnswersTheFirst_namelessDocumentKeepsSuggestedName() throws Exception {
        open();
        FileSaveBridge files = (FileSaveBridge) bridge("QuanoLiaFiles");
        files.saveAs(7, "first.txt", "text/plain", b64("one"));
        ShadowActivity.IntentForResult first = nextForResult();
        files.saveAs(8, "second.txt", "text/plain", b64("two"));
        assertEquals("сохранение отменено — открыто другое окно", settled(7).getString("error"));
        ShadowActivity.IntentForResult second = nextForResult();
        assertEquals("second.txt", second.intent.getStringExtra(Intent.EXTRA_TITLE));
        DocumentsStandIn docs = docs();
        Uri nameless = docs.create(null, true);
        shadowOf(a).receiveResult(second.intent, Activity.RESULT_OK, new Intent().setData(nameless));
        assertEquals("{\"ok\":true,\"label\":\"second.txt\"}", settled(8).toString());
        assertEquals("two", new String(Files.readAllBytes(docs.file(nameless).toPath()), StandardCharsets.UTF_8));
        // The first dialog answering late finds nothing pending.
        shadowOf(a).receiveResult(first.intent, Activity.RESULT_OK, new Intent().setData(nameless));
        idle();
        assertEquals("two", new String(Files.readAllBytes(docs.file(nameless).toPath()), StandardCharsets.UTF_8));
    }

    // ── 3. Page downloads (DownloadSaver) ──

    @Test
    public void downloadOfOwnAssetIsSaved_missingAssetToasts_otherHostSkipped() throws Exception {
        open();
        ByteArrayOutputStream out = mediaStoreEntry(1);
        shadowOf(a.webView).getDownloadListener().onDownloadStart(OWN + "version.txt", "ua", "", "text/plain", 5);
        assertArrayEquals(read(a.getAssets().open("web/version.txt")), out.toByteArray());
        assertEquals("version.txt", shadowOf(a.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));

        shadowOf(a.webView).getDownloadListener().onDownloadStart(OWN + "no/such.json", "ua", "", "", 0);
        idle();
        assertEquals("Не удалось сохранить файл", ShadowToast.getTextOfLatestToast());
        shadowOf(a.webView).getDownloadListener().onDownloadStart("http://example.org/f.zip", "ua", "", "", 0);
        assertEquals(1, shadowOf(a.getContentResolver()).getInsertStatements().size());
        assertTrue(logs().contains("via=browser outcome=skipped scheme=http"));
    }

    static byte[] read(java.io.InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    // ── 4. <input type=file> ──

    static final class Picked implements ValueCallback<Uri[]> {
        final List<Uri[]> answers = new ArrayList<>();
        @Override public void onReceiveValue(Uri[] v) { answers.add(v); }
    }

    static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            }
        };
    }

    @Test
    public void fileChooserAnswersEachCallbackExactlyOnce() {
        open();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        Picked first = new Picked(), second = new Picked(), third = new Picked();
        assertTrue(chrome.onShowFileChooser(a.webView, first, chooser()));
        assertEquals(7002, nextForResult().requestCode);
        assertTrue(chrome.onShowFileChooser(a.webView, second, chooser()));
        ShadowActivity.IntentForResult picker = nextForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri file = Uri.parse("content://standin.documents/document/0");
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, first.answers.size());
        assertNull(first.answers.get(0));
        assertEquals(1, second.answers.size());
        assertArrayEquals(new Uri[]{file}, second.answers.get(0));

        chrome.onShowFileChooser(a.webView, third, chooser());
        shadowOf(a).receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, third.answers.size());
        assertNull(third.answers.get(0));
        // A chooser that cannot start is refused and not kept.
        shadowOf(a.getApplication()).checkActivities(true);
        Picked refused = new Picked();
        assertFalse(chrome.onShowFileChooser(a.webView, refused, chooser()));
        assertNull(a.filePathCallback);
        assertTrue(refused.answers.isEmpty());
    }

    // ── 5. QuanoLiaApp ──

    @Test
    public void openExternalStartsViewIntent_unopenableGivesFalse() {
        open();
        WebAppBridge app = (WebAppBridge) bridge("QuanoLiaApp");
        assertTrue(app.openExternal("https://example.org/manual.pdf"));
        Intent view = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/manual.pdf", view.getDataString());
        shadowOf(a.getApplication()).checkActivities(true);
        assertFalse(app.openExternal("nosuchscheme:thing"));
        assertFalse(app.openExternal(null));
        assertTrue(logs().contains("via=shell scheme=nosuchscheme outcome=refused"));
    }

    @Test
    public void setLangStoresLanguageAndRelabelsRunningRecord_unknownTagIsRu() {
        open();
        RecordService rec = Robolectric.buildService(RecordService.class).create()
                .startCommand(0, 1).get();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Идёт запись CAN", shadowOf(nm).getNotification(43).extras.getString("android.title"));
        WebAppBridge app = (WebAppBridge) bridge("QuanoLiaApp");
        app.setLang("en-US");
        assertEquals("en", a.getSharedPreferences("quanolia.ui", 0).getString("ui_lang", null));
        idle();
        assertEquals("Recording CAN", shadowOf(nm).getNotification(43).extras.getString("android.title"));
        assertTrue(logs().contains("ui.lang          via=shell lang=en was=ru relabel=record"));

        app.setLang("de\n");
        assertEquals("ru", a.getSharedPreferences("quanolia.ui", 0).getString("ui_lang", null));
        idle();
        assertEquals("Идёт запись CAN", shadowOf(nm).getNotification(43).extras.getString("android.title"));
        assertTrue(logs().contains("outcome=unknown-tag tag=de? lang=ru"));
        rec.onDestroy();
    }

    // ── 6. Back key ──

    /** Presses back as the system does: the top callback of the window's back dispatcher. */
    ValueCallback<String> back() {
        a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        assertEquals("window.__quanoliaBack ? window.__quanoliaBack() : false",
                shadowOf(a.webView).getLastEvaluatedJavascript());
        return shadowOf(a.webView).getLastEvaluatedJavascriptCallback();
    }

    @Test
    public void backCallbackKeepsWindowOnTrue_foldsAfterOneSecondWithoutAnswer() {
        ShadowApplication.setEnableOnBackInvokedCallback(true);   // Android 13+ with the callback path
        open();
        back().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(a).isTaskMovedToBack());
        assertTrue(logs().contains("answer=step outcome=kept"));

        ValueCallback<String> late = back();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(shadowOf(a).isTaskMovedToBack());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(a).isTaskMovedToBack());
        late.onReceiveValue("true");
        assertTrue(logs().contains("answer=no-answer outcome=folded ms=1000"));
        assertEquals(1, logs().split("outcome=kept", -1).length - 1);
    }

    @Test
    public void backThroughOnBackPressedFoldsOnFalse_andWithoutWebView() {
        open();   // the manifest does not enable the callback, so the key path reaches onBackPressed
        back().onReceiveValue("false");
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertTrue(logs().contains("answer=none outcome=folded"));
        a.webView = null;
        a.onBackPressed();
        assertTrue(logs().contains("answer=no-window outcome=folded"));
    }

    // ── 7. WebView client and chrome client ──

    @Test
    public void otherHostsOpenOutside_ownStaysInside() {
        open();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(a.webView, StartTest.request(OWN + "page2.html")));
        assertNull(shadowOf(a.getApplication()).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(a.webView, StartTest.request("https://example.org/help")));
        assertEquals("https://example.org/help", shadowOf(a.getApplication()).getNextStartedActivity().getDataString());
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(a.webView, StartTest.request("weird://x")));
        assertTrue(logs().contains("ui.open_url      host=x outcome=refused"));
    }

    static WebResourceErrorCompat error(int code, String desc) {
        return new WebResourceErrorCompat() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return desc; }
        };
    }

    @Test
    public void missingOwnResourceAndLoadErrorsAreLoggedAsBootResource() throws Exception {
        open();
        WebViewClientCompat client = (WebViewClientCompat) shadowOf(a.webView).getWebViewClient();
        // The asset handler answers a missing file with an empty response; the WebView then reports the error.
        WebResourceResponse missing = client.shouldInterceptRequest(a.webView, StartTest.request(OWN + "app/missing.js"));
        assertNull(missing.getData());
        client.onReceivedError(a.webView, StartTest.request(OWN + "app/missing.js"), error(-14, "net::ERR_FILE_NOT_FOUND"));
        client.onReceivedError(a.webView, StartTest.request(OWN + "favicon.ico"), error(-14, "x"));
        client.onReceivedError(a.webView, StartTest.request("https://cdn.example.org/x.js"), error(-2, "x"));
        // A request to the own host that no route takes (plain http) is logged where it is intercepted.
        assertNull(client.shouldInterceptRequest(a.webView, StartTest.request("http://appassets.androidplatform.net/a.css")));
        String log = logs();
        assertTrue(log, log.contains("boot.resource    url=" + OWN + "app/missing.js code=-14 main=yes msg=net::ERR_FILE_NOT_FOUND"));
        assertTrue(log.contains("boot.resource    url=http://appassets.androidplatform.net/a.css main=yes"));
        assertFalse(log.contains("favicon"));
        assertFalse(log.contains("cdn.example.org"));
    }

    @Test
    public void consoleMessagesGoToLogOnOneLine() {
        open();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("boom\nat x", OWN + "app.js", 12, ConsoleMessage.MessageLevel.ERROR)));
        chrome.onConsoleMessage(new ConsoleMessage("hello", OWN + "app.js", 3, ConsoleMessage.MessageLevel.LOG));
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("DeviceCfg");
        ShadowLog.LogItem err = null, dbg = null;
        for (ShadowLog.LogItem i : lines) {
            if (i.msg.contains("ui.console") && i.msg.contains("boom")) err = i;
            if (i.msg.contains("ui.console") && i.msg.contains("hello")) dbg = i;
        }
        assertEquals(android.util.Log.ERROR, err.type);
        assertFalse(err.msg.contains("\n"));
        assertTrue(err.msg, err.msg.contains("at=" + OWN + "app.js:12 msg=\"boom at x\""));
        assertEquals(android.util.Log.DEBUG, dbg.type);
    }

    static final class Answer implements GeolocationPermissions.Callback {
        final AtomicReference<String> got = new AtomicReference<>();
        @Override public void invoke(String origin, boolean allow, boolean retain) { got.set(origin + " " + allow + " " + retain); }
    }

    /** The system's answer to the permission dialog, delivered the way Activity receives it. */
    void permissionAnswer(String[] names, int result) {
        Intent data = new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, 7001), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    @Test
    public void geolocationPromptAsksLocationPermissionAndAnswersPage() {
        open();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        Answer denied = new Answer();
        chrome.onGeolocationPermissionsShowPrompt(OWN, denied);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(7001, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, req.requestedPermissions);
        assertNull(denied.got.get());
        permissionAnswer(req.requestedPermissions, -1);
        assertEquals(OWN + " false false", denied.got.get());

        // Approximate location alone is a yes.
        Answer granted = new Answer();
        chrome.onGeolocationPermissionsShowPrompt(OWN, granted);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionAnswer(req.requestedPermissions, 0);
        assertEquals(OWN + " true false", granted.got.get());
        assertTrue(logs().contains("gps.permission   granted=true"));
    }
}
