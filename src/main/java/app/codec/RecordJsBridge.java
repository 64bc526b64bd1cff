/*
 * Exposes recording commands to a WebView page through JavascriptInterface methods. Most commands
 * take a request id and hand the work to a new daemon thread running RecordAction, NoteSaveTask or
 * RecordListTask, with a trailing integer that differs per command. start instead runs its
 * RecordAction on the UI thread. status is the only synchronous call: it builds a JSON string from
 * the static RecordSession.current and from RecordSender's summaries and last upload status. The
 * static helpers find a record by folder and build refusal JSON and messages for the user.
 */
package app.codec;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.LinkedHashMap;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bridge.ReplySender;
import app.protocol.Snapshot;

/** Команды записи, которые страница зовёт из WebView. Тяжёлая работа уходит в фоновые потоки. */
public final class RecordJsBridge {

    /**
     * Used to post work to the UI thread, to reach the connectivity service and to list record
     * summaries.
     */
    public final MainActivity activity;
    public final ReplySender  replies;

    public RecordJsBridge(MainActivity activity, ReplySender replies) {
        this.activity = activity;
        this.replies    = replies;
    }

    /** Запись с папкой {@code id} из списка записей или {@code null}, если такой нет. */
    public static Snapshot findRecord(RecordJsBridge bridge, String id) {
        // A null id returns null without listing anything; otherwise summaries are scanned in
        // order and the first whose folder equals id wins, so a duplicate folder resolves to the
        // earliest entry.
        if (id != null) {
            for (Snapshot snap : RecordSender.listSummaries(bridge.activity)) {
                if (id.equals(snap.folder)) {
                    return snap;
                }
            }
        }
        return null;
    }

    /** Текст для пользователя по коду отказа; {@code length} — длина заметки для {@code too_long}. */
    public static String errorText(int length, String code) {
        // Any code not matched below, including null, falls through to the generic message; for
        // too_long the length is inserted as given, so 2345 yields a message saying the note now
        // has 2345 characters.
        if ("too_long".equals(code)) {
            return "Заметка длиннее 2000 знаков — сейчас в ней " + length + ". Сократите и сохраните ещё раз.";
        }
        if ("uploading".equals(code)) return "Эта запись сейчас отправляется.";
        if ("writing".equals(code)) return "Эта запись сейчас пишется.";
        if ("bad_key".equals(code)) return "Такой записи нет.";
        if ("sent".equals(code)) return "Эта запись уже на сервере.";
        if ("gone".equals(code)) return "Файлы этой записи не найдены.";
        if ("no_serial".equals(code)) return "Серийный номер прибора неизвестен — сервер такую запись не примет.";
        if ("live".equals(code)) return "Эта запись ещё идёт.";
        if ("empty".equals(code)) return "В этой записи ничего не сохранилось.";
        return "Не получилось.";
    }

    /** Ответ об отказе: код причины и пояснение. */
    public static JSONObject failureJson(String why, String detail) {
        JSONObject json = new JSONObject();
        // With Android's org.json a null why or detail removes that key instead of storing a null
        // value.
        try {
            json.put("ok",      false);
            json.put("причина", why);
            json.put("почему",  detail);
        } catch (Exception ignored) {}
        return json;
    }

    /** Стереть запись {@code id}; ответ уйдёт по {@code requestId}. */
    @android.webkit.JavascriptInterface
    public void erase(int requestId, String id) {
        // A daemon thread does not keep the process alive; erase passes 2 to RecordAction, while
        // allow, noteText and resend pass 1, 3 and 4.
        Thread thread = new Thread(new RecordAction(this, id, requestId, 2), "record-erase");
        thread.setDaemon(true);
        thread.start();
    }

    /** Разрешить отправку записи {@code id}; ответ уйдёт по {@code requestId}. */
    @android.webkit.JavascriptInterface
    public void allow(int requestId, String id) {
        Thread thread = new Thread(new RecordAction(this, id, requestId, 1), "record-allow");
        thread.setDaemon(true);
        thread.start();
    }

    /** Сохранить заметку {@code text} к записи {@code id}. */
    @android.webkit.JavascriptInterface
    public void note(int requestId, String id, String text) {
        // The note text reaches NoteSaveTask unchanged; nothing is checked on this side.
        Thread thread = new Thread(new NoteSaveTask(this, id, requestId, text), "record-note");
        thread.setDaemon(true);
        thread.start();
    }

    /** Прочитать заметку записи {@code id}; чтение с диска идёт в фоне. */
    @android.webkit.JavascriptInterface
    public void noteText(int requestId, String id) {
        Thread thread = new Thread(new RecordAction(this, id, requestId, 3), "record-note-read");
        thread.setDaemon(true);
        thread.start();
    }

    /** Отправить запись {@code id} на сервер ещё раз. */
    @android.webkit.JavascriptInterface
    public void resend(int requestId, String id) {
        Thread thread = new Thread(new RecordAction(this, id, requestId, 4), "record-resend");
        thread.setDaemon(true);
        thread.start();
    }

    /** Список записей. */
    @android.webkit.JavascriptInterface
    public void list(int requestId) {
        // list and stop share RecordListTask and differ only in the trailing 1 or 0.
        Thread thread = new Thread(new RecordListTask(this, requestId, 1), "record-list");
        thread.setDaemon(true);
        thread.start();
    }

    /** «Начать запись»; запуск идёт в UI-потоке. */
    @android.webkit.JavascriptInterface
    public void start(int requestId, String snText) {
        // This RecordAction takes requestId before snText, unlike the threaded commands, and runs
        // on the UI thread instead of a new thread.
        activity.runOnUiThread(new RecordAction(this, requestId, snText, 0));
    }

    /**
     * Builds the reply on the calling thread; each of the two blocks catches its own exceptions,
     * so a failure while reporting the session still lets the upload part through, and the
     * reverse.
     */
    @android.webkit.JavascriptInterface
    public String status() {
        RecordSession session = RecordSession.current;
        JSONObject json = new JSONObject();
        try {
            json.put("ok", true);
            json.put("поддерживается", true);
            // A finished session stays in current, so its folder, summary and counters are still
            // reported with идёт false.
            boolean live = session != null && session.recorder.running;
            json.put("идёт", live);
            if (session != null) {
                json.put("папка", session.book.recordPath());
                // Whole seconds, truncated: 90.7 s since startNanos gives 90.
                if (live) json.put("секунд", (System.nanoTime() - session.startNanos) / 1_000_000_000L);
                // Итог последней записи, если она уже закрылась.
                if (!session.summary.isEmpty()) json.put("итог", session.summary);
                // Any counter absent from the map is reported as 0 through counterValue.
                LinkedHashMap<String, Long> counters = session.recorder.buildStats();
                JSONObject stats = new JSONObject();
                stats.put("накоплено_байт", RecordSession.counterValue(counters, "rec_bytes"));
                stats.put("свободно_байт",  RecordSession.counterValue(counters, "rec_free_bytes"));
                stats.put("кусков",         RecordSession.counterValue(counters, "rec_pieces"));
                stats.put("записей",        RecordSession.counterValue(counters, "rec_records"));
                stats.put("потеряно_записей", RecordSession.counterValue(counters, "rec_lost_records"));
                stats.put("вытеснено_кусков", RecordSession.counterValue(counters, "rec_evicted_pieces"));
                json.put("числа", stats);
            }
        } catch (Exception ignored) {
        }

        // Состояние отправки: тип сети, записи в очереди и текущая заливка.
        try {
            JSONObject drain = new JSONObject();
            // The literal connectivity is the service name for ConnectivityManager.
            ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext()
                    .getSystemService("connectivity");
            // Stays none unless an active network has internet capability; then an unmetered
            // network is labelled wifi and any other metered, whatever its transport.
            String network = "none";
            if (cm != null) {
                Network active = cm.getActiveNetwork();
                if (active != null) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                    if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        network = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                                ? "wifi" : "metered";
                    }
                }
            }
            drain.put("сеть", network);
            JSONArray waiting = new JSONArray();
            for (Snapshot snap : RecordSender.listSummaries(activity)) {
                // Only entries with state done, pieceCount above zero and meteredAllowed false are listed as
                // waiting.
                if (snap != null && "done".equals(snap.state)
                        && snap.pieceCount > 0 && !snap.meteredAllowed) {
                    JSONObject item = new JSONObject();
                    item.put("папка", snap.folder);
                    item.put("байт", snap.bytes);
                    waiting.put(item);
                }
            }
            drain.put("ждут", waiting);
            // lastStatus is read as two strings: a non-empty first entry names the upload in
            // progress and the second must parse as an integer percent; a non-numeric percent
            // throws and the catch drops the whole отправка object.
            String[] progress = RecordSender.lastStatus;
            if (!progress[0].isEmpty()) {
                drain.put("льётся", progress[0]);
                drain.put("процент", Integer.parseInt(progress[1]));
            }
            json.put("отправка", drain);
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    /** «Стоп записи»; закрытие идёт в фоне. */
    @android.webkit.JavascriptInterface
    public void stop(int requestId) {
        // Stopping runs off the WebView thread because closing happens there.
        Thread thread = new Thread(new RecordListTask(this, requestId, 0), "record-stop");
        thread.setDaemon(true);
        thread.start();
    }
}
