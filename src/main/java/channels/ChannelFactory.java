package channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Каналы уведомлений фоновых служб (API 26+): запись ("quanolia.record") и удалённое управление
 * ("quanolia.remote"). Оба тихие: уведомления служб постоянные и не должны звучать.
 */
public final class ChannelFactory {

    public static NotificationChannel recordChannel(CharSequence name) {
        return new NotificationChannel("quanolia.record", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel remoteChannel(CharSequence name) {
        return new NotificationChannel("quanolia.remote", name, NotificationManager.IMPORTANCE_LOW);
    }
}
