package app.codec;

/**
 * Value holder: all fields are final and set only in the constructor.
 */
public final class RecordOption {

    public final boolean enabled;
    public final String        label;
    public final int                    count;

    public RecordOption(boolean enabled, String label, int count) {
        this.enabled = enabled;
        this.label = label;
        this.count = count;
    }
}
