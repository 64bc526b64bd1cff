/*
 * Builds a support report from the app's log files and keeps static state for one shared USB link
 * used by two modes. exportReport prunes older reports, gathers non-empty log and bus files, and
 * writes them behind a header as plain text or, above 1 MiB, as a zipped text entry. acquire opens
 * or reuses the link and sets its mode flag, endMode clears a flag and closes the link once
 * neither mode is on, and refreshDrain starts or stops a daemon drain thread from the two flags.
 * The remaining static helpers clean names, compare versions, normalize note text, validate ids
 * and register broadcast receivers.
 */
package app.export;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONObject;

import app.bridge.JsBridge;
import app.bridge.UsbLinkHolder;
import app.bridge.UsbSerialBridge;

import relay.BufferCache;
import relay.ConnectState;
import relay.FrameProcessor;
import relay.ProtocolException;
import relay.RemoteLink;

import app.crash.ActivityHost;
import app.crash.AppLog;
import app.crash.DrainTask;
import app.crash.EventLog;

import app.sort.SortComparator;
import app.sort.SortOrders;
import app.sort.StampedName;

import app.events.EventListener;

import app.protocol.NoteCheck;

import app.state.AppState;

public abstract class ReportExporter {

    /**
     * Read by acquire and endMode to reach the activity's USB bridge; when it is null, acquire
     * refuses with the not-ready message.
     */
    public static volatile AppState host;
    /**
     * The one shared link, or null; created by acquire, and cleared and closed by endMode once
     * both mode flags are off.
     */
    public static volatile ActiveLink link;
    /**
     * Mode flags set by acquire and cleared by endMode; together they decide whether the client is
     * armed and whether the drain thread runs.
     */
    public static boolean visitActive;
    public static boolean recordActive;
    /**
     * True while a drain thread is wanted; set just before the thread starts and cleared by
     * stopDrain.
     */
    public static volatile boolean draining;
    public static Thread drainThread;
    public static Handler handler;
    public static int lastRequestId = -1;
    public static File exportFile;
    public static ActivityHost activityHost;
    public static ContentResolver contentResolver;
    public static DrainTask saveTimeout;

    /**
     * Settles a JS request only when a shell is given and the id is non-negative, so a negative id
     * means no reply; shell must be a MainActivity or the cast fails.
     */
    public static void sendReply(ActivityHost shell, int id, JSONObject reply) {
        if (shell != null && id >= 0) {
            JsBridge bridge = ((MainActivity) shell).jsBridge;
            if (bridge != null) bridge.settle(id, reply);
        }
    }

    public static File exportReport(MainActivity activity, String uiVersion, String codeRaw) throws IOException {
        AppLog.init(activity);

        AppLog.flush();

        File dir = new File(activity.getFilesDir(), "export");
        // The mkdirs result is not checked; isDirectory decides, so a directory that already
        // exists also passes.
        dir.mkdirs();
        if (!dir.isDirectory()) throw new IOException("каталог отчётов не создался");
        File[] existing = dir.listFiles();
        if (existing != null) {

            List<StampedName> reports = new ArrayList<StampedName>();
            for (File f : existing) {
                if (f.isFile()) reports.add(new StampedName(f.getName(), f.lastModified()));
            }

            List<StampedName> named = new ArrayList<StampedName>();
            for (StampedName report : reports) if (report != null && report.name != null) named.add(report);

            Collections.sort(named, SortOrders.NEWEST_FIRST);

            // два новейших остаются, новый отчёт станет третьим
            int firstPruned = 3 - 1;
            List<String> prune = new ArrayList<String>();
            // Walks from the oldest end down to index 2, so after the newest-first sort only
            // indexes 0 and 1 survive; with 5 reports indexes 4, 3 and 2 are queued, and with 2 or
            // fewer nothing is.
            for (int ri = named.size() - 1; ri >= firstPruned; ri--) prune.add(named.get(ri).name);
            if (!prune.isEmpty()) {
                int gone = 0;
                for (String name : prune) {
                    File f = new File(dir, name);
                    // A file counts as gone if delete succeeds or it has already disappeared; the
                    // rest are counted as stuck and reported in the warning form of the log line.
                    if (f.delete() || !f.exists()) gone++;
                }
                int stuck = prune.size() - gone;
                if (stuck == 0) {
                    AppLog.log('I', "log.export_prune", AppLog.formatFields(new Object[]{"had", reports.size(), "gone", gone,
                            "left", reports.size() - gone, "keep", 3}));
                } else {
                    AppLog.log('W', "log.export_prune", AppLog.formatFields(new Object[]{"had", reports.size(), "gone", gone,
                            "left", reports.size() - gone, "keep", 3, "stuck", stuck}));
                }
            }
        }

        File[] logFiles = EventLog.logFiles();

        ArrayList<File> parts = new ArrayList<File>();
        // Null entries, non-files and empty files are skipped so they add no section to the
        // report.
        for (File f : logFiles) if (f != null && f.isFile() && f.length() > 0) parts.add(f);

        File sinkDir;
        synchronized (AppLog.class) {
            EventLog sink = AppLog.sink;
            sinkDir = sink == null ? null : sink.dir;
        }
        // The bus folder is looked up under the live sink's directory, falling back to files/log
        // when no sink is set.
        if (sinkDir == null) sinkDir = new File(activity.getFilesDir(), "log");

        File[] busFiles = new File(sinkDir, "bus").listFiles();
        if (busFiles != null) {
            List<File> bus = new ArrayList<File>();
            for (File f : busFiles) {
                // Bus files that are empty or end in .tmp are left out; the rest are sorted and
                // placed after the main log files.
                if (f.isFile() && f.length() > 0 && !f.getName().endsWith(".tmp")) bus.add(f);
            }
            Collections.sort(bus, new SortComparator(2));
            parts.addAll(bus);
        }

        long rawSize = 0;
        for (File f : parts) rawSize += f.length();
        // Both values go into the file name and header, so they are reduced to plain ASCII, with
        // fallbacks when nothing usable remains.
        String code = sanitizeName(codeRaw, "nocode");
        String version = sanitizeName(uiVersion, "1.0.2");
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
        String base = "NordlinkCfg_" + version + "_" + stamp + "_" + code;
        // Compression switches on strictly above 1 MiB: 1,048,576 raw bytes stay a .txt, 1,048,577
        // become a .zip.
        boolean zip = rawSize > (1024 * 1024);
        File out = new File(dir, base + (zip ? ".zip" : ".txt"));
        String collected = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        String status = AppLog.sinkStatus();
        long dropped = 0L;
        // Read under the AppLog class lock and then the sink's own monitor; stays 0 when no sink
        // exists.
        synchronized (AppLog.class) {
            EventLog sink = AppLog.sink;
            if (sink != null) {
                synchronized (sink) {
                    dropped = sink.droppedCount;
                }
            }
        }
        String header = "# Nordlink Cfg · отчёт журнала\n"
                + "# обращение   " + code + "\n"
                + "# собран      " + collected + "\n"
                + "# интерфейс   " + version + " · оболочка 1.15.0 · APK 1.0.2\n"
                + "# журнал      " + status + " · пропущено " + dropped + "\n"
                + "# частей      " + parts.size() + " · " + ((rawSize + 1023) / 1024) + " КБ" + "\n";
        try (BufferedOutputStream buffered = new BufferedOutputStream(new FileOutputStream(out))) {
            if (!zip) {
                writeParts(buffered, header, parts);
            } else {
                ZipOutputStream zipOut = new ZipOutputStream(buffered);
                // The archive holds a single entry named like the report with .txt, whose content
                // is the same as the plain-text form.
                zipOut.putNextEntry(new ZipEntry(base + ".txt"));
                writeParts(zipOut, header, parts);
                zipOut.closeEntry();
                // close completes the zip and releases its compressor. The try block then closes
                // the buffered file stream underneath again, which is harmless.
                zipOut.close();
            }
        } catch (IOException | RuntimeException e) {
            // Also reached when closing the streams fails; the partial report is deleted before
            // the exception propagates.
            out.delete();
            throw e;
        }

        return out;
    }

    /**
     * Writes the header, then for each part a separator line with its name and rounded-up size,
     * followed by its bytes copied in 32 KB chunks. An IOException during a part's copy, whether
     * from reading or from writing to sink, adds a marker line and moves on to the next part; an
     * error while writing the header or a separator propagates.
     */
    public static void writeParts(FilterOutputStream sink, String header, ArrayList<File> parts) throws IOException {
        sink.write(header.getBytes("UTF-8"));

        for (File part : parts) {
            sink.write(("\n# ── " + part.getName() + " · " + ((part.length() + 1023) / 1024) + " КБ ──\n").getBytes("UTF-8"));
            try (InputStream in = new FileInputStream(part)) {
                byte[] buf = new byte[32768];
                int n;
                while ((n = in.read(buf)) > 0) sink.write(buf, 0, n);
            } catch (IOException e) {
                sink.write("# часть не прочиталась целиком\n".getBytes("UTF-8"));
            }
        }
    }

    /**
     * Keeps at most 16 characters: ASCII letters and digits, plus '.' or '-' only right after a
     * kept letter or digit. For example "v1.2-rc..!" keeps v, 1, ., 2, -, r, c and the first '.',
     * drops the second '.' and the '!', and the trailing '.' is then stripped to give "v1.2-rc";
     * null or nothing kept returns fallback.
     */
    public static String sanitizeName(String raw, String fallback) {
        String s = raw == null ? "" : raw;
        StringBuilder keep = new StringBuilder();

        for (int i = 0; i < s.length() && keep.length() < 16; i++) {
            char c = s.charAt(i);
            boolean word = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
            boolean join = (c == '.' || c == '-') && keep.length() > 0 && isAlphanumeric(keep.charAt(keep.length() - 1));
            if (word || join) keep.append(c);
        }

        // Needed because a separator can be the last kept character, either at the end of the
        // input or when the 16-character limit is reached.
        while (keep.length() > 0 && !isAlphanumeric(keep.charAt(keep.length() - 1))) {
            keep.setLength(keep.length() - 1);
        }
        String out = keep.toString();
        return out.isEmpty() ? fallback : out;
    }

    public static int permissionState(MainActivity activity, String permission) {
        // Below API 33 POST_NOTIFICATIONS is answered from whether notifications are enabled.
        return ContextCompat.checkSelfPermission(activity, permission);
    }

    /**
     * RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, and ContextCompat
     * applies it across API levels.
     */
    public static void registerReceiverCompat(
            Context context,
            BroadcastReceiver receiver,
            IntentFilter filter
    ) {
        ContextCompat.registerReceiver(
                context,
                receiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    /**
     * Checks that this app holds its own package-prefixed DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION
     * and returns that name, or throws. The runtime permission check comes first; if it passes and
     * the permission maps to no app-op, it counts as granted, otherwise the app-op mode must be
     * MODE_ALLOWED.
     */
    public static String dynamicReceiverPermission(Context context) {
        String permission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        int pid = Process.myPid();
        int uid = Process.myUid();
        String packageName = context.getPackageName();

        int permissionState = context.checkPermission(
                permission,
                pid,
                uid
        );

        int result = PackageManager.PERMISSION_DENIED;
        if (permissionState != PackageManager.PERMISSION_DENIED) {
            String op = AppOpsManagerCompat.permissionToOp(permission);
            if (op == null) {
                result = PackageManager.PERMISSION_GRANTED;
            } else {
                // A fallback to the first package sharing the uid; if none is found, result stays
                // denied and the method throws.
                if (packageName == null) {
                    String[] packages =
                            context.getPackageManager()
                                    .getPackagesForUid(uid);
                    if (packages != null && packages.length > 0) {
                        packageName = packages[0];
                    }
                }

                if (packageName != null) {
                    int mode;
                    if (Process.myUid() == uid
                            && Objects.equals(
                            context.getPackageName(),
                            packageName
                    )) {
                        // From API 29 the op is checked without noting it, first for the calling
                        // uid and, only if that is allowed, again for this app's uid and op
                        // package; older releases note it as a proxy op instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            AppOpsManager appOps =
                                    ContextCompat.getSystemService(context, AppOpsManager.class);
                            mode = appOps.checkOpNoThrow(
                                    op,
                                    Binder.getCallingUid(),
                                    packageName
                            );

                            if (mode == AppOpsManager.MODE_ALLOWED) {
                                mode = appOps.checkOpNoThrow(
                                        op,
                                        uid,
                                        context.getOpPackageName()
                                );
                            }
                        } else {
                            mode = ContextCompat.getSystemService(context, AppOpsManager.class).noteProxyOpNoThrow(
                                    op,
                                    packageName
                            );
                        }
                    } else {
                        mode = ContextCompat.getSystemService(context, AppOpsManager.class).noteProxyOpNoThrow(
                                op,
                                packageName
                        );
                    }

                    // -2: разрешение снято через app-op
                    result = mode == AppOpsManager.MODE_ALLOWED
                            ? PackageManager.PERMISSION_GRANTED
                            : PermissionChecker.PERMISSION_DENIED_APP_OP;
                }
            }
        }

        // Every outcome other than granted, including a denied runtime check or an unresolved
        // package, ends in this exception.
        if (result != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException(
                    "Permission "
                            + permission
                            + " is required by your application to receive broadcasts, please add it to your manifest"
            );
        }

        return permission;
    }

    /**
     * A JSON failure while filling the object is ignored, and the object is returned as far as it
     * got.
     */
    public static JSONObject errorJson(String error) {
        JSONObject json = new JSONObject();
        try {
            json.put("ok", false);
            json.put("error", error);
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Compares the first three numeric parts in order and returns the first nonzero difference, so
     * "1.10.0" is greater than "1.9.3" because 10 > 9; unparseable input counts as 0.0.0.
     */
    public static int compareVersions(String a, String b) {
        int[] first = parseVersionParts(a);
        int[] second = parseVersionParts(b);
        for (int i = 0; i < 3; i++) {
            int diff = Integer.compare(first[i], second[i]);
            if (diff != 0) return diff;
        }
        return 0;
    }

    public static int[] parseVersionParts(String value) {
        int[] result = new int[] { 0, 0, 0 };
        if (value == null) return result;
        // Drops build metadata after '+' and a pre-release tail after '-', so "2.3.4-beta+7"
        // becomes "2.3.4"; missing parts stay 0, so "2" gives [2, 0, 0], and parts past the third
        // are ignored.
        String clean = value.trim().split("\\+")[0].split("-")[0];
        String[] parts = clean.split("\\.");
        for (int i = 0; i < 3 && i < parts.length; i++) {
            try {
                result[i] = Math.max(0, Integer.parseInt(parts[i]));
            } catch (NumberFormatException e) {
                // A single non-numeric, empty or out-of-range part voids the whole value: "1.x"
                // and "" both give [0, 0, 0].
                return new int[] { 0, 0, 0 };
            }
        }
        return result;
    }

    public static boolean isAlphanumeric(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    /** Сводит переводы строк к одному \n, убирает управляющие символы и пробелы по краям. */
    public static NoteCheck normalizeText(String text) {
        // Null yields a valid result with empty text and count 0.
        if (text == null) text = "";
        StringBuilder out = new StringBuilder(text.length());
        boolean lineBreak = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Any run of CR and LF, such as CR LF CR LF, becomes one LF; any other character
            // between breaks ends the run, even a control character that is dropped, so "a LF
            // space LF b" keeps both breaks.
            if (ch == '\r' || ch == '\n') {
                if (!lineBreak) out.append('\n');
                lineBreak = true;
                continue;
            }
            if (ch == '\t') {
                out.append(' ');
            } else if (ch >= ' ' && (ch < '\u007f' || ch > '\u009f')) {
                out.append(ch);
            }
            lineBreak = false;
        }
        String s = out.toString();
        int end = s.length();
        int start;
        // Edge trimming also strips no-break space, narrow no-break space and BOM, which
        // String.trim would not; the same characters inside the text are kept.
        for (start = 0; start < end; start++) {
            char ch = s.charAt(start);
            if (ch != ' ' && ch != '\n' && ch != '\u00a0' && ch != '\u202f' && ch != '\ufeff') break;
        }
        for (; end > start; end--) {
            char ch = s.charAt(end - 1);
            if (ch != ' ' && ch != '\n' && ch != '\u00a0' && ch != '\u202f' && ch != '\ufeff') break;
        }
        String trimmed = s.substring(start, end);
        // The limit counts code points after trimming, so a surrogate pair counts once; 2000
        // passes, while 2001 returns too_long with empty text and the count.
        int count = trimmed.codePointCount(0, trimmed.length());
        if (count > 2000) {
            return new NoteCheck(false, "too_long", "", count);
        }
        return new NoteCheck(true, "", trimmed, count);
    }

    /**
     * Accepts 1 to 64 characters drawn only from ASCII letters, digits, '_' and '-'; null and
     * empty fail.
     */
    public static boolean isValidId(String id) {
        if (id == null) return false;
        int length = id.length();
        if (length == 0 || length > 64) return false;
        for (int i = 0; i < length; i++) {
            char c = id.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '_' && c != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Recomputes drain state from the two mode flags: the client is armed only while both are on,
     * visit mode on means no drain thread, record mode alone keeps one drain thread running and
     * starts it only if none is alive, and neither means stop. It takes no lock of its own; here
     * it is called from the synchronized acquire and endMode.
     */
    public static void refreshDrain() {
        ActiveLink current = link;
        if (current != null) {
            current.client.armed = visitActive && recordActive;
        }
        if (visitActive) {
            stopDrain();
            return;
        }
        if (recordActive) {
            Thread running = drainThread;
            if (running != null && running.isAlive()) return;
            draining = true;
            Thread thread = new Thread(new DrainTask(1), "nordlink-drain");
            thread.setDaemon(true);
            drainThread = thread;
            thread.start();
            return;
        }
        stopDrain();
    }

    /**
     * Synchronized on the class so link creation and the mode flags change as one step. Fails with
     * ProtocolException when there is no host, no USB bridge or a closed port; any mode other than
     * "выезд" is treated as record mode.
     */
    public static synchronized ActiveLink acquire(String mode) throws ProtocolException {
        AppState ref = host;
        String error;
        if (ref != null) {
            UsbSerialBridge bridge = ref.activity.usbBridge;
            if (bridge != null) {
                error = !bridge.isOpen() ? "прибор не подключён — проверьте кабель" : null;
            } else {
                error = "окно не готово к работе с прибором";
            }
        } else {
            error = "окно не готово к работе с прибором";
        }
        if (error != null) throw new ProtocolException(error);

        UsbSerialBridge bridge = host.activity.usbBridge;
        if (link != null) {
            RemoteLink client = link.client;
            // A link that is stopping, closed or has a dead port is torn down by ending both
            // modes, which closes it and sets link to null, so a fresh one is built below.
            if (client.stopping || client.session.snapshot().portDead || client.closed) {
                endMode("выезд");
                endMode("запись");
            }
        }
        if (link != null) {
            if ("выезд".equals(mode)) {
                visitActive = true;
            } else {
                recordActive = true;
            }
            // Starting visit mode on an existing link points the processor cache at the link's
            // sink under the processor lock and resets the baseline and ceiling counters.
            if ("выезд".equals(mode)) {
                FrameProcessor processor = link.processor;
                BufferCache sink = link.sink;
                synchronized (processor.lock) {
                    processor.cache = sink;
                }
                RemoteLink client = link.client;
                client.baseCounters = client.baselineSnapshot("rem.start", "no-base", false);
                client.ceilingCounters = new LinkedHashMap<>();
                client.ceilingArmed = false;
            }
            refreshDrain();
            return link;
        }

        FrameProcessor processor = new FrameProcessor(new EventListener(8));
        processor.continueSeq = false;
        processor.fallback = new EventListener(9);
        BufferCache sink = new BufferCache(0);
        RemoteLink client = new RemoteLink(new UsbLinkHolder(bridge), processor, sink, new EventListener(10));
        // The bridge gets the processor before startSource; if starting fails, closeRefused undoes
        // this and no mode flag is set, so the error leaves link unchanged.
        bridge.session = processor;
        ConnectState state;
        try {
            state = client.startSource();
        } catch (ProtocolException | RuntimeException e) {
            closeRefused(client, bridge);
            throw e;
        }
        link = new ActiveLink(processor, client, sink, state);
        if ("выезд".equals(mode)) {
            visitActive = true;
        } else {
            recordActive = true;
        }
        refreshDrain();
        return link;
    }

    /**
     * Clears one mode flag; while the other is still on, only the drain state is recomputed. Any
     * mode other than "выезд" clears record mode.
     */
    public static synchronized void endMode(String mode) {
        if ("выезд".equals(mode)) {
            visitActive = false;
        } else {
            recordActive = false;
        }
        if (!visitActive && !recordActive) {
            stopDrain();
            ActiveLink current = link;
            // The link is cleared before close, so a close that throws is only logged and the next
            // acquire still builds a new link.
            link = null;
            if (current == null) return;
            try {
                current.client.close();
            } catch (RuntimeException e) {
                AppLog.info("rem.end", "outcome=close-failed " + UsbSerialBridge.formatError(e));
            }
            AppState ref = host;
            if (ref != null) {
                UsbSerialBridge bridge = ref.activity.usbBridge;
                // Releases the bridge's reference to the closed link's processor, undoing the
                // assignment made in acquire.
                if (bridge != null) bridge.session = null;
            }
            return;
        }
        refreshDrain();
    }

    /**
     * Closes a client whose start failed, logging instead of throwing a close error so the caller
     * sees the original failure, then clears the bridge's session.
     */
    public static void closeRefused(RemoteLink client, UsbSerialBridge bridge) {
        try {
            client.close();
        } catch (RuntimeException e) {
            AppLog.info("rem.refused", "outcome=close-failed " + UsbSerialBridge.formatError(e));
        }
        bridge.session = null;
    }

    /**
     * Clears the thread reference and flag before waiting, then joins for at most 2 seconds; a
     * thread still alive after that is left running and no longer tracked. An interrupt during the
     * wait is re-asserted on the current thread.
     */
    public static void stopDrain() {
        Thread running = drainThread;
        drainThread = null;
        draining = false;
        if (running != null) {
            try {
                running.join(2000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

}
