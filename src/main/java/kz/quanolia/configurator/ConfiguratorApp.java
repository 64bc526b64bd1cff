package kz.quanolia.configurator;

import android.app.Application;

import app.crash.AppLog;
import app.crash.CrashHandler;

import relay.UpdateManager;

/**
 * Process start: attaches the event log, opens the session record and puts
 * {@link CrashHandler} in front of the default uncaught-exception handler.
 */
public final class ConfiguratorApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The log comes first, so the session.open line already reaches files/log.
        AppLog.init(this);
        UpdateManager.openSession(this);
        // The crash is handed on to the handler that was installed before.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }
}
