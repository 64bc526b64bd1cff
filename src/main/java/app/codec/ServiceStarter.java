package app.codec;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import static android.os.Build.VERSION_CODES.O;

/**
 * Starts the service: a foreground-service start on API 26 and later, plain startService before
 * that, whatever the mode.
 */
public final class ServiceStarter implements Runnable {

    public final int mode;
    public final Context context;
    public final Intent intent;

    public ServiceStarter(Context context, Intent intent, int mode) {
        this.mode = mode;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void run() {
        if (Build.VERSION.SDK_INT >= O) {
            ContextCompat.startForegroundService(this.context, this.intent);
        } else {
            this.context.startService(this.intent);
        }
    }
}
