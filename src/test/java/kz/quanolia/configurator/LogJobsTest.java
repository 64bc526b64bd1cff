/*
 * Tests the app's log through the page's log interface and through the activity's life. Page lines
 * and native lines go into a rotating events log, bus dumps go into their own folder, the session
 * record goes into session.json, and crash reports land in the events log. The report exporter's
 * save and share paths are tested too. Robolectric keeps static state between tests, so start and
 * end reset the static fields of AppLog, EventLog and ReportExporter, and the log is set up again
 * against each test's files dir. Replies to jobs that answer later are read from the settle script
 * the WebView was asked to run, and every read of events.log is preceded by AppLog.flush.
 */
package kz.quanolia.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowActivity;

import app.bridge.WebAppBridge;
import app.crash.AppLog;
import app.crash.BusLogBridge;
import app.crash.CrashHandler;
import app.crash.EventLog;
import app.export.ReportExporter;

/**
 * Issue 4: the log, the session record and crash reports, driven through the page's QuanoLiaLog
 * interface and the app's life (ConfiguratorApp, then MainActivity under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {

    static {
        // The update check started on resume must not leave this machine.
        System.setProperty("quanolia.update_url", "https://127.0.0.1:9");
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    BusLogBridge log;
    File logDir;

    @Before
    public void start() {
        // Robolectric keeps static fields between tests; a real process starts with the log's statics
        // as the class loads them, so they are put back and the log attaches to this test's files dir.
        newProcessLog();
        // The log is attached before the activity is built, so the lines written while the
        // activity starts land in this test's files.
        AppLog.init(RuntimeEnvironment.getApplication());
        // A lastRequestId of -1 means no save is pending, the state that
        // secondSaveSupersedesTheFirstAndSilenceTimesOut expects once its save has timed out.
        ReportExporter.lastRequestId = -1;
        ReportExporter.saveTimeout = null;
        ReportExporter.handler = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        log = (BusLogBridge) shadowOf(activity.webView).getJavascriptInterface("QuanoLiaLog");
        // The files/log folder: events.log, events.1.log, session.json and the bus folder for
        // dumps are all found under it.
        logDir = new File(activity.getFilesDir(), "log");
    }

    /** The next test's app start then attaches the log to its own files dir. */
    @After
    public void end() {
        newProcessLog();
        ReportExporter.lastRequestId = -1;
        ReportExporter.saveTimeout = null;
        ReportExporter.handler = null;
    }

    static void newProcessLog() {
        synchronized (AppLog.class) {
            EventLog old = AppLog.sink;
            // The sink of the previous run records one last error before it is dropped.
            if (old != null) old.recordError(new RuntimeException("old process"));
            AppLog.sink = null;
            AppLog.appContext = null;
            // Zeroing the throttle counters gives each test the counters a freshly loaded class
            // would start with.
            AppLog.lastAttempt = 0;
            AppLog.tokens = 0;
            AppLog.throttleStart = 0;
            AppLog.droppedShell = 0;
            AppLog.droppedWindow = 0;
            EventLog.instance = null;
        }
    }

    // ---- jobs ----

    @Test
    public void writeSendsPageLinesToEventsLogAndIgnoresBadJson() throws Exception {
        // The middle entry is empty and writes no line, so the third entry follows the first
        // directly and the accepted count is 2.
        log.write("[\"10:00:00.000 I win   page.open        a=1\",\"\",\"10:00:00.001 W win   page.slow\"]");
        // Text that is not JSON and a null are both ignored and leave the accepted count
        // unchanged.
        log.write("{not json");
        log.write(null);
        List<String> lines = eventLines();
        int at = lines.indexOf("10:00:00.000 I win   page.open        a=1");
        // Lines written earlier, such as the file's header and the boot lines, come before the
        // page's first line.
        assertTrue(lines.toString(), at > 0);
        assertEquals("10:00:00.001 W win   page.slow", lines.get(at + 1));
        assertEquals(2, new JSONObject(log.state()).getLong("accepted"));
    }

    @Test
    public void stateReportsSinkFilesDumpsAndRun() throws Exception {
        // The dump is named after its label and holds 5 bytes, which state reports as dumps_bytes.
        assertEquals("b.log", log.dump("b", "12345"));
        // The flush makes the length of events.log on disk match what state reports.
        AppLog.flush();
        JSONObject s = new JSONObject(log.state());
        assertEquals("file", s.getString("kind"));
        assertEquals("файл · files/log · события 2×512 КБ", s.getString("storage"));
        assertEquals(1, s.getInt("events_files"));
        assertEquals(new File(logDir, "events.log").length(), s.getLong("events_bytes"));
        assertEquals(1, s.getInt("dumps"));
        assertEquals(5, s.getLong("dumps_bytes"));
        assertEquals(20, s.getInt("dumps_max"));
        // The cap on dumps is 20 files and 4194304 bytes, which is 4 MiB.
        assertEquals(4194304, s.getLong("dumps_max_bytes"));
        assertEquals(relay.UpdateManager.current.runId, s.getString("run"));
        assertTrue(s.getString("run").matches("r-[0-9a-z]{1,6}"));
        // A fresh process has no previous session record, so there is no previous exit and its
        // text is empty.
        assertEquals("none", s.getString("prev_exit"));
        assertEquals("", s.getString("prev_text"));
        assertTrue(s.getBoolean("ok"));
    }

    @Test
    public void tailGivesTheLastNonEmptyLinesClampedToOne() throws Exception {
        log.write("[\"p.one\",\"p.two\",\"p.three\"]");
        // A count of 0 is raised to 1, giving only the last line.
        assertEquals("[\"p.three\"]", log.tail(0));
        assertEquals("[\"p.two\",\"p.three\"]", log.tail(2));
    }

    @Test
    public void dumpWritesSanitisedNameAndRefusesEmptyContent() throws Exception {
        // Empty content writes nothing and returns an empty name.
        assertEquals("", log.dump("x", ""));
        // The folder parts are dropped and the space and question mark each become a dash, so "can
        // dump?" is saved as "can-dump-.log" inside the bus folder.
        String name = log.dump("../../etc/can dump?", "frame 1\nframe 2\n");
        assertEquals("can-dump-.log", name);
        assertEquals("frame 1\nframe 2\n", read(new File(logDir, "bus/can-dump-.log")));
        // A name with nothing usable left falls back to "bus".
        assertEquals("bus.log", log.dump("a/..", "z"));
        // No .tmp file is left beside the dump once it is written.
        assertFalse(new File(logDir, "bus/can-dump-.log.tmp").exists());
    }

    @Test
    public void saveWritesTheReportToThePickedDocument() throws Exception {
        log.write("[\"page.before-save\"]");
        // The save is request 7, for interface version "2.3.1" and case "A-15/x"; the slash is
        // dropped from the case in the file title.
        log.save(7, "2.3.1", "A-15/x");
        ShadowActivity.IntentForResult picker = picker();
        assertEquals(7004, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("text/plain", picker.intent.getType());
        String title = picker.intent.getStringExtra(Intent.EXTRA_TITLE);
        assertTrue(title, Pattern.matches("NordlinkCfg_2\\.3\\.1_\\d{8}-\\d{4}_A-15x\\.txt", title));
        File dest = new File(activity.getCacheDir(), "picked.txt");
        // The picker's result is delivered by hand, as the system would deliver it, with a file in
        // the cache dir as the document picked.
        activity.onActivityResult(7004, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dest)));
        JSONObject reply = settled(7);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals(title, reply.getString("label"));
        String report = read(dest);
        assertTrue(report, report.startsWith("# Nordlink Cfg · отчёт журнала\n# обращение   A-15x\n"));
        assertTrue(report.contains("# интерфейс   2.3.1 · оболочка 1.15.0 · APK 1.0.2\n"));
        assertTrue(report.contains("\n# ── events.log · "));
        assertTrue(report.contains("\npage.before-save\n"));
    }

    @Test
    public void cancelledPickerOrUnwritableDocumentIsAnsweredWithAnError() throws Exception {
        log.save(8, "2.3.1", "c");
        picker();
        // A cancelled picker comes back with no data and is answered with the cancel error.
        activity.onActivityResult(7004, Activity.RESULT_CANCELED, null);
        JSONObject reply = settled(8);
        assertFalse(reply.getBoolean("ok"));
        assertEquals("отменено", reply.getString("error"));
        log.save(9, "2.3.1", "c");
        picker();
        // A file under folders that do not exist cannot be opened for writing, so the save is
        // answered with the write error.
        File nowhere = new File(activity.getCacheDir(), "no/such/dir/r.txt");
        activity.onActivityResult(7004, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(nowhere)));
        assertEquals("не удалось записать файл", settled(9).getString("error"));
    }

    @Test
    public void reportThatCannotBeBuiltIsAnsweredWithAnError() throws Exception {
        // A plain file named "export" stands where the export folder must be made, so the report
        // cannot be built.
        Files.write(new File(activity.getFilesDir(), "export").toPath(), new byte[] {1});
        log.share(5, "1", "c");
        JSONObject reply = settled(5);
        assertFalse(reply.getBoolean("ok"));
        assertEquals("не удалось собрать отчёт", reply.getString("error"));
    }

    @Test
    public void secondSaveSupersedesTheFirstAndSilenceTimesOut() throws Exception {
        log.save(9, "1", "c");
        picker();
        // A second save while the first picker is open answers the first request with the
        // superseded error.
        log.save(10, "1", "c");
        JSONObject first = settled(9);
        assertEquals("сохранение отменено — открыто другое окно", first.getString("error"));
        picker();
        // 240 s of looper time pass with no picker result, so the second save times out and the
        // pending request id goes back to -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        JSONObject second = settled(10);
        assertFalse(second.getBoolean("ok"));
        assertEquals("окно сохранения не ответило", second.getString("error"));
        assertEquals(-1, ReportExporter.lastRequestId);
    }

    @Test
    public void shareOffersTheZippedReportThroughTheLogsProviderAndKeepsTwoOlderReports() throws Exception {
        // Over 1 MiB of parts: the report becomes a zip holding one .txt.
        log.dump("big", "y".repeat(1100 * 1024));
        File export = new File(activity.getFilesDir(), "export");
        export.mkdirs();
        // Four older reports, each a minute newer than the one before; after the share only the
        // two newest are left beside the new report.
        for (int i = 1; i <= 4; i++) {
            File old = new File(export, "NordlinkCfg_1_2020010" + i + "-0000_c.txt");
            Files.write(old.toPath(), new byte[] {'x'});
            old.setLastModified(1_600_000_000_000L + i * 60_000L);
        }
        log.share(12, "2.3.1", "case 9");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent that carries the report.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The report is offered as a content uri from the logs provider, not as a file path.
        assertEquals("kz.quanolia.configurator.logs", uri.getAuthority());
        JSONObject reply = settled(12);
        assertTrue(reply.getBoolean("ok"));
        assertTrue(uri.getPath().endsWith("/" + reply.getString("label")));
        String label = reply.getString("label");
        assertTrue(label, Pattern.matches("NordlinkCfg_2\\.3\\.1_\\d{8}-\\d{4}_case9\\.zip", label));
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(uri))) {
            // The zip holds a single entry: the report text, named like the label but ending in
            // .txt.
            assertEquals(label.replace(".zip", ".txt"), zip.getNextEntry().getName());
            String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.startsWith("# Nordlink Cfg · отчёт журнала\n# обращение   case9\n"));
            assertTrue(text.contains("\n# ── big.log · 1100 КБ ──\n"));
            assertEquals(null, zip.getNextEntry());
        }
        List<String> left = new ArrayList<>(List.of(export.list()));
        // Sorting by name puts the two surviving older reports before the new one.
        left.sort(null);
        assertEquals(List.of("NordlinkCfg_1_20200103-0000_c.txt", "NordlinkCfg_1_20200104-0000_c.txt",
                reply.getString("label")), left);
    }

    @Test
    public void sessionRecordsBackgroundResumeAndFinish() throws Exception {
        String run = session().getString("run");
        assertEquals("", session().getString("exit"));
        // Stopping without finishing counts as going to the background.
        controller.pause().stop();
        assertEquals("bg", session().getString("exit"));
        assertEquals("свёрнут", session().getString("detail"));
        // Coming back to the foreground clears the exit again.
        controller.restart().resume();
        assertEquals("", session().getString("exit"));
        // Finishing and then stopping records a normal exit under the same run id.
        activity.finish();
        controller.pause().stop();
        JSONObject rec = session();
        assertEquals("ok", rec.getString("exit"));
        assertEquals(run, rec.getString("run"));
        assertTrue(eventLines().stream().anyMatch(l -> l.contains("session.exit     run=" + run + " exit=ok")));
        // A new session takes the closed record as its previous run and gets a run id of its own.
        nextRun();
        JSONObject s = new JSONObject(log.state());
        assertEquals("ok", s.getString("prev_exit"));
        assertEquals("завершён штатно", s.getString("prev_text"));
        assertEquals(run, s.getJSONObject("prev").getString("run"));
        assertFalse(run.equals(s.getString("run")));
    }

    @Test
    public void menuExitAndDeadRendererRecordTheirExits() throws Exception {
        WebAppBridge app = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("QuanoLiaApp");
        // The menu exit finishes the activity through a task posted to the main looper, which the
        // idle then runs.
        app.exit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        assertEquals("ok", session().getString("exit"));
        assertEquals("меню", session().getString("detail"));

        // Calling start again sets up the log and a fresh activity, so the renderer case is
        // recorded in a session of its own.
        start();
        // Returning true tells the WebView that the app has handled the loss of its renderer.
        assertTrue(shadowOf(activity.webView).getWebViewClient().onRenderProcessGone(activity.webView,
                new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return true; }
                    @Override public int rendererPriorityAtExit() { return 0; }
                }));
        assertEquals("renderer", session().getString("exit"));
        List<String> events = eventLines();
        assertTrue(events.stream().anyMatch(l -> l.endsWith(" E shell boot.renderer    crashed=yes sdk=35")));
        assertTrue(events.stream().anyMatch(l -> l.contains(" E boot  session.exit ") && l.contains(
                " exit=renderer ") && l.endsWith(" why=\"погиб рендерер окна\"")));
        // The activity is recreated: its stop is not taken for "bg", the new one's resume clears the exit.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDestroyed());
        // The controller now holds the recreated activity.
        assertFalse(controller.get() == activity);
        assertEquals("", session().getString("exit"));
    }

    @Test
    public void uncaughtCrashIsLoggedRecordedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The app's start has already put CrashHandler in place as the default handler.
        assertTrue(before instanceof CrashHandler);
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // The process starts with a handler already in place, which CrashHandler must hand on to.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
            String first = relay.UpdateManager.current.runId;
            ((ConfiguratorApp) activity.getApplication()).onCreate();
            String run = relay.UpdateManager.current.runId;
            assertTrue(eventLines().stream().anyMatch(l -> l.endsWith(
                    " I boot  session.open     run=" + run + " prev=" + first + " exit=unknown was=1.0.2")));
            // The message and its cause carry a storage path and a content uri, which the log must
            // shorten.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("open /storage/emulated/0/a.txt failed",
                        new java.io.IOException("content://media/x denied"));
            }, "can worker");
            worker.start();
            worker.join(10_000);
            // The handler that CrashHandler replaced got the crash exactly once.
            assertEquals(1, handedOn.size());
            String text = read(new File(logDir, "events.log"));
            // In the log line a path keeps only its first folder, followed by an ellipsis.
            assertTrue(text, Pattern.compile("\\n\\d\\d:\\d\\d:\\d\\d\\.\\d{3} E boot  crash\\.native     run=" + run
                    + " thread=\"can worker\" err=java\\.lang\\.IllegalStateException at=LogJobsTest\\.lambda\\S+:\\d+"
                    + " link=нет msg=\"open /storage/… failed\"\\n").matcher(text).find());
            assertTrue(text.contains("\n# java.lang.IllegalStateException: open /storage/… failed\n#   at "));
            assertTrue(text.contains("\n# caused by java.io.IOException: content://… denied\n"));
            JSONObject rec = session();
            assertEquals("crash", rec.getString("exit"));
            assertTrue(rec.getString("detail").startsWith("java.lang.IllegalStateException · LogJobsTest.lambda"));
            // The next run reads the crash as its previous exit.
            nextRun();
            JSONObject s = new JSONObject(log.state());
            assertEquals("crash", s.getString("prev_exit"));
            assertEquals("завершился аварийно", s.getString("prev_text"));
        } finally {
            // The default handler is put back even if a check fails, so later tests are not
            // affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // ---- rules the jobs rest on ----

    @Test
    public void crashTraceKeepsSevenCausesOf32Frames() throws Exception {
        Throwable e = new RuntimeException("level 8");
        // A chain of eight exceptions, level 1 outermost and level 8 the deepest cause, each with
        // 40 frames.
        for (int i = 7; i >= 1; i--) e = new RuntimeException("level " + i, e);
        StackTraceElement[] frames = new StackTraceElement[40];
        for (int i = 0; i < 40; i++) frames[i] = new StackTraceElement("a.B", "m" + i, "B.java", i);
        for (Throwable c = e; c != null; c = c.getCause()) c.setStackTrace(frames);
        CrashHandler.report(Thread.currentThread(), e);
        String text = read(new File(logDir, "events.log"));
        assertTrue(text.contains("# caused by java.lang.RuntimeException: level 7\n"));
        assertFalse(text.contains("level 8"));
        // Seven exceptions are written, the outer one and six causes down to level 7. Each keeps
        // frames m0 to m31, 32 in all, then one line for the 8 frames dropped, since 40 − 32 = 8.
        assertEquals(7, count(text, "\n#   at a.B.m31(B.java:31)\n"));
        assertEquals(0, count(text, "a.B.m32("));
        assertEquals(7, count(text, "\n#   … ещё 8 кадров\n"));
    }

    @Test
    public void throttleDropsPastTheBucketAndReportsTheCount() throws Exception {
        String[] many = new String[3000];
        for (int i = 0; i < many.length; i++) many[i] = "\"w." + i + "\"";
        // Three thousand lines go in one write. The throttle keeps the first line and at most 2400
        // in all, and logs one warning giving the exact number skipped.
        log.write("[" + String.join(",", many) + "]");
        log.tail(1);
        List<String> lines = eventLines();
        long kept = lines.stream().filter(l -> l.startsWith("w.")).count();
        assertTrue(kept > 0 && kept <= 2400);
        assertTrue(lines.contains("w.0"));
        int skipped = 3000 - (int) kept;
        assertTrue(lines.stream().anyMatch(l -> Pattern.matches(
                "\\d\\d:\\d\\d:\\d\\d\\.\\d{3} W shell log\\.throttled    src=window skipped=" + skipped, l)));
        // The accepted count includes the lines the throttle dropped.
        assertEquals(3000, new JSONObject(log.state()).getLong("accepted"));
    }

    @Test
    public void eventsLogRotatesAt512KiBAndTailReadsAcrossBothFiles() throws Exception {
        String pad = "x".repeat(600);
        StringBuilder json = new StringBuilder("[");
        // Each line is "r.N " plus 600 characters, so 1200 of them come to over 700 KB, more than
        // one 512 KiB file holds, and the log rotates into events.1.log.
        for (int i = 0; i < 1200; i++) json.append(i == 0 ? "" : ",").append("\"r.").append(i).append(' ').append(pad).append('"');
        log.write(json.append(']').toString());
        File cur = new File(logDir, "events.log"), old = new File(logDir, "events.1.log");
        assertTrue(old.isFile());
        assertTrue(old.length() <= 512 * 1024 && cur.length() <= 512 * 1024);
        // The new current file begins with its own header.
        assertTrue(read(cur).startsWith("# Bluecrest Cfg · журнал\n# запуск      "));
        JSONArray tail = new JSONArray(log.tail(100_000));
        // A count of 100000 is cut down to 500 lines, read across both files.
        assertEquals(500, tail.length());
        String last = tail.getString(499);
        assertEquals(512, last.length());
        // Lines longer than 512 characters are cut to 511 and end with an ellipsis.
        assertTrue(last.startsWith("r.1199 xxx") && last.endsWith("x…"));
        // The 500 lines run from r.700 to r.1199, since 1199 − 499 = 700.
        assertTrue(tail.getString(0).startsWith("r.7"));
        assertEquals(2, new JSONObject(log.state()).getInt("events_files"));
    }

    @Test
    public void nativeLinesKeepTheColumnFormat() throws Exception {
        // The tab becomes a space and the trailing spaces are dropped. The event name is padded to
        // 17 characters: "x.point" has 7, then 10 spaces.
        AppLog.warn("x.point", "k=v\tw  ");
        assertTrue(eventLines().stream().anyMatch(l -> Pattern.matches(
                "\\d\\d:\\d\\d:\\d\\d\\.\\d{3} W shell x\\.point {10}k=v w", l)));
        assertTrue(eventLines().stream().anyMatch(l -> Pattern.matches(
                "\\d\\d:\\d\\d:\\d\\d\\.\\d{3} I boot  session\\.boot     run=r-\\w+ app=\\S+ src=\\S+ fails=0", l)));
    }

    @Test
    public void dumpsArePrunedOldestFirstButNeverTheNewOne() throws Exception {
        File bus = new File(logDir, "bus");
        for (int i = 0; i < 20; i++) {
            assertEquals("d" + i + ".log", log.dump("d" + i, "x"));
            // The time stamps make d3 the oldest of the twenty.
            new File(bus, "d" + i + ".log").setLastModified(1_600_000_000_000L + (i == 3 ? -1 : i) * 1000L);
        }
        // A 21st dump goes past the limit of 20 files, and only the oldest, d3, is removed.
        log.dump("d20", "x");
        assertFalse(new File(bus, "d3.log").exists());
        assertEquals(20, bus.list().length);
        // A 5 MiB dump is over the 4 MiB cap by itself; every other dump goes, but the new one
        // stays.
        log.dump("big", "y".repeat(5 * 1024 * 1024));
        assertEquals(List.of("big.log"), List.of(bus.list()));
    }

    @Test
    public void logFolderIsCutTo6MiBWhenTheSinkOpensSparingTheEventLogs() throws Exception {
        File bus = new File(logDir, "bus");
        bus.mkdirs();
        for (int i = 0; i < 7; i++) {
            File f = new File(bus, "old" + i + ".log");
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[1024 * 1024]); }
            f.setLastModified(1_600_000_000_000L + i * 1000L);
        }
        // The events log is made the oldest file in the folder, yet it must survive the cut.
        new File(logDir, "events.log").setLastModified(1_500_000_000_000L);
        newProcessLog();
        // Reopening the sink cuts the folder to 6 MiB, oldest first. There are 7 MiB of dumps plus
        // the events log, and removing old0 still leaves 6 MiB of dumps plus that log, so old1
        // goes too.
        AppLog.init(activity);
        assertFalse(new File(bus, "old0.log").exists());
        assertFalse(new File(bus, "old1.log").exists());
        assertTrue(new File(bus, "old2.log").exists());
        assertTrue(new File(logDir, "events.log").length() > 0);
        assertTrue(new File(logDir, "session.json").exists());
    }

    // ---- helpers ----

    void nextRun() {
        // Opens a new session just as a new process start would, so the record just closed becomes
        // the previous run.
        relay.UpdateManager.openSession((ConfiguratorApp) activity.getApplication());
    }

    JSONObject session() throws Exception {
        return new JSONObject(read(new File(logDir, "session.json")));
    }

    List<String> eventLines() throws Exception {
        // Writes may still sit in a buffer, so they are flushed before the file is read.
        AppLog.flush();
        return List.of(read(new File(logDir, "events.log")).split("\n"));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static int count(String text, String part) {
        int n = 0;
        // The search goes on from one character past each match, so overlapping matches are
        // counted too.
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1)) n++;
        return n;
    }

    ShadowActivity.IntentForResult picker() throws Exception {
        // Up to 1000 rounds of 10 ms each, about ten seconds, for the job's thread to start the
        // picker.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
            if (r != null) return r;
            Thread.sleep(10);
        }
        throw new AssertionError("no picker opened");
    }

    Intent started() throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent r = shadowOf(activity).getNextStartedActivity();
            if (r != null) return r;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    /** The page's {@code __quanolia.settle(id, json)} call, as the WebView was asked to run it. */
    JSONObject settled(int id) throws Exception {
        String key = "__quanolia.settle(" + id + ",";
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(key)) {
                // The text between the key and the last ")" is a JSON string literal; nextValue
                // decodes it into the reply's JSON text, which is then parsed.
                String arg = js.substring(js.indexOf(key) + key.length(), js.lastIndexOf(')'));
                return new JSONObject((String) new JSONTokener(arg).nextValue());
            }
            Thread.sleep(10);
        }
        fail("the page got no settle for " + id);
        return null;
    }
}
