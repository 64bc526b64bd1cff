package app.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.connect.ConnectTask;
import app.crash.AppLog;

/** JS-мост канала Wi-Fi/TCP к адаптеру. */
public final class NetworkLink {

    /**
     * Unbounded, so offer in write() fails only at Integer.MAX_VALUE pending items; disconnect()
     * empties it.
     */
    public final LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();
    public final MainActivity activity;
    public final JsBridge webBridge;
    public Socket socket;
    public OutputStream output;
    public Thread readerThread;
    public Thread writerThread;
    /** Момент подключения (elapsedRealtime) и счётчики байтов — для события {@code link.down}. */
    public long connectedAt;
    public long rxBytes;
    public long txBytes;

    public NetworkLink(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webBridge = new JsBridge(webView);
    }

    /** Пишет событие {@code link.down} один раз на подключение и сбрасывает счётчики. */
    public final synchronized void logDisconnect(String how, String details) {
        // connectedAt of zero means already logged or never connected, so each connection logs at
        // most once.
        if (connectedAt == 0) return;
        long durationMs = SystemClock.elapsedRealtime() - connectedAt;
        // Cleared inside the lock, so a concurrent or repeated call returns early above.
        connectedAt = 0;
        StringBuilder line = new StringBuilder()
                .append("via=net by=").append(how)
                .append(" ms=").append(durationMs)
                .append(" rx=").append(rxBytes)
                .append(" tx=").append(txBytes);
        // details must not be null; an empty value adds no trailing space.
        if (!details.isEmpty()) line.append(' ').append(details);
        AppLog.info("link.down", line.toString());
        // Counters reset only when an event was written; an early return keeps them.
        rxBytes = 0;
        txBytes = 0;
    }

    /** Первая сеть с транспортом Wi-Fi; null, если такой нет. */
    public final Network findWifiNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Returns the first Wi-Fi network in the manager's order, whether or not it has
                // internet access.
                for (Network net : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return net;
                }
            }
        } catch (Exception e) {
            // Any lookup failure is logged and treated as "no Wi-Fi network".
            AppLog.warn("link.swallow", "via=net where=wifi-lookup " + UsbSerialBridge.formatError(e));
        }
        return null;
    }

    /** Останавливает потоки, закрывает сокет и очищает очередь записи. */
    public final synchronized void disconnect() {
        // Threads are interrupted, not joined, so they may still be running when this returns.
        if (readerThread != null) { readerThread.interrupt(); readerThread = null; }
        if (writerThread != null) { writerThread.interrupt(); writerThread = null; }
        output = null;
        // Close errors are ignored; socket becomes null anyway, so write() then refuses data.
        if (socket != null) { try { socket.close(); } catch (Exception ignored) {} socket = null; }
        writeQueue.clear();
    }

    /** Список сетевых адаптеров: одна запись с адресом по умолчанию. */
    @JavascriptInterface
    public String list() {
        JSONArray out = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            // Fixed entry, nothing is discovered: the list always has this one adapter, or is
            // empty if building it throws.
            item.put("id", "192.168.0.10:35000");
            item.put("label", "ELM327 Wi-Fi");
            out.put(item);
        } catch (Exception ignored) {
        }
        AppLog.info("link.list", "via=net found=" + out.length());
        return out.toString();
    }

    /** Подключается в отдельном потоке; без адреса — к адресу по умолчанию. */
    @JavascriptInterface
    public void open(int callbackId, String deviceId) {
        // A null or empty deviceId falls back to the same default address that list() reports.
        String address = (deviceId == null || deviceId.isEmpty()) ? "192.168.0.10:35000" : deviceId;
        // Returns at once; every call starts a new connect thread.
        new Thread(new ConnectTask(this, callbackId, address, 1),
                "quanolia-net-connect").start();
    }

    /** Ставит данные в base64 в очередь записи; false, если соединения нет. */
    @JavascriptInterface
    public boolean write(String payloadBase64) {
        if (socket == null) return false;
        // Malformed base64 makes Base64.decode throw IllegalArgumentException instead of returning
        // false.
        return writeQueue.offer(Base64.decode(payloadBase64, Base64.NO_WRAP));
    }

    /** Закрытие соединения со стороны приложения. */
    @JavascriptInterface
    public void close() {
        // Logged before teardown with by=app; a second close logs nothing because connectedAt is
        // already zero.
        logDisconnect("app", "");
        disconnect();
    }
}
