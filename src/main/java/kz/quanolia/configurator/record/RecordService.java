/*
 * Keeps the process in the foreground while a recording runs, with an ongoing notification that
 * has a stop button and a partial wake lock. Each ordinary start through onStartCommand creates
 * the channel, enters the foreground with buildNotification and takes the lock. It then settles
 * one request on the shared serviceGate counter and stops the service once none remain. The stop
 * action instead asks RecordSession to close and hands the returned generation, with a stopSelf
 * callback, to serviceGate. notifyRecordEnded posts a separate notice when a recording finishes
 * and gives serviceGate the callback that stops the service, while onDestroy releases the lock and
 * closes a session left open.
 */
package kz.quanolia.configurator.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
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

import app.codec.RecordSession;

/**
 * Держит процесс живым, пока запись идёт в фоне.
 */
public final class RecordService extends Service {

    /**
     * Id of the ongoing recording notification; the finished notice uses NOTE_ID + 1 (44), and
     * neither equals the remote link service's 42, so none replaces another.
     */
    public static final int NOTE_ID = 43;
    /**
     * Action carried by the notification's stop button back into onStartCommand, where it is
     * checked before any other work.
     */
    static final String ACTION_STOP = "kz.quanolia.configurator.RECORD_STOP";

    /** Значение LocalizedText.getLanguage на момент последней сборки уведомления. */
    public volatile String noteLanguage;
    /** Запущенный экземпляр сервиса; null после onDestroy. */
    public static volatile RecordService instance;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One gate shared by every instance and locked with synchronized blocks below; onStartCommand
     * treats its running field as a count of unsettled start requests and takes it down by one per
     * start.
     */
    public static final RunTracker serviceGate = new RunTracker();

    /**
     * Non-reference-counted lock, created on the first start or after it has lapsed, and released
     * and nulled in onDestroy.
     */
    public PowerManager.WakeLock wakeLock;

    /** Текущее уведомление записи с кнопкой остановки. */
    public final Notification buildNotification() {
        // Written on every build, so it always holds the language of the text posted last.
        noteLanguage = LocalizedText.getLanguage(this);

        // Request codes 2 and 3 here and 4 in notifyRecordEnded keep the recording intents apart
        // from the remote link service's 0 and 1; SINGLE_TOP reuses MainActivity when it is
        // already on top.
        PendingIntent back = PendingIntent.getActivity(this, 2,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 3,
                new Intent(this, RecordService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);

        // Posts on the quanolia.record channel, which the finished notice in notifyRecordEnded
        // also uses.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "quanolia.record");
        builder.setSmallIcon(R.drawable.ic_remote_link);
        builder.setContentTitle(LocalizedText.getString(this, R.string.rec_note_title));
        builder.setContentText(line());
        // постоянное уведомление
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentIntent(back);
        builder.addAction(new NotificationCompat.Action(0, LocalizedText.getString(this, R.string.note_stop), stop));

        return builder.build();
    }

    /**
     * A preparing message is returned while no session exists; otherwise the text shows the first
     * underscore-separated part of the session name and the size written so far in whole
     * megabytes.
     */
    private String line() {
        RecordSession session = RecordSession.current;
        if (session == null) return LocalizedText.getString(this, R.string.rec_note_preparing);
        // Integer division truncates: 5,500,000 bytes gives 5, and anything under 1,048,576 bytes
        // shows 0.
        long megabytes = session.recorder.totalBytes() / (1024L * 1024L);
        // split("_")[0] returns the whole name when it has no underscore, while "rec_01" yields
        // "rec".
        return LocalizedText.getString(this, R.string.rec_note_line, session.name.split("_")[0], megabytes);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as an ordinary start; the stop branch neither sets instance nor
        // enters the foreground.
        if (ACTION_STOP.equals(intent == null ? null : intent.getAction())) {
            // The generation returned by closing the session is passed to serviceGate.cancel
            // together with the stopSelf callback.
            long generation = RecordSession.requestClose("from-notification");
            serviceGate.cancel(generation, () -> stopSelf());
            return START_NOT_STICKY;
        }
        // Set before the foreground start, so it is non-null even when that start throws.
        instance = this;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel();
            // The connected-device type exists only from API 29; below that 0 is passed.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : 0;
            // ServiceCompat passes the type from API 29 on and drops it below.
            ServiceCompat.startForeground(this, NOTE_ID, buildNotification(), type);
            // Частичный замок процессора на время записи, не дольше шести часов.
            if (wakeLock == null || !wakeLock.isHeld()) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quanolia:record");
                    wakeLock.setReferenceCounted(false);
                    // 6 * 60 * 60 * 1000 = 21,600,000 ms, after which the lock lapses by itself;
                    // because it is not reference counted, the single release in onDestroy frees
                    // it.
                    wakeLock.acquire(6 * 60 * 60 * 1000L);
                }
            }
        } catch (RuntimeException e) {
            // запуск не удался: снимаем одну ожидающую заявку и гасим сервис,
            // если заявок больше нет.
            AppLog.warn("rec.refused", "outcome=service " + UsbSerialBridge.formatError(e));
            // On failure running is lowered without checking serviceGate.pending, so the service
            // stops when running reaches zero even if pending still holds entries.
            synchronized (serviceGate) {
                int pending = serviceGate.running;
                if (pending > 0) serviceGate.running = pending - 1;
                if (serviceGate.running <= 0) stopSelf();
            }
            return START_NOT_STICKY;
        }
        // Settles this start: running drops by one but never below zero; 2 becomes 1 and the
        // service stays, while 1 becomes 0 and, with pending empty, stopSelf runs.
        synchronized (serviceGate) {
            int pending = serviceGate.running;
            if (pending > 0) serviceGate.running = pending - 1;
            if (serviceGate.running <= 0 && serviceGate.pending.isEmpty()) {
                AppLog.info("rec.end", "outcome=halt-deferred");
                stopSelf();
            }
        }
        // Not sticky, so after the process is killed the system does not recreate the service
        // unless start requests are still queued.
        return START_NOT_STICKY;
    }

    /** Канал уведомлений записи. */
    public final void createChannel() {
        // Runs only on API 26 and up, where NotificationChannel exists; without a
        // NotificationManager the channel is silently skipped.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel channel = ChannelFactory.recordChannel(LocalizedText.getString(this, R.string.rec_channel_name));
        channel.setDescription(LocalizedText.getString(this, R.string.rec_channel_desc));
        nm.createNotificationChannel(channel);
    }

    /**
     * Показывает уведомление о завершённой записи и передаёт гейту
     * обратный вызов для этого поколения.
     */
    public static void notifyRecordEnded(Context ctx, String reason, String where,
                                         long generation) {
        // Any runtime failure while building or posting the notice is only logged, so
        // serviceGate.finish below is still reached.
        try {
            String what = RecordSession.describeEnd(ctx, reason);
            // путь в загрузках показывается с локализованным названием папки.
            if (where != null && where.startsWith("Загрузки/"))
                where = LocalizedText.getString(ctx, R.string.downloads_folder) + "/" + where.substring("Загрузки/".length());
            // By now a path such as "Загрузки/rec/a.wav" reads as the localized downloads name
            // plus "/rec/a.wav"; a null where reaches the format unchanged.
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                Intent open = new Intent(ctx, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "quanolia.record");
                builder.setSmallIcon(R.drawable.ic_remote_link);
                builder.setContentTitle(
                        LocalizedText.getString(ctx, R.string.rec_end_title, what));
                builder.setContentText(
                        LocalizedText.getString(ctx, R.string.rec_end_folder, where));
                // не постоянное, снимается по нажатию
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
                builder.setContentIntent(PendingIntent.getActivity(ctx, 4, open,
                        PendingIntent.FLAG_IMMUTABLE));
                // Id 44 is separate from NOTE_ID, so posting this notice does not overwrite the
                // ongoing recording notification.
                nm.notify(NOTE_ID + 1, builder.build());
            }
        } catch (RuntimeException e) {
            AppLog.info("rec.end", "outcome=note-failed " + UsbSerialBridge.formatError(e));
        }
        // The callback stops the service through the passed context, so it needs no live instance.
        serviceGate.finish(generation, () -> ctx.stopService(new Intent(ctx, RecordService.class)));
    }

    @Override
    public final void onDestroy() {
        // Cleared first, so static readers stop seeing this instance while it shuts down.
        instance = null;
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); }
            catch (RuntimeException e) { AppLog.info("rec.end", "outcome=wake-release " + UsbSerialBridge.formatError(e)); }
        }
        // Nulled even when release threw, so the next start builds a fresh lock.
        wakeLock = null;
        // сервис гибнет при незакрытой сессии записи — закрываем её.
        RecordSession session = RecordSession.current;
        // Only an unfinished current session is closed, with reason "service-gone"; a finished one
        // is left alone.
        if (session != null && !session.finished) RecordSession.requestClose("service-gone");
        super.onDestroy();
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public final IBinder onBind(Intent intent) { return null; }
}
