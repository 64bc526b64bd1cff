package kz.quanolia.configurator;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import app.state.AppState;

import app.bridge.AssetFallbackRouter;
import app.bridge.BackAnswerCallback;
import app.bridge.BackCallbackRegistrar;
import app.bridge.BackInvokeCallback;
import app.bridge.BackgroundTask;
import app.bridge.BridgeTask;
import app.bridge.BtLink;
import app.bridge.DownloadSaver;
import app.bridge.FileSaveBridge;
import app.bridge.JsBridge;
import app.bridge.LocalizedText;
import app.bridge.NetworkLink;
import app.bridge.ReplySender;
import app.bridge.RoutingWebViewClient;
import app.bridge.UsbFirmwareClient;
import app.bridge.UsbSerialBridge;
import app.bridge.WebAppBridge;
import app.bridge.WebViewChromeClient;

import app.codec.NetworkListener;
import app.codec.RecordJsBridge;
import app.codec.RecordSender;
import app.codec.RecordSession;

import app.crash.ActivityHost;
import app.crash.AppLog;
import app.crash.BusLogBridge;
import app.crash.CrashHandler;
import app.crash.ExportTask;
import app.crash.RunRecord;

import app.export.RemoteBridge;
import app.export.RemoteSession;
import app.export.ReportExporter;
import app.export.UpdateStore;

import app.update.UpdateBridge;
import app.update.UpdateManager;
import app.update.UpdateState;
import app.update.UpdateTask;

import androidx.webkit.WebViewAssetLoader;

import prefs.UiSettings;

import view.InsetsPadding;
import view.ViewSupport;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Root activity for the QuanoLia configurator.
 *
 * <p>Hosts a single full-screen WebView that loads the web app either from a downloaded
 * release or from the APK's bundled assets, and exposes the native bridges to the page.</p>
 */
public final class MainActivity extends Activity implements ActivityHost {

    private static final String BRIDGE_LOG = "QuanoLiaLog";
    private static final String BRIDGE_FIRMWARE = "QuanoLiaFirmware";

    public WebView webView;
    public UpdateManager updateManager;
    // USB serial bridge, kept so it is closed when the window dies.
    public UsbSerialBridge usbBridge;
    public BtLink btBridge;
    public NetworkLink netBridge;
    // File-save bridge, kept so a save waiting on the system "save as" dialog can be finished
    // with the chosen destination.
    public FileSaveBridge filesBridge;
    public UsbFirmwareClient firmwareBridge;
    public WebAppBridge appBridge;
    public BusLogBridge logBridge;
    public JsBridge jsBridge;

    // Pending <input type=file> upload.
    public ValueCallback filePathCallback;

    // Set, the next onStop does not record a session exit.
    public boolean exitReported;
    /**
     * When set, the next onStop does not record an exit. Both guards are cleared on every
     * onResume.
     */
    public boolean ignoreStop;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // Keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // With file and content access off, the page is served only through the https asset origin
        // loaded below.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setTextZoom(100);
        // Enable Chrome DevTools inspection for debug builds.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // ── Online update ──
        // If a downloaded release exists it is loaded; otherwise the APK's bundled assets
        // are used (factory fallback).
        updateManager = new UpdateManager(this, new ReplySender(this));

        // ── Boot bookkeeping for the current release ──
        //  • A staged release that is not marked bad and has an index.html becomes current
        //    and its fail counter is reset.
        //  • If the previous boot is still pending, the fail counter grows; on the second
        //    failure the release is marked bad and the first older good release from the
        //    store takes over, else the factory bundle.
        //  • A current release without index.html or not newer than the APK falls back to
        //    the factory bundle; a staged release not newer than the APK is dropped.
        UpdateStore stateStore = updateManager.store;
        UpdateState updateState;
        // The whole read-modify-write of the update state runs under the store's lock, so no other
        // writer can slip in between readState and writeState. Every step below edits the same state
        // and is saved once.
        synchronized (stateStore) {
            updateState = stateStore.readState();
            if (updateState.stagedVersion != null) {
                String staged = updateState.stagedVersion;
                String fromVersion = updateState.version != null ? updateState.version : "factory";
                // The staged slot is cleared whether or not the release is promoted, so a bad or
                // incomplete stage is discarded rather than retried.
                updateState.stagedVersion = null;
                if (!updateState.badVersions.contains(staged)
                        && new File(stateStore.getReleaseDir(staged), "index.html").isFile()) {
                    updateState.version = staged;
                    updateState.failCount = 0;
                    AppLog.info("upd.apply", "from=" + fromVersion + " to=" + staged);
                }
            }
            if (updateState.bootPending) {
                String failedVersion = updateState.version;
                // Only a downloaded release counts failures; factory boots never do. For example,
                // with failCount 0, the first unfinished boot raises it to 1 and keeps the
                // release. The next unfinished boot raises it to 2, which marks the release bad
                // and rolls back.
                if (failedVersion != null && ++updateState.failCount >= 2) {
                    // Mark the release bad and go back to an older one, else factory.
                    updateState.badVersions.add(failedVersion);
                    String next = null;
                    // updateState.version still holds the failed release here. The loop takes the first
                    // listed release that is not bad and older than the failed one, so which
                    // release wins depends on the order listReleases returns.
                    for (String release : stateStore.listReleases()) {
                        if (updateState.badVersions.contains(release)) continue;
                        if (updateState.version == null || ReportExporter.compareVersions(release, updateState.version) < 0) {
                            next = release;                        // First older release that is not bad.
                            break;
                        }
                    }
                    updateState.version = next;
                    updateState.failCount = 0;
                    AppLog.warn("upd.rollback", "from=" + failedVersion + " to="
                            + (updateState.version != null ? updateState.version : "factory") + " fails=" + 2);
                }
            }
            // The active release vanished – factory.
            if (updateState.version != null
                    && !new File(stateStore.getReleaseDir(updateState.version), "index.html").isFile()) {
                AppLog.warn("upd.factory", "reason=release-gone was=" + updateState.version);
                updateState.version = null;
                updateState.failCount = 0;
            }
            // A release that is not newer than the APK's own bundle is dropped.
            final String apkVersion = stateStore.readVersion();
            // A tie also falls back to factory: a release of the same version as the APK bundle is
            // dropped in favour of the bundled copy.
            if (updateState.version != null
                    && ReportExporter.compareVersions(updateState.version, apkVersion) <= 0) {
                AppLog.info("upd.factory", "reason=apk-not-older factory=" + apkVersion
                        + " was=" + updateState.version);
                updateState.version = null;
                updateState.failCount = 0;
            }
            if (updateState.stagedVersion != null
                    && ReportExporter.compareVersions(updateState.stagedVersion, apkVersion) <= 0) {
                AppLog.info("upd.factory", "reason=pending-not-newer had=" + updateState.stagedVersion
                        + " factory=" + apkVersion);
                updateState.stagedVersion = null;
            }
            // This boot counts as pending.
            updateState.bootPending = true;
            stateStore.writeState(updateState);
        }
        // What is running this session.
        String bootRelease = updateState.version;
        // The index.html check is repeated outside the lock. bootDir stays null, meaning factory,
        // unless the file exists.
        File bootDir = null;
        if (bootRelease != null) {
            File releaseDir = stateStore.getReleaseDir(bootRelease);
            if (new File(releaseDir, "index.html").isFile()) bootDir = releaseDir;
        }
        // Without a usable release directory, the version is taken from the APK bundle.
        String bootVersion = bootDir != null ? bootDir.getName() : updateManager.store.readVersion();
        boolean bootFactory = bootDir == null;
        // This is read back after the locked block, so it shows the fail count as just saved.
        int bootFails = updateManager.store.readState().failCount;
        // The session log is already open – update its header and write the boot line.
        synchronized (relay.UpdateManager.class) {
            try {
                RunRecord current = relay.UpdateManager.current;
                if (current != null) {
                    relay.UpdateManager.current = new RunRecord(current.runId, current.startedAt, current.exitReason,
                            current.exitAt, current.detail, bootVersion, bootFactory, bootFails,
                            current.apk, current.shell);
                    relay.UpdateManager.saveSession();
                    AppLog.debugRaw(relay.UpdateManager.formatLine('I', "session.boot",
                            "run=" + relay.UpdateManager.current.runId + " app=" + relay.UpdateManager.quote(bootVersion) + " src="
                            + (bootFactory ? "\u0437\u0430\u0432\u043e\u0434\u0441\u043a\u043e\u0439"
                            : "\u0441\u043a\u0430\u0447\u0430\u043d\u043d\u044b\u0439") + " fails=" + bootFails));
                }
            } catch (Throwable ignored) { }
        }

        // Serve the downloaded release first, with the bundled assets as fallback.
        WebViewAssetLoader.PathHandler defaultAssets = new WebViewAssetLoader.AssetsPathHandler(this);
        // This is null in factory mode, and the router then serves only the bundled assets.
        WebViewAssetLoader.PathHandler releaseAssets = bootDir != null
                ? new WebViewAssetLoader.InternalStoragePathHandler(this, bootDir) : null;
        WebViewAssetLoader activeAssets = new WebViewAssetLoader.Builder().addPathHandler("/",
                new AssetFallbackRouter(releaseAssets, defaultAssets)).build();
        AppLog.info("boot.bundle", "kind=" + (bootDir != null ? "downloaded" : "factory")
                + " version=" + (bootDir != null ? bootDir.getName() : "apk"));

        webView.setWebViewClient(new RoutingWebViewClient(this, activeAssets));
        webView.setWebChromeClient(new WebViewChromeClient(this));
        webView.setDownloadListener(new DownloadSaver(this));
        usbBridge = new UsbSerialBridge(this, webView);
        btBridge = new BtLink(this, webView);
        netBridge = new NetworkLink(this, webView);
        filesBridge = new FileSaveBridge(this, webView);
        firmwareBridge = new UsbFirmwareClient(this, webView);
        appBridge = new WebAppBridge(this);
        logBridge = new BusLogBridge(this);
        // Cleared again in onDestroy.
        CrashHandler.shell = new ReplySender(this);
        jsBridge = new JsBridge(webView);
        webView.addJavascriptInterface(new UpdateBridge(updateManager, this), "QuanoLiaUpdate");
        webView.addJavascriptInterface(usbBridge, "QuanoLiaUsb");
        webView.addJavascriptInterface(btBridge, "QuanoLiaBt");
        webView.addJavascriptInterface(netBridge, "QuanoLiaNet");
        webView.addJavascriptInterface(filesBridge, "QuanoLiaFiles");
        webView.addJavascriptInterface(appBridge, "QuanoLiaApp");
        webView.addJavascriptInterface(logBridge, BRIDGE_LOG);
        webView.addJavascriptInterface(firmwareBridge, BRIDGE_FIRMWARE);
        // Register the shell with the remote session.
        RemoteSession.setShell(new AppState(this));
        webView.addJavascriptInterface(new RemoteBridge(this, new ReplySender(this)),
                "QuanoLiaBridge");
        webView.addJavascriptInterface(new RecordJsBridge(this, new ReplySender(this)),
                "QuanoLiaRecord");
        // It is a daemon thread, so it never keeps the process alive.
        Thread recordScan = new Thread(new BackgroundTask(this, 0), "record-start");
        recordScan.setDaemon(true);
        recordScan.start();
        // Watch the default network for the record sender (registered once).
        synchronized (RecordSender.class) {
            // The listener is static, so it is registered once per process. onDestroy unregisters
            // it and clears it, which lets a recreated activity register again.
            if (RecordSender.listener == null) {
                Context appContext = getApplicationContext();
                ConnectivityManager cm = (ConnectivityManager)
                        appContext.getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkListener listener = new NetworkListener(appContext);
                    try {
                        // If registration throws, listener stays null, and the next onCreate tries
                        // again.
                        cm.registerDefaultNetworkCallback(listener);
                        RecordSender.listener = listener;
                    } catch (RuntimeException e) {
                        AppLog.info("rec.send", "outcome=no-net-watch " + UsbSerialBridge.formatError(e));
                    }
                }
            }
        }

        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.addView(webView, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        ViewSupport.attach(root, new InsetsPadding());

        // Android 13+: back goes through the OnBackInvokedDispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below Android 13, back arrives through onBackPressed instead.
            BackCallbackRegistrar.register(getOnBackInvokedDispatcher(), new BackInvokeCallback(this));
        }

        UiSettings settings = LocalizedText.getSettings(this);
        // The change is made under the settings' own lock.
        synchronized (settings) {
            settings.languageSettled = false;
        }
        // appassets.androidplatform.net is the WebViewAssetLoader domain. Requests to it are
        // answered from activeAssets by RoutingWebViewClient.
        webView.loadUrl("https://appassets.androidplatform.net/index.html");
        // Start the periodic update checks.
        updateManager.startScheduler();
    }

    /** Flushes the log. */
    @Override public final void onPause() {
        super.onPause();
        // Pending log lines are written out whenever the activity is paused.
        AppLog.flush();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Logging is set up again on every resume.
        AppLog.init(this);
        // Reset the stop guards.
        ignoreStop = false;
        exitReported = false;
        // A session with a recorded exit is live again: clear its exit.
        synchronized (relay.UpdateManager.class) {
            try {
                RunRecord current = relay.UpdateManager.current;
                // An empty exitReason means no exit is recorded. A session that went to the
                // background and came back has its exit kind, time and note cleared.
                if (current != null && relay.UpdateManager.sessionFile != null && !current.exitReason.isEmpty()) {
                    relay.UpdateManager.current = new RunRecord(current.runId, current.startedAt, "", 0L, "",
                            current.release, current.factory, current.bootFails,
                            current.apk, current.shell);
                    relay.UpdateManager.saveSession();
                }
            } catch (Throwable ignored) { }
        }
        // Check for updates when the last check is more than an hour old.
        if (updateManager != null
                && System.currentTimeMillis() - updateManager.lastCheckMillis
                        > DateUtils.HOUR_IN_MILLIS) {
            new Thread(new UpdateTask(updateManager, 0), "quanolia-update-soon").start();
        }
        RecordSender.startSend(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Record the session exit: "ok" when finishing, otherwise "bg".
        if (!ignoreStop && !isChangingConfigurations() && !exitReported) {
            relay.UpdateManager.closeSession(
                    isFinishing() ? "ok" : "bg",
                    isFinishing() ? "" : "\u0441\u0432\u0451\u0440\u043d\u0443\u0442");
        }
    }

    // Runs after the answer to the pending permission request.
    public Runnable pendingPermissionAction;

    @Override
    public final boolean hasPermission(int apiLevel, String permission) {
        // Below apiLevel the permission is treated as granted without asking.
        return Build.VERSION.SDK_INT < apiLevel
                || ReportExporter.permissionState(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final void requestPermission(String permission, int apiLevel, Runnable onGranted) {
        if (Build.VERSION.SDK_INT >= apiLevel
                && ReportExporter.permissionState(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Held until onRequestPermissionsResult with request code 7001 runs it. A newer
            // request overwrites an older one that has not been answered yet.
            pendingPermissionAction = onGranted;
            ActivityCompat.requestPermissions(this, new String[]{permission}, 7001);
            return;
        }
        onGranted.run();
    }

    /**
     * Hands the hardware BACK key to the page.
     *
     * <p>Without a window, or when {@code evaluateJavascript} is refused, the task is moved
     * to the background. The answer callback and the task posted after 1 s share a flag so
     * that only one path acts.
     */
    @Override public final void handleBack() {
        WebView wv = webView;
        if (wv == null) {
            AppLog.warn("ui.back", "answer=no-window outcome=folded");
            moveToBack();
            return;
        }
        final AtomicBoolean done = new AtomicBoolean(false);
        // The page gets 1 s to answer. The delayed task, the answer callback and the catch below
        // all share done, and only the one that flips it first acts.
        wv.postDelayed(new BridgeTask(this, done, 2), 1000);
        try {
            wv.evaluateJavascript(
                    "window.__quanoliaBack ? window.__quanoliaBack() : false",
                    new BackAnswerCallback(this, done));
        } catch (Exception e) {
            if (done.compareAndSet(false, true)) {
                AppLog.warnError("ui.back", "answer=refused outcome=folded", e);
                moveToBack();
            }
        }
    }

    /** Fold the task to the background without touching the WebView (safe even when destroyed). */
    public final void moveToBack() {
        // This never touches the WebView, so it also works after onDestroy has cleared it.
        if (!isFinishing() && !isDestroyed()) moveTaskToBack(true);
    }

    @Override public final void onBackPressed() { handleBack(); }

    // File chooser for a page's <input type=file> upload.
    public static final int FILE_PICKER_REQUEST_CODE = 7002;

    // System "save as" dialog for a file save from the page.
    public static final int SAVE_FILE_REQUEST_CODE = 7003;

    // Destination chosen for the log export.
    public static final int EXPORT_LOG_REQUEST_CODE = 7004;

    @Override
    public final void onDestroy() {
        if (updateManager != null) {
            // Shut down under the manager's lock and set to null, so the scheduler is stopped only
            // once.
            synchronized (updateManager) {
                if (updateManager.scheduler != null) {
                    updateManager.scheduler.shutdownNow();
                    updateManager.scheduler = null;
                }
            }
        }
        if (usbBridge != null) usbBridge.close();
        if (btBridge != null) btBridge.close();
        if (netBridge != null) netBridge.close();
        CrashHandler.shell = null;
        // The window is gone – end the remote session that may still be active.
        if (RemoteSession.isActive()) RemoteSession.end("window-gone");
        // Same for an open record.
        RecordSession session = RecordSession.current;
        if (session != null && !session.finished) RecordSession.requestClose("window-gone");
        // Unregister the NetworkCallback.
        synchronized (RecordSender.class) {
            NetworkListener listener = RecordSender.listener;
            RecordSender.listener = null;
            if (listener != null) {
                ConnectivityManager cm = (ConnectivityManager)
                        getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) {
                    try { cm.unregisterNetworkCallback(listener); } catch (RuntimeException ignored) { }
                }
            }
        }
        RemoteSession.setShell(null);
        if (webView != null) {
            // The flush is asked for while the WebView is alive; no answer is awaited before
            // destroy.
            try { webView.evaluateJavascript(
                    "window.__quanoliaFlush && window.__quanoliaFlush()", null); }
            catch (Throwable t) {
                AppLog.warnError("ui.bridge", "outcome=flush-refused", t);
            }
            webView.onPause();
            webView.destroy();
            // Once this is null, handleBack takes the no-window path.
            webView = null;
        }
        super.onDestroy();
    }

    /** Completes the log export, the file save or the page's file upload. */
    @Override
    public final void onActivityResult(int request, int result, Intent data) {
        if (request == EXPORT_LOG_REQUEST_CODE) {
            Uri destination = (result == RESULT_OK && data != null) ? data.getData() : null;
            // Cancel the task still scheduled for this request.
            if (ReportExporter.saveTimeout != null) {
                if (ReportExporter.handler == null) {
                    ReportExporter.handler = new Handler(Looper.getMainLooper());
                }
                ReportExporter.handler.removeCallbacks(ReportExporter.saveTimeout);
                ReportExporter.saveTimeout = null;
            }
            int requestId = ReportExporter.lastRequestId;
            File exportFile = ReportExporter.exportFile;
            ActivityHost host = ReportExporter.activityHost;
            ContentResolver resolver = ReportExporter.contentResolver;
            // The pending export is read and cleared in one go, so a repeated result for the same
            // request finds nothing to do. A null export file or resolver means no export is
            // waiting, and the result is ignored.
            ReportExporter.lastRequestId = -1;
            ReportExporter.exportFile = null;
            ReportExporter.activityHost = null;
            ReportExporter.contentResolver = null;
            if (exportFile != null && resolver != null) {
                // A cancelled or failed picker is answered with an error instead of starting the
                // write.
                if (destination == null) {
                    ReportExporter.sendReply(host, requestId,
                            ReportExporter.errorJson("\u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e"));
                    return;
                }
                // Writing runs off the main thread.
                new Thread(
                        new ExportTask(exportFile, resolver, destination, host, requestId),
                        "quanolia-log-write").start();
            }
            return;
        }
        if (request == SAVE_FILE_REQUEST_CODE) {
            // Resolves the page call parked while the system dialog was on top.
            FileSaveBridge saveBridge = filesBridge;
            if (saveBridge != null) {
                Uri uri = (result == RESULT_OK && data != null) ? data.getData() : null;
                // The activity, id, bytes and name are copied out before the pending fields are
                // cleared below.
                Context activity = saveBridge.activity; int id = saveBridge.pendingId;
                byte[] bytes = saveBridge.pendingBytes; String name = saveBridge.pendingName;
                // Measure before the pending state is reset.
                long ms = saveBridge.startedAt == 0 ? 0 : SystemClock.elapsedRealtime() - saveBridge.startedAt;
                // The pending state is reset before any write. An id of -1 afterwards means no
                // page call is waiting.
                saveBridge.pendingId = -1; saveBridge.pendingBytes = null; saveBridge.startedAt = 0;
                if (id >= 0) {
                    JsBridge page = saveBridge.jsBridge;
                    if (uri == null || bytes == null) {
                        AppLog.info("files.save", "via=saf outcome=cancel ext="
                                + FileSaveBridge.fileExtension(name) + " ms=" + ms);
                        page.settle(id, JsBridge.errorResult("\u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e"));
                        return;
                    }
                    try {
                        // The bytes are written on the main thread. A null stream is turned into
                        // an exception so it takes the same error path.
                        try (OutputStream os = activity.getContentResolver().openOutputStream(uri)) {
                            if (os == null) throw new IllegalStateException(
                                    "\u043f\u043e\u0442\u043e\u043a \u0437\u0430\u043f\u0438\u0441\u0438 \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u0441\u044f");
                            os.write(bytes);
                            os.flush();
                        }
                        AppLog.info("files.save", "via=saf outcome=ok ext="
                                + FileSaveBridge.fileExtension(name) + " bytes="
                                + bytes.length + " ms=" + ms);
                        // Prefer the name reported by the provider; a failed lookup keeps the
                        // suggested name.
                        try (Cursor cur = activity.getContentResolver().query(uri,
                                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                            String provided = null;
                            if (cur != null && cur.moveToFirst()) {
                                int col = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                provided = col >= 0 ? cur.getString(col) : null;
                            }
                            // An empty provider name also keeps the suggested name.
                            if (provided != null && !provided.isEmpty()) name = provided;
                            else AppLog.warn("files.save", "via=saf outcome=name_fallback ext="
                                    + FileSaveBridge.fileExtension(name) + " why="
                                    + (cur == null ? "no_cursor" : "no_name"));
                        } catch (Exception e) {
                            AppLog.warn("files.save", "via=saf outcome=name_fallback ext="
                                    + FileSaveBridge.fileExtension(name) + " "
                                    + UsbSerialBridge.formatError(e));
                        }
                    } catch (Exception e) {
                        AppLog.warn("files.save", "via=saf outcome=exception ext="
                                + FileSaveBridge.fileExtension(name) + " bytes="
                                + bytes.length + " ms=" + ms + " " + UsbSerialBridge.formatError(e));
                        page.settle(id, JsBridge.errorResult(
                                "\u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0444\u0430\u0439\u043b"));
                        return;
                    }
                    // Success is settled with the provider's display name when it could be read,
                    // otherwise with the suggested name.
                    page.settle(id, JsBridge.okResult(name));
                }
            }
            return;
        }
        if (request != FILE_PICKER_REQUEST_CODE) {
            // Any other request code is passed on to the default handling.
            super.onActivityResult(request, result, data);
            return;
        }
        Uri uri = (result == RESULT_OK && data != null) ? data.getData() : null;
        // The pending upload callback is taken out before the chosen file is handed back.
        ValueCallback callback = filePathCallback;
        // The callback is cleared before it is called, so it is answered exactly once. A null
        // value tells the WebView the picker was cancelled.
        filePathCallback = null;
        if (callback != null) {
            callback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        }
    }

    @Override
    public final void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // 7001 is the request code used by requestPermission.
        if (request == 7001) {
            Runnable action = pendingPermissionAction;
            pendingPermissionAction = null;
            // This runs whether the permission was granted or denied. The action must check
            // hasPermission itself.
            if (action != null) action.run();
        }
    }

}
