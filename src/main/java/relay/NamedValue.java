package relay;

public final class NamedValue {
    public final String name;
    public final long size;
    public final String label;

    public long updatedAt;

    public NamedValue(String name, long size, String label) {
        this.name = name;
        this.size = size;
        // Only label gets an empty default; name may stay null.
        this.label = label != null ? label : "";
    }

}
