package app.bridge;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import app.crash.AppLog;

/** The {@code fw.attach} polling task. */
public final class AttachTask implements Runnable {

        public final UsbFirmwareClient client;
        public final int timeoutMs;
        public final int requestId;

        public AttachTask(UsbFirmwareClient client, int timeoutMs, int requestId) {
            this.client = client;
            this.timeoutMs = timeoutMs;
            this.requestId = requestId;
        }

        @Override public final void run() {
            JsBridge js = client.jsBridge;
            UsbManager manager = client.usbManager;
            long started = SystemClock.elapsedRealtime();
            AppLog.info("fw.attach", "outcome=start timeout_ms=" + timeoutMs);
            try {
                UsbDevice target = null;
                // The drive is polled every 300 ms until timeoutMs has passed. A timeoutMs of 0 or
                // less skips polling and reports the drive absent.
                while (SystemClock.elapsedRealtime() - started < timeoutMs) {
                    target = client.findDevice();
                    if (target != null) break;
                    // The last sleep can push the total wait up to 300 ms past timeoutMs.
                    Thread.sleep(300);
                }
                if (target == null) {
                    AppLog.warn("fw.attach", "outcome=absent ms=" + (SystemClock.elapsedRealtime() - started));
                    js.settle(requestId, JsBridge.errorResult("накопитель не появился"));
                    return;
                }
                if (!manager.hasPermission(target)) {
                    // Wait up to 8 s for a grant from the system before
                    // asking for permission ourselves.
                    long grantStarted = SystemClock.elapsedRealtime();
                    while (!manager.hasPermission(target)
                            && SystemClock.elapsedRealtime() - grantStarted < 8_000) {
                        Thread.sleep(300);
                    }
                    if (manager.hasPermission(target)) {
                        AppLog.info("fw.perm", "outcome=granted via=system ms="
                                + (SystemClock.elapsedRealtime() - grantStarted));
                    } else {
                        // The permission callback now owns settling this request. Returning here
                        // keeps it from being settled twice.
                        client.requestPermission(requestId, target, started);
                        return;
                    }
                }
                // started is passed on so later timing logs measure from the start of the attach.
                client.initDevice(requestId, target, started);
            } catch (Exception exception) {
                AppLog.warn("fw.attach", "outcome=exception ms=" + (SystemClock.elapsedRealtime() - started)
                        + " " + UsbSerialBridge.formatError(exception));
                js.settle(requestId, JsBridge.errorResult("не удалось открыть накопитель"));
            }
        }
    }
