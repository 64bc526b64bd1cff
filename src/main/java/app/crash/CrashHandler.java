package app.crash;

import kz.quanolia.configurator.MainActivity;

import app.bridge.BtLink;
import app.bridge.NetworkLink;
import app.bridge.ReplySender;
import app.bridge.UsbSerialBridge;

import relay.UpdateManager;

/** Uncaught-exception handler: writes the crash, the current link state and the
 *  cause chain into {@link AppLog}, then passes the crash on to the previous
 *  handler, or kills the process when there is none. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** Source of the link state (USB/BT/network) reported with a crash. */
    public static volatile ReplySender shell;

    public static boolean reported;

    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override public void uncaughtException(Thread t, Throwable e) {
        try {
            // If reporting throws, the crash must still reach the previous handler or end the
            // process. Otherwise the crash would be swallowed.
            report(t, e);
        } catch (Throwable reportError) {
            // Printing can fail as well, so it is guarded on its own. Nothing here may stop the
            // hand-off below.
            try { System.err.println("журнал не принял падение: " + reportError); }
            catch (Throwable ignored) { }
            if (previous != null) previous.uncaughtException(t, e);
            else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
            return;
        }
        // Pass the crash on to the previous handler.
        if (previous != null) previous.uncaughtException(t, e);
        else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
    }

    public static void report(Thread t, Throwable e) {
        String top = topFrame(e);
        UpdateManager.closeSession("crash", (e == null ? "—"
                : e.getClass().getName()) + " · " + top);
        String runId;
        // current is read under the UpdateManager class lock. Without a run the id is "r-?".
        synchronized (UpdateManager.class) {
            RunRecord run = UpdateManager.current;
            runId = run == null ? "r-?" : run.runId;
        }
        String bridge = "неизвестно";
        // The link is checked in the order usb, bt, net. "нет" means none is open. A null shell or
        // any exception keeps "неизвестно".
        try {
            ReplySender current = shell;
            if (current != null) {
                MainActivity activity = current.activity;
                UsbSerialBridge usb = activity.usbBridge;
                if (usb != null && usb.isOpen()) {
                    bridge = "usb";
                } else {
                    BtLink bt = activity.btBridge;
                    boolean btOpen = false;
                    // The socket fields are read under each link's own monitor.
                    if (bt != null) { synchronized (bt) { btOpen = bt.socket != null; } }
                    if (btOpen) bridge = "bt";
                    else {
                        NetworkLink net = activity.netBridge;
                        if (net != null) { boolean netOpen; synchronized (net) { netOpen = net.socket != null; }
                            bridge = netOpen ? "net" : "нет"; }
                        else bridge = "нет";
                    }
                }
            }
        } catch (Throwable ignored) { }
        String message = e == null ? null : e.getMessage();
        StringBuilder sb = new StringBuilder("run=")
            .append(runId)
            .append(" thread=").append(UpdateManager.quote(t == null ? "" : t.getName()))
            .append(" err=")
            .append(e == null ? "—" : e.getClass().getName())
            .append(" at=").append(UpdateManager.quote(top))
            .append(" link=").append(UpdateManager.quote(bridge))
            .append(" msg=").append(UpdateManager.quote(
                redactPaths(message == null ? "" : message)));
        AppLog.debugRaw(UpdateManager.formatLine('E', "crash.native",
            sb.toString()));
        // Cause chain, at most 7 levels and 32 frames each.
        StringBuilder traceText = new StringBuilder(1024);
        Throwable cur = e; int depth = 0;
        // depth runs from 0 to 6, which gives at most 7 levels.
        while (cur != null && depth <= 6) {
            if (depth > 0) traceText.append("caused by ");
            traceText.append(cur.getClass().getName());
            String emsg = redactPaths(cur.getMessage() == null ? "" : cur.getMessage());
            if (!emsg.isEmpty()) traceText.append(": ").append(emsg);
            traceText.append('\n');
            StackTraceElement[] frames = cur.getStackTrace();
            int keep = Math.min(frames.length, 32);
            for (int i = 0; i < keep; i++) traceText.append("  at ").append(frames[i]).append('\n');
            // With 40 frames, 32 are printed, followed by "… ещё 8 кадров".
            if (frames.length > keep) traceText.append("  … ещё ").append(frames.length - keep)
                .append(" кадров\n");
            Throwable next = cur.getCause();
            // A cause that points to itself ends the chain. Longer cycles are cut off by the depth
            // limit.
            cur = next == cur ? null : next;
            depth++;
        }
        // The trace goes only into the file, each line marked with '#'.
        // Takes AppLog.class and then the sink's lock, in the same order as AppLog. The trace goes
        // only to the sink, so with no sink it is lost. Its lines do not reach logcat.
        synchronized (AppLog.class) {
            if (AppLog.sink != null) {
                for (String line : traceText.toString().split("\r?\n")) {
                    if (!line.startsWith("#")) line = "# " + line;
                    AppLog.sink.log(AppLog.truncate(line));
                }
                AppLog.reportBrokenSink();
            }
        }
        // Flushes before the process is handed on or killed, so the crash lines reach the file.
        AppLog.flush();
    }

    /** Shortens content URIs and storage paths in a message. */
    public static String redactPaths(String s) {
        // s must not be null. Callers pass "" for a null message.
        if (s.isEmpty()) return s;
        // Each match stops at whitespace, ')' or a quote. For example, "open
        // /storage/emulated/0/a.txt failed" becomes "open /storage/… failed".
        return s.replaceAll("content://[^\\s)\"']*", "content://…")
            .replaceAll("/storage/[^\\s)\"']*", "/storage/…")
            .replaceAll("/sdcard/[^\\s)\"']*", "/sdcard/…");
    }

    /** Top stack frame as {@code SimpleClass.method:line}, or a dash. */
    public static String topFrame(Throwable e) {
        StackTraceElement[] frames = e == null ? null : e.getStackTrace();
        if (frames == null || frames.length == 0) return "—";
        StackTraceElement frame = frames[0];
        String cls = frame.getClassName();
        int dot = cls.lastIndexOf('.');
        return (dot >= 0 ? cls.substring(dot + 1) : cls) + "." + frame.getMethodName()
            + ":" + frame.getLineNumber();
    }
}
