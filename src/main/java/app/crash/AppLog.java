package app.crash;

import android.content.Context;
import android.util.Log;

import app.events.EventListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Event log: one line per event, written to logcat under {@link #TAG} and, once
 * attached, to the {@link EventLog} sink under {@code files/log}. Lines are
 * throttled by a token bucket shared by shell and window lines.
 */
public abstract class AppLog {

    /** Logcat tag. */
    static final String TAG = "DeviceCfg";
    /**
     * SimpleDateFormat holds mutable state, so these shared instances need outside locking when
     * used concurrently.
     */
    public static final SimpleDateFormat timeFormat =
        new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public static final SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** Time the sink was created; until then the class load time. */
    public static long startMillis = System.currentTimeMillis();
    /** Token bucket size. */
    private static final int CAPACITY = 2400;
    /** One token is refilled per this many ms. */
    private static final long REFILL_STEP_MS = 5;
    /**
     * Both start at 0. The first allow() therefore refills by now/5 tokens, capped to a full
     * bucket of 2400.
     */
    public static int tokens;
    public static long throttleStart;
    /** Lines dropped by the throttle since the last report, per source. */
    public static int droppedShell;
    public static int droppedWindow;
    /** File sink; {@code null} until the first attach. */
    public static EventLog sink;
    /** Application context used to open the sink. */
    public static Context appContext;
    /**
     * A value of 0 means the first init() is never delayed.
     */
    public static long lastAttempt;

    /** Appends {@code s} padded with spaces to {@code width}. */
    public static void padTo(StringBuilder sb, String s, int width) {
        sb.append(s);
        for (int i = s.length(); i < width; i++) sb.append(' ');
    }

    public static synchronized void ensureInit() {
        // Reopens a sink that has closed, subject to the 30 s retry limit in init().
        if (appContext != null && !sinkOpen()) init(appContext);
    }

    public static synchronized void init(Context context) {
        if (context != null) appContext = context.getApplicationContext();
        if (appContext == null || sinkOpen()) return;
        long now = System.currentTimeMillis();
        // Retry at most every 30 s; a clock that went back allows a retry at once.
        if (now - lastAttempt < 30_000L && now >= lastAttempt) return;
        lastAttempt = now;
        // The sink is created once. Later attempts reopen the same object, so its error time and
        // drop count carry over.
        if (sink == null) {
            startMillis = now;
            sink = new EventLog(new File(appContext.getFilesDir(), "log"), new EventListener(4));
        }
        long errSince, dropped;
        // Read before open(), so the recovery line reports the broken period.
        synchronized (sink) { errSince = sink.errorMillis; dropped = sink.droppedCount; }
        try { sink.open(); } catch (Throwable ex) {
            Log.w(TAG, "журнал не открылся — пишу только в системный лог", ex);
            return;
        }
        reportBrokenSink();
        // With the error at 10 000 and a reopen at 25 000, this logs gap_ms=15000.
        if (sinkOpen() && errSince != 0L) warn("log.sink", "kind=file outcome=recovered gap_ms="
            + (now - errSince) + " lost=" + dropped);
    }

    public static synchronized boolean sinkOpen() {
        EventLog current = sink;
        boolean open = false;
        if (current != null) {
            // Lock order is AppLog.class, then the sink. Taking them in the other order could
            // deadlock against CrashHandler.report.
            synchronized (current) { open = current.stream != null; }
        }
        return open;
    }

    /** Formats and writes one event line, unless throttled. */
    public static synchronized void log(char level, String name, String payload) {
        ensureInit();
        long now = System.currentTimeMillis();
        // The throttle check comes first, so a dropped line is never formatted. It counts in
        // droppedShell.
        if (!allow(now, false)) return;
        write(level, formatLine(now, level, name, payload));
    }

    public static void info(String name, String payload) {
        log('I', name, payload);
    }

    public static void warn(String name, String payload) {
        log('W', name, payload);
    }

    /** Warning with the error's class and message appended. */
    public static void warnError(String name, String payload, Throwable t) {
        warn(name, describeError(payload, t));
    }

    /**
     * Writes already formatted lines, throttled on the window bucket. When the
     * file is closed, the lines that passed are only counted as dropped.
     */
    public static synchronized void writeLines(String[] lines) {
        if (lines == null || lines.length == 0) return;
        ensureInit();
        long now = System.currentTimeMillis();
        // Unused slots stay null and are skipped when writing.
        String[] kept = new String[lines.length];
        int count = 0;
        for (String line : lines) {
            if (line != null && !line.isEmpty() && allow(now, true)) {
                String text = truncate(line);
                Log.d(TAG, text);
                kept[count++] = text;
            }
        }
        // Lines that passed have already gone to logcat, even when there is no sink.
        if (count == 0 || sink == null) return;
        synchronized (sink) {
            if (sink.stream == null) {
                sink.droppedCount += count;
                return;
            }
            sink.writeDayMarker();
            for (String text : kept) if (text != null) sink.write(text);
        }
        reportBrokenSink();
    }

    /** Writes an already formatted line, without throttling. */
    public static synchronized void debugRaw(String raw) {
        // Not throttled, so crash lines are never dropped.
        if (raw == null || raw.isEmpty()) return;
        String text = truncate(raw);
        Log.d(TAG, text);
        if (sink != null) sink.log(text);
        reportBrokenSink();
    }

    /** Replaces line breaks and tabs with spaces. */
    public static String flatten(String s) {
        // Returns the same instance when there is nothing to replace.
        if (s.indexOf('\n') < 0 && s.indexOf('\r') < 0 && s.indexOf('\t') < 0) return s;
        return s.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
    }

    /** Takes one token; {@code window} selects the counter a dropped line goes to. */
    public static boolean allow(long now, boolean window) {
        // A clock that went back resets the bucket to full and reports pending drops.
        if (now < throttleStart) {
            throttleStart = now;
            tokens = CAPACITY;
            // Drop reports go through write(), not log(). They bypass the throttle and cannot
            // recurse into allow().
            flushThrottled(now);
        } else {
            long elapsed = now - throttleStart;
            if (elapsed >= REFILL_STEP_MS) {
                long refill = elapsed / REFILL_STEP_MS;
                // Only whole steps are consumed. For 13 ms elapsed, 2 tokens are added and 3 ms
                // carry over.
                throttleStart += refill * REFILL_STEP_MS;
                tokens = (int) Math.min(CAPACITY, tokens + refill);
                flushThrottled(now);
            }
        }
        if (tokens <= 0) {
            if (window) droppedWindow++; else droppedShell++;
            return false;
        }
        tokens--;
        return true;
    }

    public static String formatLine(long now, char level, String point, String payload) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(timeFormat.format(new Date(now))).append(' ')
            .append(level).append(' ');
        // Columns are: level, a 5-wide source, then a 16-wide point. "shell" already fills its
        // column.
        padTo(sb, "shell", 5);
        sb.append(' ');
        padTo(sb, point.isEmpty() ? "-" : point, 16);
        if (payload != null && !payload.isEmpty()) sb.append(' ').append(flatten(payload));
        // Drop trailing spaces left by the padding.
        String line = sb.toString();
        int end = line.length();
        while (end > 0 && line.charAt(end - 1) == ' ') end--;
        return truncate(end == line.length() ? line : line.substring(0, end));
    }

    /** Limits a line to 512 chars without splitting a surrogate pair. */
    public static String truncate(String s) {
        if (s.length() <= 512) return s;
        // The result is 511 chars plus '…', giving 512. If char 510 is a high surrogate, the cut
        // moves back by one.
        int cut = 511;
        if (Character.isHighSurrogate(s.charAt(cut - 1))) cut--;
        return s.substring(0, cut) + '…';
    }

    public static void write(char level, String line) {
        switch (level) {
            case 'D': Log.d(TAG, line); break;
            case 'E': Log.e(TAG, line); break;
            case 'W': Log.w(TAG, line); break;
            default:  Log.i(TAG, line); break;
        }
        if (sink == null) return;
        sink.log(line);
        // Only error lines request a sync.
        if (level == 'E') sink.syncIfDue();
        reportBrokenSink();
    }

    /**
     * Formats key/value pairs as {@code key=value}; a trailing unpaired value gets
     * the key {@code msg}, null values are skipped and byte arrays show only their size.
     */
    public static String formatFields(Object[] pairs) {
        if (pairs.length == 0) return "";
        StringBuilder sb = new StringBuilder(96);
        for (int i = 0; i < pairs.length; i += 2) {
            // An odd-length array: {"a", 1, "oops"} gives "a=1 msg=oops".
            String key = i + 1 < pairs.length ? String.valueOf(pairs[i]) : "msg";
            Object value = i + 1 < pairs.length ? pairs[i + 1] : pairs[i];
            if (value == null) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(key).append('=');
            String text;
            if (value instanceof Throwable) {
                Throwable t = (Throwable) value;
                text = t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : ": " + t.getMessage());
            } else if (value instanceof byte[]) text = "<" + ((byte[]) value).length + " Б>";
            else text = String.valueOf(value);
            sb.append(quote(flatten(text)));
        }
        return sb.toString();
    }

    /** Quotes a value containing spaces or quotes; an empty value becomes a dash. */
    public static String quote(String s) {
        if (s.isEmpty()) return "—";
        if (s.indexOf(' ') < 0 && s.indexOf('"') < 0) return s;
        // Inner double quotes become single quotes, so the quoting stays unambiguous.
        return '"' + s.replace('"', '\'') + '"';
    }

    /** Reports the sink's pending write error once, to logcat and as a log line. */
    public static void reportBrokenSink() {
        EventLog current = sink;
        String broken = null;
        // Taken and cleared under the sink lock, so each error is reported once. The write() below
        // calls back into this method but then finds null.
        if (current != null) synchronized (current) { broken = current.firstError; current.firstError = null; }
        if (broken == null) return;
        Log.w(TAG, "журнал не пишется на диск: " + broken);
        long now = System.currentTimeMillis();
        StringBuilder payload = new StringBuilder("kind=none outcome=broken msg=");
        // Shorten the absolute path to the part starting at "files/".
        int at = broken.indexOf("/files/");
        if (at >= 0) {
            int start = at;
            while (start > 0 && broken.charAt(start - 1) != ' ') start--;
            // "write failed /data/x/files/log/e" becomes "write failed files/log/e". The prefix up
            // to the preceding space is dropped.
            broken = broken.substring(0, start) + broken.substring(at + 1);
        }
        write('W', formatLine(now, 'W', "log.sink", payload.append(quote(flatten(broken))).toString()));
    }

    /** Human-readable state of the file sink. */
    public static synchronized String sinkStatus() {
        if (sinkOpen()) return "файл · files/log · события 2×512 КБ";
        EventLog current = sink;
        if (current != null) {
            long errSince;
            synchronized (current) { errSince = current.errorMillis; }
            if (errSince != 0L) {
                return "только системный лог — файл закрылся от ошибки записи";
            }
        }
        return "только системный лог — файл не открылся";
    }

    /** Reports pending throttle counts and flushes the sink. */
    public static synchronized void flush() {
        // Pending drop counts are reported before the flush so they reach the file.
        flushThrottled(System.currentTimeMillis());
        EventLog current = sink;
        if (current != null) current.syncNow();
    }

    public static void flushThrottled(long now) {
        reportThrottled(now, "shell", droppedShell);
        droppedShell = 0;
        reportThrottled(now, "window", droppedWindow);
        droppedWindow = 0;
    }

    public static void reportThrottled(long now, String source, int dropped) {
        if (dropped == 0) return;
        write('W', formatLine(now, 'W', "log.throttled", "src=" + source + " skipped=" + dropped));
    }

    /** {@code [prefix ]err=<class> msg=<message>}. */
    public static String describeError(String prefix, Throwable t) {
        String msg = t.getMessage();
        String payload = prefix == null || prefix.isEmpty() ? "" : prefix + ' ';
        payload = payload + "err=" + t.getClass().getSimpleName()
            + " msg=" + quote(flatten(msg == null ? "" : msg));
        return payload;
    }

    /** Local time zone offset at {@code now}, as {@code +03} or {@code +05:30}. */
    public static String tzOffset(long now) {
        // The offset is in minutes. For example, 330 gives "+05:30" and -180 gives "-03".
        int offsetMinutes = TimeZone.getDefault().getOffset(now) / 60_000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        int h = Math.abs(offsetMinutes) / 60, m = Math.abs(offsetMinutes) % 60;
        return sign + (h < 10 ? "0" + h : String.valueOf(h))
            + (m == 0 ? "" : ":" + (m < 10 ? "0" + m : String.valueOf(m)));
    }
}
