package app.protocol;

public final class Descriptor {
    public final boolean active;
    public final String name;
    public final String value;
    public final int priority;

    /**
     * Stored as given with no defaults, so name and value may be null.
     */
    public Descriptor(boolean active, String name, String value, int priority) {
        this.active = active;
        this.name = name;
        this.value = value;
        this.priority = priority;
    }

    /** Verdict only: whether the action may go on, and the reason key or name. */
    public Descriptor(boolean active, String name) {
        this(active, name, null, 0);
    }

}
