package relay;

/** Колбэк по готовности. */
public interface Completion {
    /**
     * Called from RunTracker.finish or cancel while the tracker's lock is held.
     */
    void onComplete();
}
