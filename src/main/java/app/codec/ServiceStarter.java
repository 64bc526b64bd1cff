package app.codec;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import static android.os.Build.VERSION_CODES.O;

/**
 * Both mode values take the same path: a foreground-service start on API 26 and later, plain
 * startService before that.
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
        switch (this.mode) {
            case 0:
                if (Build.VERSION.SDK_INT >= O) {
                    ContextCompat.startForegroundService(this.context, this.intent);
                } else {
                    this.context.startService(this.intent);
                }
                return;
            default:
                if (Build.VERSION.SDK_INT >= O) {
                    ContextCompat.startForegroundService(this.context, this.intent);
                } else {
                    this.context.startService(this.intent);
                }
        }
    }
}
