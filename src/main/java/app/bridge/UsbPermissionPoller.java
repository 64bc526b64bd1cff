/*
 * Polls on the given Handler every 300 ms whether the USB manager already grants access to the
 * device; once it does, it clears the pending flag and connects. If the deadline passes first, it
 * stops polling, registers an UsbPermissionReceiver and asks the system for permission, whose
 * answer comes back to that receiver as a broadcast.
 */
package app.bridge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.SystemClock;

import app.crash.AppLog;
import app.export.ReportExporter;

/**
 * Опрашивает наличие USB-разрешения; по истечении срока запрашивает его через систему.
 */
public final class UsbPermissionPoller implements Runnable {
    public final UsbSerialBridge owner;
    public final UsbDevice device;
    public final int callbackId;
    public final long deadline;
    public final Handler handler;

    public UsbPermissionPoller(
            UsbSerialBridge owner,
            UsbDevice device,
            int callbackId,
            long deadline,
            Handler handler) {
        this.owner = owner;
        this.device = device;
        this.callbackId = callbackId;
        this.deadline = deadline;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (owner.usbManager.hasPermission(this.device)) {
            owner.permissionPending = false;
            AppLog.info("link.perm", "via=usb outcome=granted by=system");
            owner.connect(this.device, this.callbackId);
        } else if (SystemClock.elapsedRealtime() >= this.deadline) {
            owner.permissionPending = false;
            // The receiver is kept on the owner so that it can be unregistered when the answer
            // arrives.
            owner.permissionReceiver =
                    new UsbPermissionReceiver(
                            owner,
                            this.device,
                            SystemClock.elapsedRealtime(),
                            this.callbackId);
            IntentFilter permissionFilter = new IntentFilter("kz.quanolia.configurator.USB_PERMISSION");
            Context context = owner.activity;
            ReportExporter.registerReceiverCompat(
                    context,
                    owner.permissionReceiver,
                    permissionFilter);
            // The intent is explicit for this package and carries the same action as the filter
            // registered above, so the system's answer reaches that receiver.
            PendingIntent permissionIntent =
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            new Intent("kz.quanolia.configurator.USB_PERMISSION")
                                    .setPackage(context.getPackageName()),
                            PendingIntent.FLAG_IMMUTABLE);
            owner.usbManager.requestPermission(this.device, permissionIntent);
        } else {
            // No access yet and time remains: the runnable re-posts itself, and polling goes on
            // until one of the branches above ends it.
            this.handler.postDelayed(this, 300L);
        }
    }
}
