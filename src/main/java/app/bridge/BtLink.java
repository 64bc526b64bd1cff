/*
 * Holds one Bluetooth serial session and exposes it to the page through list, open, write and
 * close. open hands the work to BtConnectTask, which fills socket, output and both thread fields.
 * The reader then feeds incoming bytes to the page through bridge, and the writer drains outQueue
 * into output. disconnect and reportClosed are synchronized because page calls, the connect
 * thread, the reader and the writer all call them. This keeps teardown and the one-time close log
 * from interleaving.
 */
package app.bridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.crash.AppLog;

public final class BtLink {

    // Serial Port Profile UUID.
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final MainActivity activity;
    /**
     * Null when the system service or the hardware is missing. open() reports an error for it and
     * list() returns an empty array.
     */
    public final BluetoothAdapter adapter;
    /**
     * Each link wraps the shared WebView in its own JsBridge, so lost-call counting is kept per
     * link.
     */
    public final JsBridge bridge;

    // The open link; null while it is down. The writer thread drains outQueue
    // into output.
    public BluetoothSocket socket;
    public OutputStream output;
    public Thread readThread;
    public Thread writeThread;
    // Session start and byte counts for the link.down log line.
    public long connectedAt;
    public long rxBytes;
    public long txBytes;
    /**
     * The queue is unbounded, so offer() in write() does not fail for lack of space.
     */
    public final LinkedBlockingQueue<byte[]> outQueue = new LinkedBlockingQueue<>();

    public BtLink(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.bridge = new JsBridge(webView);
        final BluetoothManager manager =
            (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager == null ? null : manager.getAdapter();
    }

    // Stops both threads, closes the socket and drops queued writes.
    public synchronized void disconnect() {
        // Clearing the thread fields lets an exiting reader see that it no longer owns the link,
        // so its finally block leaves a newer session alone. The interrupt stops the loops between
        // reads and ends a writer waiting on take().
        if (readThread != null) { readThread.interrupt(); readThread = null; }
        if (writeThread != null) { writeThread.interrupt(); writeThread = null; }
        // Cleared before the socket is closed, so a writer that wakes with a chunk sees null and
        // returns instead of writing.
        output = null;
        if (socket != null) {
            try { socket.close(); } catch (Exception ignored) {}
            socket = null;
        }
        outQueue.clear();
    }

    // Logs the end of a session once; connectedAt is zero when none is open.
    public synchronized void reportClosed(String by, String error) {
        // Zeroing connectedAt makes a second call for the same session a no-op, e.g. the reader's
        // read-error after close() has already logged by=app.
        if (connectedAt == 0) return;
        long lived = SystemClock.elapsedRealtime() - connectedAt;
        connectedAt = 0;
        // error must not be null; callers pass "" when there is none, which adds nothing to the
        // line.
        AppLog.info("link.down", "via=bt by=" + by + " ms=" + lived
            + " rx=" + rxBytes + " tx=" + txBytes
            + (error.isEmpty() ? "" : " " + error));
        rxBytes = 0;
        txBytes = 0;
    }

    // ---- link bridge, called from the page ----------------------------------

    // Ends the session at the page's request.
    @JavascriptInterface
    public void close() { reportClosed("app", ""); disconnect(); }

    @JavascriptInterface
    public String list() {
        JSONArray devices = new JSONArray();
        // With no adapter, Bluetooth off or no permission, the page gets "[]" rather than an
        // error.
        if (adapter == null || !adapter.isEnabled()) return devices.toString();
        if (!activity.hasPermission(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_CONNECT)) {
            return devices.toString();
        }
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                JSONObject item = new JSONObject();
                item.put("id", device.getAddress());
                String name = device.getName();
                item.put("label", name == null || name.isEmpty() ? device.getAddress() : name);
                devices.put(item);
            }
        } catch (Exception e) {
            // The failure is logged and the items added before it are still returned.
            AppLog.warn("link.swallow", "via=bt where=list " + UsbSerialBridge.formatError(e));
        }
        AppLog.info("link.list", "via=bt found=" + devices.length());
        return devices.toString();
    }

    @JavascriptInterface
    public void open(int requestId, String deviceId) {
        if (adapter == null) {
            AppLog.warn("link.up", "via=bt outcome=no-hardware");
            bridge.settle(requestId, JsBridge.errorResult("в этом телефоне нет Bluetooth"));
            return;
        }
        // The page's call returns now, and the outcome arrives later through settle under this
        // requestId.
        final BtConnectTask finishOpen = new BtConnectTask(this, requestId, deviceId, 0);
        activity.requestPermission(Manifest.permission.BLUETOOTH_CONNECT,
            Build.VERSION_CODES.S, finishOpen);
    }

    @JavascriptInterface
    public boolean write(String data) {
        if (socket == null) return false;
        // data is base64 without line wraps. Base64.decode throws IllegalArgumentException on a
        // malformed string. false means there is no socket; otherwise the writer thread sends the
        // bytes.
        return outQueue.offer(Base64.decode(data, Base64.NO_WRAP));
    }
}
