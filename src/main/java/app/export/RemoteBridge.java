/*
 * Exposes remote-link controls to page JavaScript through a WebView bridge. start passes the call
 * id and code to the activity's UI thread as a RecordAction of kind 5. stop runs a kind-0
 * BackgroundTask on its own daemon thread, so neither call blocks the JavaScript caller. status
 * reads RemoteSession.current synchronously and returns a JSON string. It reports whether a
 * session is running, plus its short code, device passport, elapsed time, result and link
 * counters.
 */
package app.export;

import android.webkit.JavascriptInterface;

import java.util.LinkedHashMap;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONObject;

import app.bridge.ReplySender;
import app.codec.RecordAction;
import relay.RemoteLink;

/** JS-шина удалённой связи: старт, статус и стоп сессии.
 *  Старт уходит на UI-поток, стоп — в фоновый Thread. */
public final class RemoteBridge {

    public final MainActivity activity;
    public final ReplySender shell;

    public RemoteBridge(MainActivity activity, ReplySender shell) {
        this.activity = activity;
        this.shell = shell;
    }

    /**
     * Unlike RemoteSession.errorJson, this puts reason exactly as given, with no fallback text for
     * null.
     */
    public static JSONObject errorJson(String code, String reason) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("error", code);
            o.put("причина", reason);
        } catch (Exception ignored) { }
        return o;
    }

    @JavascriptInterface
    public void start(int id, String code) {
        activity.runOnUiThread(new RecordAction(this, id, code, 5));
    }

    @JavascriptInterface
    public String status() {
        // The volatile reference is read once, so every value below comes from the same session
        // even if current is replaced meanwhile.
        RemoteSession session = RemoteSession.current;
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true);
            o.put("поддерживается", true);
            // A session whose worker has ended still reports its code, device, result and
            // counters, but with идёт false and no seconds.
            boolean idle = (session == null) || !session.worker.isAlive();
            o.put("идёт", !idle);
            if (session != null) {
                o.put("код", RemoteSession.shortCode(session.installationId));
                o.put("прибор", RemoteSession.deviceJson(session.info));
                if (!idle) {
                    // Whole seconds since the session was constructed, truncated: 2.7e9 ns elapsed
                    // gives 2.
                    o.put("секунд", (System.nanoTime() - session.startedAt) / 1_000_000_000L);
                }
                if (session.result != null) o.put("итог", session.result);
                // Счётчики связи относительно базы сессии.
                LinkedHashMap<String, Long> counters =
                    session.stream.subtractBaseline(session.stream.snapshot(true));
                // Dropped and lost records are summed, e.g. 3 + 2 = 5, and stored in counters before
                // «потеряно_записей» reads it.
                long lost = RemoteLink.readLong(counters, "tee_dropped_records")
                    + RemoteLink.readLong(counters, "rec_lost");
                counters.put("src_lost_records", lost);
                JSONObject nums = new JSONObject();
                nums.put("потеряно_записей",
                    RemoteSession.getCounter(counters, "src_lost_records"));
                nums.put("лежит_байт",
                    RemoteSession.getCounter(counters, "tee_pending_bytes"));
                nums.put("мост_жив",
                    RemoteSession.getCounter(counters, "bridge_active") != 0L);
                // Milliseconds become fractional seconds: 1500 gives 1.5.
                nums.put("тишина_с",
                    RemoteSession.getCounter(counters, "service_age_ms") / 1000.0);
                nums.put("повторных_подъёмов",
                    RemoteSession.getCounter(counters, "src_rearms"));
                o.put("числа", nums);
            }
        } catch (Exception ignored) { }
        return o.toString();
    }

    @JavascriptInterface
    public void stop(int id) {
        // The thread is a daemon, so a pending stop does not keep the JVM alive on exit.
        Thread t = new Thread(new BackgroundTask(this, id, 0),
                "remote-stop");
        t.setDaemon(true);
        t.start();
    }
}
