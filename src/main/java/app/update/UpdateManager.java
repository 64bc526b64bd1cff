/*
 * Decides whether a newer web-app release should be staged and reports the outcome as a JSON
 * status. checkForUpdate screens for missing keys, a connected adapter and a check already in
 * flight, then calls checkManifest. checkManifest fetches and signature-checks the manifest,
 * validates it, and then either settles on an up-to-date, shell-required or ready outcome or
 * downloads and unpacks the release. Outcomes sit in volatile fields that buildStatus reads on
 * other threads. Persisted state is re-read and rewritten under the UpdateStore monitor, and
 * startScheduler repeats the check on a background executor.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONObject;

import app.bridge.BtLink;
import app.bridge.NetworkLink;
import app.bridge.ReplySender;
import app.bridge.UsbSerialBridge;
import app.crash.AppLog;
import app.codec.AppSupport;
import app.export.ReportExporter;
import app.export.UpdateStore;
import app.signature.SignatureVerifier;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;

public final class UpdateManager {
    /** Six hours between scheduled checks. */
    static final long CHECK_INTERVAL_SECONDS = 21_600L;

    public final Context context;
    public final UpdateStore store;
    /** Release keys by key id. */
    public final LinkedHashMap<String, byte[]> keyRing;
    public final String baseUrl;
    public final String channel;
    public final String shellVersion;
    /** Kind of full installer this build uses ("apk" or "play"). */
    public final String fullKind;
    public final ReplySender shell;

    /** At most one check runs at a time. */
    public final AtomicBoolean checking = new AtomicBoolean(false);

    /** Last check results — read by {@link #buildStatus()} on other threads, so volatile. */
    public volatile String state = "idle";
    public volatile String message = "";
    /** Newer full-installer version/url offered by the last manifest, or null. */
    public volatile JSONObject shellUpdate;
    /** Release staged by a check in this process. */
    public volatile String readyVersion;

    /**
     * Wall-clock time at which the last check ended, written in checkForUpdate's finally block; it
     * holds the construction time until a check finishes.
     */
    public volatile long lastCheckMillis;
    /**
     * Created at most once, because startScheduler is synchronized and returns early when this is
     * already set.
     */
    public ScheduledExecutorService scheduler;

    /** The installed APK's versionName. */
    public final String apkVersion;

    public UpdateManager(MainActivity activity, ReplySender shell) {
        this.context = activity.getApplicationContext();
        this.store = new UpdateStore(context);
        this.keyRing = new LinkedHashMap<>();
        // The update server root comes from a system property and falls back to a built-in
        // default; checkManifest appends the /updates/<channel> paths to it.
        this.baseUrl = System.getProperty("quanolia.update_url", "https://updates.example");
        this.channel = "stable";
        this.shellVersion = "1.15.0";
        this.fullKind = "apk";
        this.shell = shell;
        String versionName = "0.0.0";
        // A missing package entry or a null versionName both leave "0.0.0", so apkVersion is never
        // null when it is compared with an offered installer version.
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName == null) versionName = "0.0.0";
        } catch (Exception ignored) {}
        this.apkVersion = versionName;
        this.lastCheckMillis = System.currentTimeMillis();
    }

    // ---- the check ----

    public static String utcNow() {
        // A new formatter on every call keeps concurrent callers from sharing SimpleDateFormat
        // state. Pinning it to UTC makes the trailing literal Z true.
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }

    /** Runs one check unless updates are disabled, an adapter is connected
     *  or a check is already running; returns the resulting status. */
    public final JSONObject checkForUpdate() {
        // With no release keys nothing is fetched; buildStatus then reports the state as disabled.
        if (keyRing.isEmpty()) {
            return buildStatus();
        }
        // Connection checks run in this order: Bluetooth socket, then network socket, then USB
        // port. The first link found open sets the busy state and ends the check before any
        // network traffic.
        if (shell != null) {
            MainActivity activity = shell.activity;
            BtLink btLink = activity.btBridge;
            boolean btConnected = false;
            // Each link's field is read under that link's own monitor, presumably the lock its
            // connect and close code holds.
            if (btLink != null) { synchronized (btLink) { btConnected = btLink.socket != null; } }
            if (btConnected) {
                state = "busy";
                message = "\u0414\u043b\u044f \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u0441\u044c \u043e\u0442 \u0430\u0434\u0430\u043f\u0442\u0435\u0440\u0430";
                return buildStatus();
            }
            NetworkLink networkLink = activity.netBridge;
            if (networkLink != null) {
                boolean connected;
                synchronized (networkLink) {
                    connected = networkLink.socket != null;
                }
                if (connected) {
                    state = "busy";
                    message = "\u0414\u043b\u044f \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u0441\u044c \u043e\u0442 \u0430\u0434\u0430\u043f\u0442\u0435\u0440\u0430";
                    return buildStatus();
                }
            }
            UsbSerialBridge usbBridge = activity.usbBridge;
            if (usbBridge != null) {
                boolean connected;
                synchronized (usbBridge) {
                    connected = usbBridge.port != null;
                }
                if (connected) {
                    state = "busy";
                    message = "\u0414\u043b\u044f \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u0441\u044c \u043e\u0442 \u0430\u0434\u0430\u043f\u0442\u0435\u0440\u0430";
                    return buildStatus();
                }
            }
        }
        // Only the caller that flips the flag from false to true runs the check. A concurrent
        // caller gets the checking state and leaves message untouched.
        if (!checking.compareAndSet(false, true)) {
            state = "checking";
            return buildStatus();
        }
        try {
            state = "checking";
            message = "";
            checkManifest();
        } catch (UpdateException ex) {
            state = "error";
            message = ex.getMessage();
            AppLog.warnError("upd.check", "channel=" + channel + " decision=failed", ex);
        } catch (Exception ex) {
            state = "error";
            message = "\u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u044f\u044f \u043e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f";
            AppLog.log('E', "upd.check", AppLog.describeError("channel=" + channel + " decision=exception", ex));
        } finally {
            lastCheckMillis = System.currentTimeMillis();
            store.saveCheckedAt(utcNow());
            checking.set(false);
        }
        return buildStatus();
    }

    /** One INFO line per check with the full decision context. */
    public final void logDecision(String have, String offered, String minAndroid,
                             String decision, String reason, long started) {
        // The duration comes from elapsedRealtime, which is monotonic, so wall-clock changes
        // during a check cannot skew it. An empty reason adds no reason field.
        AppLog.info("upd.check", new StringBuilder()
                .append("channel=").append(channel)
                .append(" have=").append(have)
                .append(" offered=").append(offered)
                .append(" min_android=").append(minAndroid == null || minAndroid.isEmpty()
                        ? "\u2014" : minAndroid)      // em dash = not set
                .append(" shell=").append(shellVersion)
                .append(" decision=").append(decision)
                .append(reason.isEmpty() ? "" : " reason=" + reason)
                .append(" ms=").append(SystemClock.elapsedRealtime() - started).toString());
    }

    /** The store page for a Play build, otherwise the offered installer URL
     *  or the base URL. */
    public final Intent storeIntent() {
        String address;
        if ("play".equals(fullKind)) {
            address = "market://details?id=" + context.getPackageName();
        } else {
            // An empty or missing url in the offer falls back to baseUrl, so the intent always
            // gets an address.
            address = shellUpdate != null && !shellUpdate.optString("url", "").isEmpty()
                    ? shellUpdate.optString("url") : baseUrl;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        // The context is the application context, and Android requires NEW_TASK to start an
        // activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Fetch, verify, decide, download — everything short of a process start. */
    public final void checkManifest() throws IOException, UpdateException {
        long started = SystemClock.elapsedRealtime();
        String root = baseUrl + "/updates/" + channel;
        // The manifest and its signature are both fetched before any key is consulted; the limits
        // passed here match the size checks made later on the bytes.
        byte[] manifest = relay.UpdateManager.fetchBytes(root + "/manifest.json", 65536, null);
        byte[] sig = relay.UpdateManager.fetchBytes(root + "/manifest.json.sig", 4096, null);
        if (keyRing.isEmpty())
            throw new UpdateException(
                    "\u0432 \u043e\u0431\u043e\u043b\u043e\u0447\u043a\u0435 \u043d\u0435\u0442 \u043d\u0438 \u043e\u0434\u043d\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430 \u0432\u044b\u043f\u0443\u0441\u043a\u0430 — \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043d\u0435\u0447\u0435\u043c");

        // The signature file is {key_id: <b64 sig>}; the first embedded key
        // with an entry there must verify the manifest.
        if (sig.length > 4096)
            throw new UpdateException("\u0444\u0430\u0439\u043b \u043f\u043e\u0434\u043f\u0438\u0441\u0438 \u043d\u0435\u043f\u0440\u0430\u0432\u0434\u043e\u043f\u043e\u0434\u043e\u0431\u043d\u043e \u0432\u0435\u043b\u0438\u043a");
        JSONObject sigMap;
        try { sigMap = new JSONObject(new String(sig, "UTF-8")); }
        catch (Exception e) { throw new UpdateException(
                "\u0444\u0430\u0439\u043b \u043f\u043e\u0434\u043f\u0438\u0441\u0438 \u043d\u0435 JSON \u0432\u0438\u0434\u0430 {key_id: \u043f\u043e\u0434\u043f\u0438\u0441\u044c}"); }
        // Keys are tried in the ring's insertion order. Keys with no entry in the signature map
        // are skipped, and the first key that has one decides the result.
        boolean verified = false;
        String keyId = null;
        for (Map.Entry<String, byte[]> entry : keyRing.entrySet()) {
            String b64 = sigMap.optString(entry.getKey(), "");
            if (b64.isEmpty()) continue;
            byte[] sigBytes;
            try { sigBytes = Base64.decode(b64, Base64.DEFAULT); }
            catch (IllegalArgumentException ex) { throw new UpdateException(
                    "\u043f\u043e\u0434\u043f\u0438\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043d\u0435 \u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f"); }
            SignatureVerifier verifier = new SignatureVerifier();
            Ed25519PublicKeyParameters publicKey = new Ed25519PublicKeyParameters(entry.getValue());
            verifier.reset();
            verifier.write(manifest, 0, manifest.length);
            verified = verifier.verify(publicKey, sigBytes);
            // A bad signature from the first matching key ends the check; later keys in the ring
            // are not tried as a fallback.
            if (!verified) throw new UpdateException(
                    "\u043f\u043e\u0434\u043f\u0438\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043d\u0435 \u0441\u043e\u0448\u043b\u0430\u0441\u044c (\u043a\u043b\u044e\u0447 " + entry.getKey() + ")");
            keyId = entry.getKey();
            break;
        }
        // Reached when no key in the ring has an entry in the signature map.
        if (!verified)
            throw new UpdateException(
                    "\u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d\u043e \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u043c \u043a\u043b\u044e\u0447\u043e\u043c");

        // The manifest's size and JSON form are checked only after its signature has verified over
        // the raw bytes.
        if (manifest.length > 65536)
            throw new UpdateException(
                    "\u043c\u0430\u043d\u0438\u0444\u0435\u0441\u0442 \u043d\u0435\u043f\u0440\u0430\u0432\u0434\u043e\u043f\u043e\u0434\u043e\u0431\u043d\u043e \u0432\u0435\u043b\u0438\u043a");
        JSONObject manifestJson;
        try { manifestJson = new JSONObject(new String(manifest, "UTF-8")); }
        catch (Exception e) {
            throw new UpdateException(
                    "\u043c\u0430\u043d\u0438\u0444\u0435\u0441\u0442 \u043d\u0435 \u0440\u0430\u0437\u043e\u0431\u0440\u0430\u043b\u0441\u044f \u043a\u0430\u043a JSON");
        }
        // A missing schema reads as -1, so only an explicit schema 1 passes.
        if (manifestJson.optInt("schema", -1) != 1)
            throw new UpdateException(
                    "\u043c\u0430\u043d\u0438\u0444\u0435\u0441\u0442 \u0441\u0445\u0435\u043c\u044b " + manifestJson.optInt("schema", -1)
                    + ", \u0430 \u043e\u0431\u043e\u043b\u043e\u0447\u043a\u0430 \u043f\u043e\u043d\u0438\u043c\u0430\u0435\u0442 1");
        String manifestChannel = manifestJson.optString("channel", "");
        // The manifest must name the same channel as the URL it was fetched from, so a signed
        // manifest from another channel cannot be replayed here.
        if (!manifestChannel.equals(channel))
            throw new UpdateException(
                    "\u043c\u0430\u043d\u0438\u0444\u0435\u0441\u0442 \u043a\u0430\u043d\u0430\u043b\u0430 \u00ab" + manifestChannel
                    + "\u00bb, \u0430 \u043c\u044b \u043d\u0430 \u00ab" + channel + "\u00bb");
        // Either section may be missing; a null app section ends in the no-app outcome below, and
        // a null android section means no installer offer.
        ManifestEntry appRel = AppSupport.parseUpdate(manifestJson.optJSONObject("app"), "app");
        ManifestEntry androidRel = AppSupport.parseUpdate(manifestJson.optJSONObject("android"), "android");
        AppLog.info("upd.manifest", "channel=" + channel + " key=" + keyId
                + " bytes=" + manifest.length + " sig=ok");

        // The full-installer offer: Play builds get none; otherwise it is
        // offered when newer than the installed APK.
        JSONObject offer = null;
        // Play builds never receive an offer. Otherwise there is an offer only when
        // compareVersions ranks the android version above the installed APK.
        if (!"play".equals(fullKind) && androidRel != null
                && ReportExporter.compareVersions(androidRel.version, apkVersion) > 0) {
            offer = new JSONObject();
            try {
                offer.put("version", androidRel.version);
                offer.put("url", androidRel.url);
                offer.put("mandatory", androidRel.mandatory);
            } catch (Exception ignored) {}
        }
        // Overwritten after every verified manifest, so an offer that is no longer newer is
        // cleared to null rather than left over from an earlier check.
        shellUpdate = offer;

        UpdateState saved = store.readState();
        // The running version comes from the persisted state, or from store.readVersion() when the
        // state holds none (the bundled version).
        String current = saved.version != null ? saved.version : store.readVersion();
        if (appRel == null) {
            state = "uptodate";
            message = "\u0432 \u043a\u0430\u043d\u0430\u043b\u0435 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442 \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441\u0430";
            logDecision(current, "\u2014", "", "skip", "no-app", started);
            return;
        }
        // A release marked bad on this device is never offered again.
        if (saved.badVersions.contains(appRel.version)) {
            state = "uptodate";
            message = "\u0432\u044b\u043f\u0443\u0441\u043a " + appRel.version
                    + " \u043f\u043e\u043c\u0435\u0447\u0435\u043d \u043d\u0435\u0433\u043e\u0434\u043d\u044b\u043c \u043d\u0430 \u044d\u0442\u043e\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435";
            logDecision(current, appRel.version, appRel.minAndroid, "skip",
                    "marked-bad", started);
            return;
        }
        // Anything that compareVersions ranks as equal to or below the running version is skipped.
        if (ReportExporter.compareVersions(appRel.version, current) <= 0) {
            state = "uptodate";
            message = "\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u0432\u0435\u0440\u0441\u0438\u044f ("
                    + current + ")";
            logDecision(current, appRel.version, appRel.minAndroid, "skip",
                    "not-newer", started);
            return;
        }
        // A release without min_android is never served; one that needs a
        // newer shell ends in shell_required.
        if (appRel.minAndroid.isEmpty()) {
            state = "uptodate";
            message = "\u0432\u044b\u043f\u0443\u0441\u043a " + appRel.version
                    + " \u043d\u0435 \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d";
            logDecision(current, appRel.version, appRel.minAndroid, "skip",
                    "no-min-android", started);
            return;
        }
        // The shell must be at least minAndroid. When compareVersions ranks shellVersion below it,
        // the release is neither downloaded nor staged, and the user is pointed at a full update.
        if (ReportExporter.compareVersions(shellVersion, appRel.minAndroid) < 0) {
            state = "shell_required";
            message = "\u0432\u0435\u0440\u0441\u0438\u044f " + appRel.version
                    + " \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043d\u0435 \u043d\u0438\u0436\u0435 "
                    + appRel.minAndroid
                    + " \u2014 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0443 \u0446\u0435\u043b\u0438\u043a\u043e\u043c";
            logDecision(current, appRel.version, appRel.minAndroid,
                    "shell-required", "shell=" + shellVersion, started);
            return;
        }
        // A staged version counts as reusable only if its release directory still has index.html,
        // so a directory removed since staging leads to a fresh download.
        if (appRel.version.equals(saved.stagedVersion)
                && new File(store.getReleaseDir(appRel.version), "index.html").isFile()) {
            readyVersion = appRel.version;
            state = "ready";
            message = "\u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 " + appRel.version
                    + " \u0433\u043e\u0442\u043e\u0432\u043e \u2014 \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435";
            logDecision(current, appRel.version, appRel.minAndroid, "keep",
                    "already-staged", started);
            return;
        }

        logDecision(current, appRel.version, appRel.minAndroid, "download", "", started);
        File dst = store.getReleaseDir(appRel.version);
        // The temporary archive sits beside the release directories, so listReleases may see it
        // while the download is in progress.
        File tmpZip = new File(dst.getParentFile(), ".download-" + appRel.version + ".zip");
        try {
            relay.UpdateManager.download(appRel.url, tmpZip, appRel.checksum, appRel.size, null);
            relay.UpdateManager.unpack(tmpZip, dst);
        } finally {
            // The archive is deleted whether the download or unpack succeeds or throws. Any
            // exception still propagates to checkForUpdate, which records the error state.
            tmpZip.delete();
        }
        // Stage the release and prune old release dirs beyond the first three.
        // Same lock as bootOk, so staging and the boot-flag update cannot overwrite each other's
        // state.
        synchronized (store) {
            // Re-read inside the lock rather than reusing saved, which may be stale after the
            // download.
            UpdateState staged = store.readState();
            // stagedVersion is written before pruning, so the loop below already treats the new
            // release as protected.
            staged.stagedVersion = appRel.version;
            store.writeState(staged);
            ArrayList<String> list = store.listReleases();
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i);
                // The running and staged versions are never deleted, whatever their position;
                // order comes from listReleases. With five dirs, those at index 3 and 4 go unless
                // running or staged.
                if (!name.equals(staged.version) && !name.equals(staged.stagedVersion) && i >= 3) {
                    UpdateStore.deleteTree(store.getReleaseDir(name));
                }
            }
        }
        // readyVersion is set only after staging is persisted, so a status read during the
        // download cannot report ready early.
        readyVersion = appRel.version;
        state = "ready";
        message = "\u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 " + appRel.version
                + " \u0433\u043e\u0442\u043e\u0432\u043e — \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435";
        AppLog.info("upd.ready", "version=" + appRel.version + " apply=next-start");
    }

    /** Status after an exception escaped a manual check. */
    public final JSONObject errorResult() {
        // Sets the same generic message that checkForUpdate uses for unexpected exceptions.
        state = "error";
        message = "\u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u044f\u044f \u043e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f";
        return buildStatus();
    }

    // ---- scheduling + status ----

    public final synchronized void startScheduler() {
        // Later calls do nothing, so at most one periodic check stream exists per manager.
        if (scheduler != null) return;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first check runs 20 seconds after the call. Each later one starts six hours after
        // the previous run ends (fixed delay, not fixed rate), so a slow download pushes the next
        // check back.
        scheduler.scheduleWithFixedDelay(new UpdateTask(this, 1),
                20L, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public final JSONObject buildStatus() {
        UpdateState saved = store.readState();
        // A release staged in an earlier process still reports ready. For example, with
        // readyVersion null and stagedVersion 2.1.0 persisted, ready is 2.1.0.
        String ready = readyVersion != null ? readyVersion : saved.stagedVersion;
        JSONObject status = new JSONObject();
        try {
            status.put("supported", true);
            status.put("enabled", !keyRing.isEmpty());
            // Ready takes precedence over both the disabled state and the in-memory state, so a
            // staged release stays visible even while a new check is running.
            status.put("state", ready != null ? "ready"
                           : (!keyRing.isEmpty() ? state : "disabled"));
            status.put("channel", channel);
            status.put("app_version", saved.version != null ? saved.version : store.readVersion());
            status.put("ready_version", ready != null ? ready : JSONObject.NULL);
            status.put("shell_version", shellVersion);
            status.put("apk_version", apkVersion);
            status.put("shell_update", shellUpdate != null ? shellUpdate : JSONObject.NULL);
            status.put("full_kind", fullKind);
            status.put("message", !keyRing.isEmpty() ? message
                    : "\u044d\u0442\u0430 \u0441\u0431\u043e\u0440\u043a\u0430 \u0432\u044b\u043f\u0443\u0449\u0435\u043d\u0430 \u0431\u0435\u0437 \u043a\u043b\u044e\u0447\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439");
            status.put("checked_at", saved.checkedAt);
        } catch (Exception ignored) {}
        return status;
    }

}
