/*
 * Runnable that reposts the recording notification under RecordService.NOTE_ID, built fresh by
 * buildNotification. Both modes act only while RecordService.instance is still the service given
 * here, so a runnable queued for a service that has since been replaced does nothing. Mode 0 just
 * reposts. Any other mode first recreates the notification channel on API 26 and later, and logs a
 * failure under a different tag and level.
 */
package app.codec;

import android.app.NotificationManager;
import android.os.Build;

import kz.quanolia.configurator.record.RecordService;

import app.bridge.UsbSerialBridge;
import app.crash.AppLog;

import static android.os.Build.VERSION_CODES.O;

public final class NotificationUpdater implements Runnable {

    public final int mode;
    public final RecordService service;

    public NotificationUpdater(RecordService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (RecordService.instance == service) {
                    try {
                        // "notification" is Context.NOTIFICATION_SERVICE; a null manager skips
                        // posting without any log.
                        NotificationManager manager = (NotificationManager) service.getSystemService("notification");
                        if (manager != null) {
                            manager.notify(RecordService.NOTE_ID, service.buildNotification());
                        }
                    } catch (RuntimeException e) {
                        AppLog.info("rec.begin", "outcome=note-stale " + UsbSerialBridge.formatError(e));
                    }
                }
                return;
            default:
                if (RecordService.instance == service) {
                    try {
                        if (Build.VERSION.SDK_INT >= O) {
                            service.createChannel();
                        }
                        NotificationManager manager = (NotificationManager) service.getSystemService("notification");
                        if (manager != null) {
                            manager.notify(RecordService.NOTE_ID, service.buildNotification());
                        }
                    } catch (RuntimeException e) {
                        AppLog.warn("ui.lang", "via=shell what=record outcome=relabel-failed " + UsbSerialBridge.formatError(e));
                    }
                }
        }
    }
}
