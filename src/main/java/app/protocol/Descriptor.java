package app.protocol;

public final class Descriptor {
    public final boolean ok;
    public final String reason;
    public final String value;
    public final int priority;

    /**
     * Stored as given with no defaults, so reason and value may be null.
     */
    public Descriptor(boolean ok, String reason, String value, int priority) {
        this.ok = ok;
        this.reason = reason;
        this.value = value;
        this.priority = priority;
    }

    /** Verdict only: whether the action may go on, and the reason key or name. */
    public Descriptor(boolean ok, String reason) {
        this(ok, reason, null, 0);
    }

}
