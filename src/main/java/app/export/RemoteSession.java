/*
 * Holds the active remote-link session in the static current, along with the window reference and
 * stop flag shared by the static helpers. startSession checks the window and acquires a device
 * stream from ReportExporter. It then builds a session whose RelayClient is given a device and app
 * hello, stores it in current, saves a small state file and starts the remote-link worker.
 * Stopping goes through requestStop, which acts only for its first caller; end reaches it when the
 * app closes. setShell(null) clears ReportExporter's stream state, closes the stream on a
 * background thread and forgets the session.
 */
package app.export;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;

import kz.quanolia.configurator.remote.RemoteLinkService;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bridge.BackgroundTask;
import app.bridge.UsbSerialBridge;
import app.crash.AppLog;
import core.Envelope;
import app.protocol.OnceValue;
import app.state.AppState;
import relay.ConnectState;
import relay.NamedValue;
import relay.ProtocolException;
import relay.RelayClient;
import relay.RemoteLink;

/** Активная сессия удалённой связи: поток прибора, клиент связи
 *  и поток "remote-link". */
public final class RemoteSession {

    // ─── Состояние ───────────────────────────────────────────────────

    public static volatile boolean stopRequested;
    /**
     * Set by startSession and cleared only by setShell(null). A finished session stays here until
     * replaced, which lets status still report its result.
     */
    public static volatile RemoteSession current;
    /**
     * The window last given to setShell. startSession passes it to checkShell before acquiring a
     * stream.
     */
    public static volatile AppState shellRef;

    // ─── Поля сессии ─────────────────────────────────────────────────

    public final RemoteLink stream;
    public final String installationId;
    public volatile ConnectState info;
    public final RelayClient link;
    public final Thread worker;
    /**
     * Taken at construction, before the worker starts; status measures elapsed seconds from it.
     */
    public final long startedAt = System.nanoTime();
    public volatile JSONObject result;
    /**
     * end returns this value, or 0 when there is no session.
     */
    public final long token;
    /**
     * Lets requestStop run its body once; every later call returns immediately.
     */
    public final OnceValue stopGate = new OnceValue();

    public RemoteSession(RemoteLink stream, String installationId,
                  ConnectState info, long token) {
        this.token = token;
        this.stream = stream;
        this.installationId = installationId;
        this.info = info;
        // Приветствие связи: паспорт прибора и приложения.
        JSONObject hello = new JSONObject();
        try {
            hello.put("v", 1);
            hello.put("product", "u1");
            // Null serial and firmware are sent as empty strings, and a null or empty installation
            // id leaves that key out.
            hello.put("sn", info.serial == null ? "" : info.serial);
            if (installationId != null && !installationId.isEmpty()) {
                hello.put("installation_id", installationId);
            }
            hello.put("platform", "android");
            hello.put("fw_ver", info.firmware != null ? info.firmware : "");
            hello.put("app_ver", "1.15.0");
        } catch (Exception ignored) { }
        // The hello goes in as a string, together with an Envelope wrapping the device stream.
        this.link = new RelayClient(
                hello.toString(), new Envelope(stream));
        // The thread is created but not started; startSession starts it only after current is set
        // and state is saved, so isActive stays false until then.
        this.worker = new Thread(new BackgroundTask(this, 8),
                "remote-link");
        this.worker.setDaemon(true);
    }

    /** Сессия активна = её поток ещё жив. */
    public static boolean isActive() {
        RemoteSession session = current;
        // A session that has been built but whose worker has not started yet, or has already
        // ended, counts as inactive.
        return session != null && session.worker.isAlive();
    }

    /** Ошибка-JSON {ok:false, error, причина}. */
    public static JSONObject errorJson(String code, String reason) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("error", code);
            // A null reason becomes the generic text, so the key is always present.
            o.put("причина", reason == null ? "не получилось" : reason);
        } catch (Exception ignored) { }
        return o;
    }

    /** Остановить сессию при закрытии приложения; возвращает токен
     *  сессии или 0, если сессии нет. */
    public static long end(String outcomeKey) {
        // This is set even when no session exists, so a startSession still in its handshake sees
        // it and backs out.
        stopRequested = true;
        RemoteSession session = current;
        if (session == null) return 0;
        // requestStop acts only once per session, so a stop already under way keeps its own
        // outcome key.
        session.requestStop(outcomeKey, "app_closed");
        return session.token;
    }

    /** Итог сессии как JSON. */
    public static JSONObject outcomeJson(NamedValue outcome, String endReason) {
        JSONObject o = new JSONObject();
        try {
            // Without an outcome, the result reports a link failure with zero sent bytes and zero
            // dropped records.
            if (outcome == null) {
                o.put("reason", "link");
                o.put("словами", RelayClient.REASONS.get("link"));
                o.put("detail", "выезд упал");
                o.put("sent", 0); o.put("dropped", 0);
                o.put("конец", endReason);
                return o;
            }
            o.put("reason", outcome.reason);
            String words = RelayClient.REASONS.get(outcome.reason);
            // An unknown reason code is shown as its own text.
            o.put("словами", words != null ? words : outcome.reason);
            o.put("detail", outcome.detail);
            o.put("sent", outcome.sentBytes);
            o.put("dropped", outcome.droppedRecords);
            o.put("конец", endReason);
        } catch (Exception ignored) { }
        return o;
    }

    /** Паспорт прибора как JSON-объект. */
    public static JSONObject deviceJson(ConnectState info) {
        JSONObject o = new JSONObject();
        if (info != null) {
            try {
                long[] bitrate = info.bitrate;
                o.put("sn", info.serial != null ? info.serial : "");
                o.put("fw_ver", info.firmware != null ? info.firmware : "");
                o.put("title", info.title != null ? info.title : "");
                o.put("bl_ver", info.bootloader != null ? info.bootloader : "");
                JSONArray rates = new JSONArray();
                // This needs a bitrate array with at least two entries. Otherwise the exception is
                // swallowed and the object is returned without bitrate, keeping the keys already
                // put.
                rates.put(bitrate[0]); rates.put(bitrate[1]);
                o.put("bitrate", rates);
            } catch (Exception ignored) { }
        }
        return o;
    }

    /** Короткий код: до 8 первых символов installation_id верхним
     *  регистром. */
    public static String shortCode(String installationId) {
        if (installationId == null) return "";
        // For example, abcdef123456 becomes ABCDEF12, while ids of 8 characters or fewer are only
        // uppercased. Locale.ROOT keeps the result independent of the device language.
        String id = installationId.length() > 8
            ? installationId.substring(0, 8) : installationId;
        return id.toUpperCase(Locale.ROOT);
    }

    /** Запуск сессии: открыть поток прибора, завести сессию и её поток.
     *  Возвращает {ok, прибор:{...}} или {ok:false, error, причина}. */
    public static synchronized JSONObject startSession(Context ctx,
                                                String installationId,
                                                long token) {
        // Static synchronization serializes concurrent starts, so only one of them can pass this
        // check and set current.
        if (isActive()) return errorJson("already",
            "связь уже идёт");
        // Cleared before the slow acquire, so an end() arriving during acquire is noticed at the
        // check after it.
        stopRequested = false;
        JSONObject gone = RemoteSession.checkShell(shellRef);
        if (gone != null) return gone;
        ActiveLink opened;
        try {
            opened = ReportExporter.acquire("выезд");
        } catch (ProtocolException e) {
            String message = e.getMessage();
            // Newlines and double quotes are flattened for the log line only; the returned error
            // keeps the raw message.
            String why = message == null
                ? "" : message.replace('\n', ' ').replace('"', '\'');
            // Значение для лога key=value: пустое — прочерк, с пробелами — в кавычках.
            if (why.isEmpty()) {
                why = "—";
            } else if (why.indexOf(' ') >= 0) {
                why = "\"" + why + "\"";
            }
            AppLog.warn("rem.refused", "outcome=no-stream why=" + why);
            return errorJson("no_stream", e.getMessage());
        } catch (RuntimeException e) {
            AppLog.warn("rem.refused", "outcome=exception " + UsbSerialBridge.formatError(e));
            return errorJson("no_stream",
                "прибор не отдал поток");
        }
        final ConnectState info = opened.state;
        // Стоп пришёл во время рукопожатия — закрыть поток и не заводить сессию.
        if (stopRequested) {
            // The stream acquired above is released under the same mode name before returning.
            ReportExporter.endMode("выезд");
            AppLog.info("rem.stop", "outcome=during-handshake");
            return errorJson("stopped",
                "связь прекращена");
        }
        final RemoteSession session = new RemoteSession(
            opened.client, installationId, info, token);
        // current is set before the worker starts, so status sees the new session at once.
        current = session;
        session.saveState(ctx);
        AppLog.info("rem.start", "code=" + shortCode(installationId)
            + " fw=" + (info.firmware != null ? info.firmware : "")
            + " sn=" + (info.serial != null ? info.serial : ""));
        session.worker.start();
        // Обновить уведомление службы, если она запущена.
        final RemoteLinkService service =
            RemoteLinkService.instance;
        if (service != null) {
            // Posting to the service's main handler makes the notification rebuild happen on that
            // handler's thread, not on the caller's.
            RemoteLinkService.mainHandler
                .post(new NotificationUpdater(service, 0));
        }
        JSONObject done = new JSONObject();
        try {
            done.put("ok", true);
            done.put("прибор", deviceJson(info));
        } catch (Exception ignored) { }
        return done;
    }

    /** Ошибка-JSON, если окно не готово держать связь или прибор
     *  не подключён; иначе null. */
    public static JSONObject checkShell(AppState shell) {
        if (shell != null) {
            // A shell whose activity has no USB bridge gets the same no_shell error as a missing
            // shell.
            UsbSerialBridge bridge = shell.activity.usbBridge;
            if (bridge != null) {
                if (!bridge.isOpen()) {
                    return errorJson("no_stream",
                        "прибор не подключён — проверьте кабель");
                }
                return null;
            }
        }
        return errorJson("no_shell",
            "окно не готово к связи");
    }

    /** Счётчик из снимка; отсутствующий — 0. */
    public static long getCounter(LinkedHashMap<String, Long> counters, String key) {
        // Values must be Long. Any other type fails on reading.
        Long value = counters.get(key);
        if (value == null) return 0L;
        return value;
    }

    /** Подключить окно; при отключении закрыть поток прибора в фоне
     *  и забыть сессию. */
    public static void setShell(AppState shell) {
        // shellRef is updated outside the ReportExporter lock, before the exporter's fields
        // change.
        shellRef = shell;
        // All ReportExporter fields change under its class lock, so code holding that lock sees
        // them consistent with each other.
        synchronized (ReportExporter.class) {
            AppState previous = ReportExporter.host;
            ReportExporter.host = shell;
            if (shell == null) {
                ActiveLink opened = ReportExporter.link;
                ReportExporter.visitActive = false;
                ReportExporter.recordActive = false;
                ReportExporter.link = null;
                ReportExporter.draining = false;
                Thread streamThread = ReportExporter.drainThread;
                ReportExporter.drainThread = null;
                // The stream and drain thread are closed on a daemon thread using the previous
                // host, so detaching does not wait for the close.
                if (opened != null || streamThread != null) {
                    Thread closer = new Thread(new relay.BackgroundTask(previous, opened, 3),
                        "acme-stream-close");
                    closer.setDaemon(true);
                    closer.start();
                }
            }
        }
        // requestStop is not called here; the session only loses its place in current.
        if (shell == null) current = null;
    }

    /** Причина завершения: записанная причина связи, иначе
     *  «cable» или «done». */
    public final String endReason() {
        try {
            String cause = stream.endReason;
            // An empty cause falls back to the port state: a dead port gives cable, a live one
            // gives done. A null cause throws inside the try and yields an empty string after
            // logging.
            if (!cause.isEmpty()) return cause;
            return stream.session.snapshot().portDead ? "cable" : "done";
        } catch (RuntimeException e) {
            AppLog.info("rem.end",
                "outcome=end-reason-failed " + UsbSerialBridge.formatError(e));
            return "";
        }
    }

    /** Сохранить код и серийный номер сессии в remote/session.json. */
    public final void saveState(Context ctx) {
        File file = new File(ctx.getFilesDir(), "remote/session.json");
        File dir = file.getParentFile();
        // A missing folder is created; if creation fails, nothing is written.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            AppLog.warn("rem.start", "outcome=no-state-dir");
            return;
        }
        JSONObject o = new JSONObject();
        try {
            o.put("code", shortCode(installationId));
            o.put("sn", info.serial != null ? info.serial : "");
            o.put("at", System.currentTimeMillis());
        } catch (Exception ignored) { }
        FileOutputStream out = null;
        try {
            // Overwrites any earlier state, and the sync forces the bytes to storage before the
            // stream is closed.
            out = new FileOutputStream(file, /*append=*/ false);
            out.write(o.toString().getBytes("UTF-8"));
            out.getFD().sync();
        } catch (IOException e) {
            AppLog.warn("rem.start", "outcome=state-unsaved " + UsbSerialBridge.formatError(e));
        } finally {
            if (out != null) try { out.close(); }
                catch (IOException ignored) { }
        }
    }

    /** Однократная остановка: разбудить клиент связи, записать
     *  причину завершения и остановить поток прибора. */
    public final void requestStop(String outcomeKey, String endReason) {
        // trySet succeeds only for the first caller, and that caller's key is the one logged.
        // Later calls return here, even with a different key.
        if (!stopGate.trySet(outcomeKey)) return;
        AppLog.info("rem.stop", "outcome=" + outcomeKey + " reason=" + endReason);
        // Setting stopped and calling notifyAll under link.lock wakes any thread waiting on that
        // lock.
        synchronized (link.lock) {
            link.stopped = true;
            link.lock.notifyAll();
        }
        // A reason not in END_REASONS is recorded as by_user; for example, end's app_closed is
        // kept only if the set contains it.
        stream.endReason = !RelayClient.END_REASONS.contains(endReason)
            ? "by_user" : endReason;
        // The end reason is written before close, so endReason() can return it once the stream is
        // closed.
        stream.close();
    }
}
