/*
 * Reposts the link service's notification on whichever thread runs it; startSession posts kind 0
 * to the service's main handler. Both kinds first return if the captured service is no longer
 * RemoteLinkService.instance. They then fetch the NotificationManager and notify under NOTE_ID
 * with a freshly built notification. Any kind other than 0 also recreates the channel first on
 * Android 8.0 and later. A RuntimeException is logged instead of propagated, so the posting thread
 * keeps running.
 */
package app.export;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import kz.quanolia.configurator.remote.RemoteLinkService;

import app.bridge.UsbSerialBridge;
import app.crash.AppLog;

/** Обновление уведомления службы связи: 0 — после старта сессии,
 *  иначе — с пересозданием канала на 26+. */
public final class NotificationUpdater implements Runnable {
    /**
     * Selects the branch. 0 logs failures under rem.start, and any other value takes the
     * channel-recreating branch, which logs failures under ui.lang.
     */
    public final int kind;
    public final RemoteLinkService service;

    public NotificationUpdater(RemoteLinkService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            // Служба могла смениться, пока задача ждала в очереди.
            if (RemoteLinkService.instance != service) return;
            try {
                NotificationManager nm = (NotificationManager)
                    service.getSystemService(Context.NOTIFICATION_SERVICE);
                // Both branches use NOTE_ID, so the existing notification is replaced, not
                // duplicated.
                if (nm != null) nm.notify(
                    RemoteLinkService.NOTE_ID, service.buildNotification());
            } catch (RuntimeException e) {
                AppLog.info("rem.start", "outcome=note-stale "
                    + UsbSerialBridge.formatError(e));
            }
            break;
        }
        // Every kind except 0 lands here, including values that no caller shown here uses.
        default: {
            if (RemoteLinkService.instance != service) return;
            // На 26+ уведомлению нужен канал.
            try {
                // createChannel runs before notify, so the rebuilt notification can rely on its
                // channel existing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) service.createChannel();
                NotificationManager nm = (NotificationManager)
                    service.getSystemService(Context.NOTIFICATION_SERVICE);
                // A missing manager ends the run quietly, with nothing logged.
                if (nm == null) return;
                nm.notify(RemoteLinkService.NOTE_ID, service.buildNotification());
            } catch (RuntimeException e) {
                AppLog.warn("ui.lang", "via=shell what=remote"
                    + " outcome=relabel-failed " + UsbSerialBridge.formatError(e));
            }
            break;
        }
        }
    }
}
