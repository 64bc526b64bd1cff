/*
 * Receives the USB permission broadcast for one pending attach, unregisters itself from the owning
 * client and asks the USB manager whether access was granted. A denial settles the request with an
 * error; a grant passes the device, request id and original attach start time to an InitTask on
 * the client's executor. requestedAt only measures the time since the permission request for the
 * log.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import app.crash.AppLog;
import app.flag.Toggle;

/** An asynchronous USB permission response (PendingIntent). */
public final class PermissionReceiver extends BroadcastReceiver {

        public final UsbFirmwareClient owner;
        public final UsbDevice usbDevice;
        public final long requestedAt;
        public final int requestId;
        public final long attachStartedAt;

        public PermissionReceiver(UsbFirmwareClient owner, UsbDevice usbDevice, long requestedAt, int requestId, long attachStartedAt) {
            this.owner = owner;
            this.usbDevice = usbDevice;
            this.requestedAt = requestedAt;
            this.requestId = requestId;
            this.attachStartedAt = attachStartedAt;
        }

        @Override public final void onReceive(Context context, Intent intent) {
            // Unregistering first makes the receiver one-shot; a failure from unregisterReceiver
            // is ignored and the field is cleared either way, so a later request can register its
            // own.
            if (owner.permissionReceiver != null) {
                try { owner.activity.unregisterReceiver(owner.permissionReceiver); }
                catch (Exception ignored) {}
                owner.permissionReceiver = null;
            }
            boolean hasExtra = intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED);
            boolean broadcastGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            // The broadcast extra is only logged; the grant itself is checked
            // again through the manager.
            Toggle grant = UsbSerialBridge.checkPermission(owner.usbManager, usbDevice, "fw.perm", "");
            boolean granted = grant.enabled;
            // extra is "none" when the broadcast carries no grant flag, otherwise "yes" or "no";
            // has shows the manager's answer, so the two can disagree in the log.
            String extra = !hasExtra ? "none" : broadcastGranted ? "yes" : "no";
            AppLog.info("fw.perm", "outcome=" + (granted ? "granted" : "denied")
                    + " extra=" + extra + " has=" + (granted ? "yes" : "no")
                    + " ms=" + (SystemClock.elapsedRealtime() - requestedAt));
            if (!granted) {
                owner.jsBridge.settle(requestId, JsBridge.errorResult("доступ к накопителю не разрешён"));
                return;
            }
            // Broadcasts arrive on the main thread; finish opening the device
            // on the executor.
            owner.executor.execute(new InitTask(this, requestId, usbDevice, attachStartedAt));
        }
    }
