package app.bridge;

import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONObject;

import app.crash.AppLog;

// What every bridge shares when it answers the page: build the {ok,...} /
// {ok,error} objects, hand one back by id, and push incoming bytes plus the
// closed signal.
public final class JsBridge {
    public final WebView webView;
    // How many page calls have failed since the last one got through. The first
    // failure of a run is logged, and the run's length once a call succeeds again.
    public volatile int lostCount;

    public JsBridge(WebView webView) {
        this.webView = webView;
    }

    public static JSONObject errorResult(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", false);
            result.put("error", message);
        } catch (Exception ignored) {}
        return result;
    }

    public static JSONObject okResult(String label) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("label", label);
        } catch (Exception ignored) {}
        return result;
    }

    // Posts one call on the page's `__quanolia` object to the UI thread; it runs
    // only if the page defines that object.
    public void evaluate(final String tail) {
        try {
            // Posting moves evaluateJavascript onto the UI thread, which WebView requires. Callers
            // here are reader threads and JavascriptInterface threads.
            webView.post(new BridgeTask(this, tail, 0));
        } catch (Exception e) { onError(e); }
    }

    public void notifyClosed(String via, String reason) {
        evaluate("__quanolia.closed(" + JSONObject.quote(via) + "," + JSONObject.quote(reason) + ")");
    }

    public void sendData(String via, byte[] buffer, int length) {
        // A zero or negative length sends nothing. The bytes reach the page as a Base64 string.
        if (length <= 0) return;
        String base64 = Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP);
        evaluate("__quanolia.data(" + JSONObject.quote(via) + "," + JSONObject.quote(base64) + ")");
    }

    // Counted, logged only for the first lost call of a run.
    public void onError(Exception e) {
        // Only the step from 0 to 1 logs, so a burst of failures leaves one line.
        if (++lostCount == 1) {
            AppLog.warn("ui.bridge", "outcome=lost " + UsbSerialBridge.formatError(e));
        }
    }

    public void settle(int requestId, JSONObject result) {
        // The result goes across as a quoted JSON string, which the page has to parse.
        evaluate("__quanolia.settle(" + requestId + "," + JSONObject.quote(result.toString()) + ")");
    }
}
