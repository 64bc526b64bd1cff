/*
 * Handles the system's answer to the USB permission request made by UsbPermissionPoller. It
 * unregisters the receiver stored on the bridge and checks access with the USB manager. It logs
 * the outcome, what the broadcast's extra said and how long the answer took. It then either
 * settles the page callback with an error or connects to the device under the same callback id.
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

/** Ответ системы на запрос USB-разрешения. */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final UsbSerialBridge owner;
    public final UsbDevice device;
    public final long requestedAt;
    public final int callbackId;

    public UsbPermissionReceiver(
            UsbSerialBridge owner, UsbDevice device, long requestedAt, int callbackId) {
        this.owner = owner;
        this.device = device;
        this.requestedAt = requestedAt;
        this.callbackId = callbackId;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unregistering first keeps later broadcasts from arriving here. A failed unregister is
        // ignored and the field is cleared anyway, so a second answer finds it null and skips this
        // step.
        if (owner.permissionReceiver != null) {
            try {
                owner.activity.unregisterReceiver(owner.permissionReceiver);
            } catch (Exception ignored) {}
            owner.permissionReceiver = null;
        }
        boolean broadcastContainsPermission = intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED);

        boolean broadcastReportedGranted =
                intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        // Итог берётся из проверки менеджера, а не из extra широковещательного сообщения.
        Toggle granted = UsbSerialBridge.checkPermission(owner.usbManager, this.device, "link.perm", "via=usb ");
        // The value is yes or no when the broadcast carried the flag and none when it did not. It
        // is logged beside the manager's own result for comparison.
        String extra = broadcastContainsPermission ? (broadcastReportedGranted ? "yes" : "no") : "none";
        AppLog.info("link.perm", "via=usb outcome=" + (granted.enabled ? "granted" : "denied")
                + " extra=" + extra + " has=" + (granted.enabled ? "yes" : "no") + " ms=" + (SystemClock.elapsedRealtime() - this.requestedAt));
        // On denial the callback is settled with an error and no connection is tried.
        if (!granted.enabled) {
            owner.jsReply.settle(this.callbackId, JsBridge.errorResult(
                    "\u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0430\u0434\u0430\u043f\u0442\u0435\u0440\u0443 \u043d\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0451\u043d \u2014 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043a\u0430\u0431\u0435\u043b\u044c \u0437\u0430\u043d\u043e\u0432\u043e \u0438 \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f"));
            return;
        }
        owner.connect(this.device, this.callbackId);
    }
}
