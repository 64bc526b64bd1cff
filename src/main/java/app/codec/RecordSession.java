/*
 * Runs one recording from the device at a time, with the static current field shared by the
 * bridge, the close thread and the service. start, synchronized on the class, acquires the stream
 * in the запись mode, builds a RecordBook and CanRecorder, places a HexDecoder between the frame
 * processor and the recorder, publishes the session and starts its watch thread. requestClose sets
 * stopRequested, keeps only the first close reason and hands closing to a background thread.
 * finish, guarded by the closed flag and the instance lock, detaches and stops the recorder, ends
 * the mode, marks the book done, notifies the service and starts the upload. finished turns true
 * only at the end of finish, and start refuses while current exists and finished is still false.
 */
package app.codec;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import kz.quanolia.configurator.R;
import kz.quanolia.configurator.record.RecordService;

import org.json.JSONObject;

import app.bridge.BackgroundTask;
import app.bridge.LocalizedText;
import app.bridge.UsbSerialBridge;
import app.crash.AppLog;
import app.export.ReportExporter;
import app.export.ActiveLink;
import app.protocol.OnceValue;
import app.events.EventListener;
import hex.HexDecoder;
import relay.CanRecorder;
import relay.ConnectState;
import relay.FrameProcessor;
import relay.ProtocolException;

/** Сеанс записи с прибора: запуск, закрытие и итог. */
public final class RecordSession {

    /** Идущий или последний сеанс. */
    public static volatile RecordSession current;

    /** Остановку попросили, пока запись ещё запускается. */
    public static volatile boolean stopRequested;

    /**
     * Value given to start; requestClose returns it and finish passes it to notifyRecordEnded, so
     * a caller can tell which session it touched.
     */
    public final long generation;

    /**
     * Set when the object is built, after the handshake and recorder.start(), so status seconds exclude
     * setup time.
     */
    public final long startNanos = System.nanoTime();

    /**
     * The application context is kept, not the one passed in, because the session outlives the
     * caller's screen.
     */
    public final Context appContext;

    /**
     * Stream acquired in start; finish clears its processor's recorder and ends its mode.
     */
    public final ActiveLink        stream;

    /** Имя папки записи. */
    public final String            name;

    public final RecordBook                     book;

    public final CanRecorder                  recorder;

    /**
     * Built as a daemon in the constructor but started only in start, after the session is
     * published as current.
     */
    public final Thread                                      watchThread;

    /** Итог закрытия; пустой, пока запись идёт. */
    public volatile String                         summary      = "";

    /** Причина закрытия; принимается только первая. */
    public final OnceValue              closeReason      = new OnceValue();

    /** Сеанс закрыт до конца. */
    public volatile boolean    finished;

    /** Закрытие уже началось. */
    public volatile boolean closed;

    public RecordSession(Context appContext, CanRecorder recorder, RecordBook book,
                          ActiveLink stream, String name, long generation) {
        this.appContext          = appContext.getApplicationContext();
        this.generation = generation;
        this.recorder = recorder;
        this.book   = book;
        this.stream     = stream;
        this.name      = name;
        this.watchThread = new Thread(new BackgroundTask(this, 5), "quanolia-record-watch");
        watchThread.setDaemon(true);
    }

    /**
     * Просит закрыть текущую запись; само закрытие идёт в фоне.
     *
     * @return {@link #generation} текущего сеанса или 0, если его нет
     */
    public static long requestClose(String reason) {
        // Set before current is read, so a start still in its handshake sees it at its
        // stopRequested check even when no session is published yet.
        stopRequested  = true;

        RecordSession session = current;
        if (session == null) return 0L;

        // Only the first reason is accepted; later calls return the same generation and start no
        // second close thread.
        if (!session.closeReason.trySet(reason)) {
            // Причину уже приняли раньше.
            return session.generation;
        }

        // port_gone stays port_gone, from-notification becomes stopped, and any other reason
        // becomes app_closed.
        final String why = "port_gone".equals(reason) ? "port_gone"
                      :          "from-notification".equals(reason) ? "stopped" : "app_closed";

        Thread thread = new Thread(new relay.BackgroundTask(why, session, 2), "quanolia-record-close");
        thread.setDaemon(true);
        thread.start();

        return session.generation;
    }

    /** Текущее время по шаблону {@link SimpleDateFormat}. */
    public static String stamp(String pattern) {
        // A new formatter per call, so no SimpleDateFormat instance is shared between threads;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** Запускает новую запись или возвращает отказ. */
    public static synchronized JSONObject start(Context context, String snText, long generation) {
        RecordSession running = current;
        // A finished session in current does not block a new start.
        if (running != null && !running.finished) return RecordJsBridge.failureJson("already", "запись уже идёт");

        stopRequested = false;
        ActiveLink stream;
        try {
            // A ProtocolException passes its message to the page, with spaces turned into hyphens
            // only in the log; any other RuntimeException gets a fixed text, and both are refused
            // as no_stream.
            stream = ReportExporter.acquire("запись");
        } catch (ProtocolException refused) {
            String message = refused.getMessage();
            AppLog.warn("rec.refused", "outcome=no-stream why="
                    + (message == null ? "—" : message.replace(' ', '-')));
            return RecordJsBridge.failureJson("no_stream", refused.getMessage());
        } catch (RuntimeException e) {
            AppLog.warn("rec.refused", "outcome=exception " + UsbSerialBridge.formatError(e));
            return RecordJsBridge.failureJson("no_stream", "прибор не отдал поток");
        }

        // The typed serial is stored under install only when non-empty, so an empty field keeps
        // the previous value.
        if (snText != null && !snText.isEmpty()) {
            context.getApplicationContext().getSharedPreferences("quanolia.record", Context.MODE_PRIVATE)
                    .edit().putString("install", snText).apply();
        }

        // В имени папки от серийного номера остаются только латиница и цифры.
        ConnectState connect = stream.state;
        String serial  = connect != null && connect.serial != null
                ? connect.serial.trim() : "";
        // Keeps ASCII letters and digits only: " AB-12 34 " trims to "AB-12 34" and becomes
        // AB1234; with nothing left the name uses NOSN.
        StringBuilder clean = new StringBuilder(serial.length());
        for (int i = 0; i < serial.length(); i++) {
            char c = serial.charAt(i);
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                clean.append(c);
            }
        }
        String sn = clean.length() == 0 ? "NOSN" : clean.toString();
        String        token   = sn + "_" + stamp("yyyyMMdd-HHmmss");
        RecordBook book  = new RecordBook(context, token, sn, stamp("yyyy-MM-dd'T'HH:mm:ssXXX"));
        CanRecorder recorder = new CanRecorder(book,
                                                 new EventListener(5),
                                                 new EventListener(6),
                                                 stamp("yyyy-MM-dd HH:mm:ss Z"));

        // Frames flow from the processor into the decoder, which also looks values up through the
        // stream, and the recorder reads the decoder.
        FrameProcessor processor   = stream.processor;
        HexDecoder                decoder = new HexDecoder();
        decoder.source    = processor;
        decoder.lookup = stream;
        recorder.source = decoder;
        byte[] hello = stream.client.stickyHello;
        // The stream's hello bytes become the recorder header only when present and non-empty.
        if (hello != null && hello.length != 0) {
            recorder.header = hello;
        }

        // Стоп пришёл, пока шёл хендшейк.
        if (stopRequested) {
            // The mode taken by acquire is released on every refusal after it, here and after a
            // failed recorder.start.
            ReportExporter.endMode("запись");
            AppLog.info("rec.stop", "outcome=during-handshake");
            return RecordJsBridge.failureJson("stopped", "запись прекращена");
        }

        // A non-null result is a reason code sent to the page as is; only no_space gets its own
        // explanation.
        String refused = recorder.start();
        if (refused != null) {
            ReportExporter.endMode("запись");
            AppLog.warn("rec.refused", "outcome=" + refused +
                    " free_mb=" + (book.freeBytes() >> 20));
            return RecordJsBridge.failureJson(refused, "no_space".equals(refused)
                    ? "на телефоне нет места — удалите ненужные записи"
                    : "не удалось начать запись");
        }

        // The processor feeds the recorder only after recorder.start() succeeded. finish() detaches it
        // again before stopping.
        processor.recorder = recorder;

        // Published before saveIndex and the watch thread, so status and requestClose already see
        // this session.
        RecordSession session
                = (RecordSession.current = new RecordSession(context, recorder, book, stream, token, generation));

        book.saveIndex();

        AppLog.info("rec.begin",
                            "sn=" + sn + " where=" + (book.useDownloads ? "downloads" : "app-dir") +
                            " free_mb=" + (book.freeBytes() >> 20) +
                            " buses=" + (connect == null ? 0 : Integer.bitCount(connect.busMask & 3)));
        if (connect != null) {
            for (int n = 1; n <= 2; n++) {
                // Channel n is active when bit n-1 is set: mask 2 logs channel 2 only.
                if ((connect.busMask & (1 << (n - 1))) != 0) {
                    // The logged value is bitrate divided by 1000: 500000 logs 500.
                    long bitrate = connect.bitrate[n - 1];
                    AppLog.info("rec.bus", "ch=" + n + " kbit=" + (bitrate / 1000L));
                }
            }
        }

        session.watchThread.start();

        RecordService service = RecordService.instance;
        // The notification update is posted only when a RecordService instance exists.
        if (service != null) RecordService.mainHandler.post(new NotificationUpdater(service, 0));

        JSONObject json = new JSONObject();
        try {
            json.put("ok",   true);
            json.put("папка", book.recordPath());
        } catch (Exception ignored) {}
        return json;
    }

    /** Значение счётчика или 0, если его нет. */
    public static long counterValue(LinkedHashMap<String, Long> counters, String key) {
        // A missing key or a null value both give 0; the map itself must not be null.
        Long value = counters.get(key);
        return value == null ? 0L : value;
    }

    /** Текст об окончании записи по её причине. */
    public static String describeEnd(Context context, String trigger) {
        // Unknown or null triggers fall back to the stopped text.
        if ("no_space".equals(trigger)) return LocalizedText.getString(context, R.string.rec_end_no_space);
        if ("io_error".equals(trigger)) return LocalizedText.getString(context, R.string.rec_end_io_error);
        if ("port_gone".equals(trigger)) return LocalizedText.getString(context, R.string.rec_end_port_gone);
        if ("app_closed".equals(trigger)) return LocalizedText.getString(context, R.string.rec_end_app_closed);
        return LocalizedText.getString(context, R.string.rec_end_stopped);
    }

    /**
     * Закрывает запись; повторные вызовы ничего не делают.
     *
     * @param reason причина закрытия, например {@code port_gone} или {@code stopped}
     */
    public final synchronized void finish(String reason) {
        // closed is set before any step that could throw, so a second call, even after a failure
        // below, returns at once.
        if (closed) return;
        closed = true;

        // The reason accepted by requestClose, if any, is logged; a direct call without one logs
        // nothing here.
        String cause = closeReason.take();
        if (cause != null) AppLog.info("rec.stop", "outcome=".concat(cause));

        // Detached before stop so the processor no longer hands frames to a recorder being closed.
        stream.processor.recorder = null;

        String endedAt = stamp("yyyy-MM-dd HH:mm:ss Z");
        // The end time is set before stop.
        recorder.endedAt = endedAt == null ? "" : endedAt;
        // summary becomes non-empty either way: recorder.state when stop succeeds, otherwise stopped.
        summary = recorder.stop(reason) ? recorder.state : "stopped";

        // Releases the запись mode taken in start, letting other users acquire the stream.
        ReportExporter.endMode("запись");

        // Marked done and saved before the upload starts, since done is one of the conditions for
        // a record to be listed as waiting.
        book.state = "done";
        book.saveIndex();

        RecordService.notifyRecordEnded(appContext, summary, book.recordPath(), generation);

        // Set only after notifying, so start keeps refusing with already until closing has run
        // this far.
        finished = true;
        RecordSender.startSend(appContext);
    }

}
