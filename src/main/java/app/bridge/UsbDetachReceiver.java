/*
 * Reacts to a USB detach broadcast for the device the bridge holds. When the broadcast names that
 * device, or names none and the device is gone from the manager's list, it stops the frame
 * processor session, logs the link as down, closes the port and tells the page. The close runs
 * under the bridge's lock.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.crash.AppLog;
import relay.FrameProcessor;

/** Отключение USB-адаптера: закрывает открытый порт и сообщает в веб-мост. */
public final class UsbDetachReceiver extends BroadcastReceiver {
    public final UsbSerialBridge owner;

    public UsbDetachReceiver(UsbSerialBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // A detach of a device with another id falls through and does nothing.
        if (device == null || device.getDeviceId() == owner.deviceId) {
            // Без устройства в сообщении: если наше устройство ещё подключено, ничего не делаем.
            if (device == null) {
                for (UsbDevice attached : owner.usbManager.getDeviceList().values()) {
                    if (attached.getDeviceId() == owner.deviceId) return;
                }
            }
            synchronized (owner) {
                // The link counts as held if either the port or the IO manager is still set; with
                // neither, only the detach is logged.
                boolean wasOpen = owner.port != null || owner.ioManager != null;
                AppLog.info("link.detach", "via=usb held=" + (wasOpen ? "yes" : "no"));
                if (wasOpen) {
                    FrameProcessor session = owner.session;
                    if (session != null) session.stopped = true;
                    owner.logLinkDown("detach", "");
                    owner.closePort();
                    owner.jsReply.notifyClosed("usb",
                            "\u043a\u0430\u0431\u0435\u043b\u044c \u043e\u0442\u043a\u043b\u044e\u0447\u0451\u043d");
                }
            }
        }
    }
}
