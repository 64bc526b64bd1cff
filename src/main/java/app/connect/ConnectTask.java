package app.connect;

import android.net.Network;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import app.bridge.BridgeTask;
import app.bridge.JsBridge;
import app.bridge.NetworkLink;
import app.bridge.UsbSerialBridge;
import app.bridge.WriteTask;
import app.crash.AppLog;

// Opening the Wi-Fi/TCP link to "host:port" on its own thread, as BtConnectTask step 1 does for
// Bluetooth: the reader and writer threads start once the socket is connected.
public final class ConnectTask implements Runnable {

    /** A connect that takes longer than this fails. */
    public static final int CONNECT_TIMEOUT_MS = 5000;

    /** NetworkLink.open starts mode 1, the connect; it is the only mode there is. */
    public final int mode;
    public final NetworkLink link;
    public final int callbackId;
    public final String address;

    public ConnectTask(NetworkLink link, int callbackId, String address, int mode) {
        this.mode = mode;
        this.link = link;
        this.callbackId = callbackId;
        this.address = address;
    }

    @Override
    public void run() {
        JsBridge page = link.webBridge;
        long startedAt = SystemClock.elapsedRealtime();
        // The earlier session is logged as by=reopen before disconnect() clears it, as for
        // Bluetooth.
        link.logDisconnect("reopen", "");
        link.disconnect();
        String host;
        int port;
        try {
            // The port follows the last ':'.
            int colon = address.lastIndexOf(':');
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
            if (host.isEmpty() || port < 1 || port > 65535) throw new IllegalArgumentException(address);
        } catch (RuntimeException e) {
            AppLog.warn("link.up", "via=net outcome=bad-address");
            page.settle(callbackId, JsBridge.errorResult("адрес адаптера задан неверно — нужен вид адрес:порт"));
            return;
        }
        Socket socket = new Socket();
        // A Wi-Fi adapter gives no internet, so the socket is bound to the Wi-Fi network when
        // there is one; otherwise the system picks the route.
        Network wifi = link.findWifiNetwork();
        try {
            if (wifi != null) wifi.bindSocket(socket);
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            link.socket = socket;
            link.output = socket.getOutputStream();
            InputStream input = socket.getInputStream();
            link.writeQueue.clear();
            // A non-zero connectedAt marks the session as open for logDisconnect; it is set before
            // the threads start, so an immediate read failure is logged too.
            link.connectedAt = SystemClock.elapsedRealtime();
            link.rxBytes = 0L;
            link.txBytes = 0L;
            (link.readerThread = new Thread(new BridgeTask(link, input, 3), "quanolia-net-read")).start();
            (link.writerThread = new Thread(new WriteTask(link, 2), "quanolia-net-write")).start();
            AppLog.info("link.up", "via=net outcome=ok wifi=" + UsbSerialBridge.yesNo(wifi != null)
                    + " ms=" + (SystemClock.elapsedRealtime() - startedAt));
            page.settle(callbackId, JsBridge.okResult(address));
        } catch (Exception e) {
            AppLog.warn("link.up", "via=net outcome=" + (e instanceof SocketTimeoutException ? "timeout" : "refused")
                    + " wifi=" + UsbSerialBridge.yesNo(wifi != null)
                    + " ms=" + (SystemClock.elapsedRealtime() - startedAt)
                    + " " + UsbSerialBridge.formatError(e));
            link.disconnect();
            // disconnect() closes only link.socket, which a failed connect never set.
            try { socket.close(); } catch (Exception ignored) {}
            page.settle(callbackId, JsBridge.errorResult("не удалось соединиться с адаптером: " + UsbSerialBridge.errorMessage(e)));
        }
    }
}
