package app.update;

/**
 * Runs an update check; both modes run the same check.
 */
public final class UpdateTask implements Runnable {
    public final UpdateManager engine;
    public final int mode;

    public UpdateTask(UpdateManager engine, int mode) { this.engine = engine; this.mode = mode; }

    @Override
    public void run() {
        // Mode 0 comes from bootOk and mode 1 from the scheduler; both behave identically.
        engine.checkForUpdate();
    }
}
