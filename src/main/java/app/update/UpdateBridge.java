/*
 * Exposes the updater to the page's JavaScript and moves each request off the calling thread.
 * check and the follow-up check after boot run on new named threads, and restart and openFull post
 * work to the activity's UI thread. bootOk rewrites the persisted boot state while holding the
 * store's monitor, the same lock UpdateManager holds when staging a release, so neither overwrites
 * the other's fields.
 */
package app.update;

import android.webkit.JavascriptInterface;

import kz.quanolia.configurator.MainActivity;

import app.bridge.LocalizedText;
import app.bridge.UiActionTask;
import app.bridge.WebAppBridge;
import app.crash.AppLog;
import app.export.BackgroundTask;
import app.export.UpdateStore;

/**
 * Updater methods exposed to the page's JavaScript.
 */
public final class UpdateBridge {
    public final MainActivity activity;
    public final UpdateManager engine;

    public UpdateBridge(UpdateManager engine, MainActivity activity) {
        this.engine = engine;
        this.activity = activity;
    }

    @JavascriptInterface
    public void check(final int requestId) {
        // Returns at once; the check runs on its own thread, and requestId goes to the
        // BackgroundTask along with this bridge.
        new Thread(new BackgroundTask(this, requestId, 1),
                "configurator-update-check").start();
    }

    @JavascriptInterface
    public void restart() {
        AppLog.info("upd.apply", "by=window restart=activity");
        activity.runOnUiThread(new UiActionTask(activity, 1));
    }

    @JavascriptInterface
    public void openFull() {
        AppLog.info("upd.full", "by=window");
        activity.runOnUiThread(new UiActionTask(activity, 2));
    }

    @JavascriptInterface
    public void bootOk() {
        UpdateStore store = engine.store;
        // Holding the store's monitor makes this read-modify-write atomic against the staging
        // block in checkManifest.
        synchronized (store) {
            UpdateState state = store.readState();
            // The page booted: clear the pending-boot flag and the failure count.
            if (state.bootPending || state.failCount != 0) {
                state.bootPending = false;
                AppLog.info("upd.boot_ok",
                        "version=" + (state.version == null ? "factory" : state.version) + " fails=" + state.failCount);
                state.failCount = 0;
                store.writeState(state);
            }
        }
        // Each successful boot starts one check on a fresh thread. checkForUpdate's checking flag
        // keeps it from overlapping a scheduled or manual check.
        new Thread(new UpdateTask(engine, 0), "configurator-update-soon").start();
        // A failed language migration is logged and dropped, so a boot already recorded as good
        // does not turn into an exception thrown back to the page.
        try {
            String previous = LocalizedText.migrateLanguage(activity);
            if (previous != null) {
                AppLog.info("ui.lang", "via=shell lang=ru was=" + previous + " source=page relabel=" + WebAppBridge.runningServices());
            }
        } catch (RuntimeException e) {
            AppLog.warnError("ui.lang", "via=shell source=page outcome=exception", e);
        }
    }

    @JavascriptInterface
    public String status() {
        return engine.buildStatus().toString();
    }
}
