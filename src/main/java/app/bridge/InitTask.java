package app.bridge;

import android.hardware.usb.UsbDevice;

/**
 * Continues {@code fw.attach} after the user granted access in the permission dialog: opens the
 * drive on the client's executor, as AttachTask does when the grant came from the system.
 */
public final class InitTask implements Runnable {

        public final PermissionReceiver receiver;
        public final int requestId;
        public final UsbDevice usbDevice;
        // The attach's start time (elapsedRealtime), so timing logs measure from the attach.
        public final long startedAt;

        public InitTask(PermissionReceiver receiver, int requestId, UsbDevice usbDevice, long startedAt) {
            this.receiver = receiver;
            this.requestId = requestId;
            this.usbDevice = usbDevice;
            this.startedAt = startedAt;
        }

        @Override public final void run() {
            receiver.owner.initDevice(requestId, usbDevice, startedAt);
        }
    }
