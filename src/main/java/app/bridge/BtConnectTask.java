/*
 * Opens a Bluetooth serial link for a page request in two steps. Step 0 is handed to
 * MainActivity.requestPermission by BtLink.open. It settles the request with an error when the
 * permission is missing or Bluetooth is off, and otherwise starts step 1 on a new thread. Step 1
 * ends any previous session and picks a bonded device. It connects an RFCOMM socket and stores the
 * socket and its output in the BtLink. It then starts the reader (BridgeTask mode 1) and writer
 * (WriteTask mode 0) threads. Each failure in step 1 settles the request with an error, and
 * success settles it with the device label.
 */
package app.bridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.Set;

import app.crash.AppLog;

// Opening a Bluetooth link in two steps: step 0 checks the permission and that
// Bluetooth is on, step 1 dials the adapter on its own thread.
public final class BtConnectTask implements Runnable {

    /**
     * 0 is the permission and power check, and any other value is the connect itself.
     */
    public final int step;
    public final BtLink link;
    public final int requestId;
    public final String deviceId;

    public BtConnectTask(BtLink link, int requestId, String deviceId, int step) {
        this.step = step;
        this.link = link;
        this.requestId = requestId;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        switch (step) {
            case 0: {
                // Without the permission, or with Bluetooth off below, the request is settled with
                // an error here and no connect thread starts.
                if (!link.activity.hasPermission(Build.VERSION_CODES.S, Manifest.permission.BLUETOOTH_CONNECT)) {
                    AppLog.warn("link.perm", "via=bt outcome=denied");
                    link.bridge.settle(requestId, JsBridge.errorResult("без доступа к Bluetooth соединиться нельзя — разрешите его в настройках приложения"));
                    return;
                }
                if (!link.adapter.isEnabled()) {
                    AppLog.warn("link.up", "via=bt outcome=off");
                    link.bridge.settle(requestId, JsBridge.errorResult("Bluetooth выключен — включите его и повторите"));
                    return;
                }
                // Off the UI thread, so the page's bridge call returns.
                new Thread(new BtConnectTask(link, requestId, deviceId, 1), "relay-bt-connect").start();
                return;
            }
            default: {
                BluetoothAdapter adapter = link.adapter;
                JsBridge page = link.bridge;
                // elapsedRealtime is monotonic, so the ms= figures in the log lines are not thrown
                // off by clock changes.
                long startedAt = SystemClock.elapsedRealtime();
                // Stays "unknown" if no device is found or reading the bond state fails. The catch
                // below uses it to choose between refused and not-bonded.
                String bond = "unknown";
                try {
                    // Any earlier session is logged as ended by reopen and torn down before
                    // dialing, so its reader and writer threads are stopped first. reportClosed
                    // does nothing when no session is marked open.
                    link.reportClosed("reopen", "");
                    link.disconnect();
                    // The requested adapter among the bonded ones, or the only
                    // bonded device when none was named.
                    BluetoothDevice device = null;
                    try {
                        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                        if (deviceId != null && !deviceId.isEmpty()) {
                            for (BluetoothDevice candidate : bonded) {
                                // The match ignores letter case, so the page may send the address
                                // in either case.
                                if (candidate.getAddress().equalsIgnoreCase(deviceId)) {
                                    device = candidate;
                                    break;
                                }
                            }
                        } else if (bonded.size() == 1) {
                            device = bonded.iterator().next();
                        }
                    } catch (Exception ignored) {}
                    if (device == null) {
                        // The log records only whether a device was named, not which one.
                        AppLog.warn("link.up", "via=bt outcome=not-found want="
                            + (deviceId != null && !deviceId.isEmpty() ? "named" : "any"));
                        page.settle(requestId, JsBridge.errorResult(deviceId != null && !deviceId.isEmpty()
                            ? "выбранный адаптер не спарен с телефоном"
                            : "адаптер не найден — сопрягите его в настройках Bluetooth или выберите нужный в настройках связи"));
                    } else {
                        // The bond state is read before connect() and goes into the log lines.
                        try {
                            switch (device.getBondState()) {
                                case BluetoothDevice.BOND_NONE:
                                    bond = "none";
                                    break;
                                case BluetoothDevice.BOND_BONDING:
                                    bond = "bonding";
                                    break;
                                case BluetoothDevice.BOND_BONDED:
                                    bond = "bonded";
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ignored) {}
                        // Creates the secure RFCOMM socket for the serial-port UUID. Nothing is
                        // connected yet.
                        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BtLink.SPP_UUID);
                        try {
                            // A running discovery scan slows connecting, so it is stopped first. A
                            // failure to stop it is ignored.
                            adapter.cancelDiscovery();
                        } catch (Exception ignored) {}
                        // Blocks until connected or throws, and a throw skips to the catch below.
                        socket.connect();
                        link.socket = socket;
                        link.output = socket.getOutputStream();
                        InputStream input = socket.getInputStream();
                        // Chunks queued before this session are dropped. The counters start at
                        // zero, and connectedAt marks the session open so reportClosed will log
                        // its end.
                        link.outQueue.clear();
                        link.connectedAt = SystemClock.elapsedRealtime();
                        link.rxBytes = 0L;
                        link.txBytes = 0L;
                        (link.readThread = new Thread(new BridgeTask(link, input, 1), "relay-bt-read")).start();
                        (link.writeThread = new Thread(new WriteTask(link, 0), "relay-bt-write")).start();
                        // The address is masked before it goes into the log.
                        AppLog.info("link.up", "via=bt outcome=ok addr=" + UsbSerialBridge.maskSerial(device.getAddress())
                            + " bond=" + bond + " ms=" + (SystemClock.elapsedRealtime() - startedAt));
                        String name = device.getName();
                        // A device without a name is labelled by its address.
                        page.settle(requestId, JsBridge.okResult(name == null ? device.getAddress() : name));
                    }
                } catch (Exception e) {
                    // A failure on a bonded device is logged as refused, and any other bond state,
                    // including unknown, as not-bonded.
                    AppLog.warn("link.up", "via=bt outcome=" + ("bonded".equals(bond) ? "refused" : "not-bonded")
                        + " bond=" + bond + " ms=" + (SystemClock.elapsedRealtime() - startedAt)
                        + " " + UsbSerialBridge.formatError(e));
                    // Clears whatever part of the session was already stored, e.g. threads started
                    // before a later step threw.
                    link.disconnect();
                    page.settle(requestId, JsBridge.errorResult("не удалось соединиться с адаптером: " + UsbSerialBridge.errorMessage(e)));
                }
                return;
            }
        }
    }
}
