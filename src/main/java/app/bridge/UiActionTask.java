package app.bridge;

import kz.quanolia.configurator.MainActivity;

import app.crash.AppLog;
import relay.UpdateManager;

/**
 * Типизированная задача для {@code runOnUiThread}.
 */
public final class UiActionTask implements Runnable {
    public final int action;

    public final MainActivity activity;

    public UiActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            // Action 0 marks the exit reported before finishing. Action 1 sets ignoreStop before
            // recreating. Action 2 opens the full installer page. Any other value recreates
            // without setting ignoreStop.
            case 0:
                activity.exitReported = true;
                UpdateManager.closeSession("ok", "меню");
                activity.finishAndRemoveTask();
                return;
            case 1:
                activity.ignoreStop = true;
                activity.recreate();
                return;
            case 2:
                try {
                    activity.startActivity(activity.updateManager.storeIntent());
                } catch (Exception e) {
                    AppLog.warnError("upd.full", "outcome=exception", e);
                }
                return;
            default:
                activity.recreate();
                return;
        }
    }
}
