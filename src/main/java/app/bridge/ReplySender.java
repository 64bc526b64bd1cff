package app.bridge;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONObject;

/**
 * Передаёт ответ на запрос в мост страницы, если он уже создан.
 */
public final class ReplySender {

    public final MainActivity activity;

    public ReplySender(MainActivity activity) {
        this.activity = activity;
    }

    public void sendReply(int id, JSONObject json) {
        JsBridge bridge = activity.jsBridge;
        // Replies that arrive before the bridge exists are dropped, not queued.
        if (bridge != null) {
            bridge.settle(id, json);
        }
    }
}
