/*
 * Keeps the process in the foreground during remote control, with its own notification id,
 * channel, stop action and a two-hour wake lock. A stop request ends RemoteSession and passes the
 * returned generation to serviceGate.cancel with a stopSelf callback. Any other start creates the
 * channel, enters the foreground with buildNotification, takes the lock and settles one request on
 * the shared serviceGate counter, stopping when none remain. buildNotification reads
 * RemoteSession.current for its text, and onDestroy releases the lock and ends a session that is
 * still active.
 */
package kz.quanolia.configurator.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import kz.quanolia.configurator.MainActivity;
import kz.quanolia.configurator.R;

import channels.ChannelFactory;

import app.bridge.LocalizedText;
import app.bridge.UsbSerialBridge;

import relay.RunTracker;

import app.crash.AppLog;

import app.export.RemoteSession;

/**
 * Держит процесс живым, пока идёт удалённое управление, со своим
 * уведомлением, каналом и кнопкой остановки.
 */
public final class RemoteLinkService extends Service {

    /**
     * 42 differs from the recording service's 43 and 44, so both services' notifications can be
     * shown together.
     */
    public static final int NOTE_ID = 42;
    static final String ACTION_STOP = "kz.quanolia.configurator.REMOTE_STOP";

    /** Значение LocalizedText.getLanguage на момент последней сборки уведомления. */
    public volatile String noteLanguage;
    /** Запущенный экземпляр сервиса; null после onDestroy. */
    public static volatile RemoteLinkService instance;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A separate gate from RecordService's, so the two services' counts never mix; it is locked
     * with synchronized below.
     */
    public static final RunTracker serviceGate = new RunTracker();

    public PowerManager.WakeLock wakeLock;

    /**
     * Must run before the notification is posted on API 26 and up, because the notification names
     * the "quanolia.remote" channel.
     */
    public final void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel channel = ChannelFactory.remoteChannel(LocalizedText.getString(this, R.string.rem_channel_name));
        channel.setDescription(LocalizedText.getString(this, R.string.rem_channel_desc));
        nm.createNotificationChannel(channel);
    }

    public final Notification buildNotification() {
        noteLanguage = LocalizedText.getLanguage(this);
        // Request codes 0 and 1 differ from the recording service's 2, 3 and 4.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        // The button starts this same service with ACTION_STOP, which leads into the stop branch
        // of onStartCommand.
        PendingIntent stopIntent = PendingIntent.getService(this, 1,
                new Intent(this, RemoteLinkService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "quanolia.remote");
        builder.setSmallIcon(R.drawable.ic_remote_link);
        builder.setContentTitle(LocalizedText.getString(this, R.string.rem_note_title));
        builder.setContentText(lineText());
        // постоянное уведомление
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentIntent(contentIntent);
        builder.addAction(new NotificationCompat.Action(0, LocalizedText.getString(this, R.string.note_stop), stopIntent));
        return builder.build();
    }

    /**
     * With no session a preparing line is shown; otherwise the short code, plus the device title
     * when one is set.
     */
    private String lineText() {
        RemoteSession session = RemoteSession.current;
        if (session == null) return LocalizedText.getString(this, R.string.rem_note_preparing);
        // A null title is treated as empty, so both give the code-only line.
        String name = session.info.title == null ? "" : session.info.title;
        String code = RemoteSession.shortCode(session.installationId);
        return name.isEmpty()
                ? LocalizedText.getString(this, R.string.rem_note_code, code)
                : LocalizedText.getString(this, R.string.rem_note_code_device, code, name);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as an ordinary start; the stop branch returns before instance is
        // set.
        if (ACTION_STOP.equals(intent == null ? null : intent.getAction())) {
            // The generation returned by ending the session is what serviceGate.cancel receives
            // along with stopSelf.
            long generation = RemoteSession.end("from-notification");
            serviceGate.cancel(generation, () -> stopSelf());
            return START_NOT_STICKY;
        }
        // Assigned before the foreground start, so it stays set even when that start fails.
        instance = this;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel();
            // Below API 29 the connected-device type does not exist, so 0 is passed.
            int fgType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                    : 0;
            ServiceCompat.startForeground(this, NOTE_ID, buildNotification(), fgType);
            // Частичный замок процессора на время управления, не дольше двух часов.
            if (wakeLock == null || !wakeLock.isHeld()) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quanolia:remote");
                    wakeLock.setReferenceCounted(false);
                    // 2 * 60 * 60 * 1000 = 7,200,000 ms, after which the lock lapses by itself;
                    // being not reference counted, one release frees it.
                    wakeLock.acquire(2 * 60 * 60 * 1000L);
                }
            }
        } catch (RuntimeException e) {
            AppLog.warn("rem.refused", "outcome=service " + UsbSerialBridge.formatError(e));
            // запуск не удался: снимаем одну ожидающую заявку и гасим сервис,
            // если заявок больше нет.
            synchronized (serviceGate) {
                // On failure running is lowered without the pending check, so the service stops
                // once it reaches zero regardless of queued entries.
                int pending = serviceGate.running;
                if (pending > 0) serviceGate.running = pending - 1;
                if (serviceGate.running <= 0) stopSelf();
            }
            return START_NOT_STICKY;
        }
        // Running drops by one but not below zero; 1 becomes 0 and, with pending empty, stopSelf
        // runs, while 3 becomes 2 and the service stays.
        synchronized (serviceGate) {
            int pending = serviceGate.running;
            if (pending > 0) serviceGate.running = pending - 1;
            if (serviceGate.running <= 0 && serviceGate.pending.isEmpty()) {
                AppLog.info("rem.end", "outcome=halt-deferred");
                stopSelf();
            }
        }
        // Not sticky, so the system does not recreate the service by itself after a kill unless
        // start requests are still queued.
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Cleared first, so static readers no longer see this instance while it shuts down.
        instance = null;
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); }
            catch (RuntimeException e) { AppLog.info("rem.end", "outcome=wake-release " + UsbSerialBridge.formatError(e)); }
        }
        // Nulled even when release threw, so the next start builds a fresh lock.
        wakeLock = null;
        // сервис гибнет при активной сессии — закрываем её.
        if (RemoteSession.isActive()) RemoteSession.end("service-gone");
        super.onDestroy();
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public final IBinder onBind(Intent intent) { return null; }
}
