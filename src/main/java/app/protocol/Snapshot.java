package app.protocol;

public final class Snapshot {
    public final String url;
    public final String token;
    public final String title;
    public final String subtitle;
    public final String author;
    public final String source;
    public final long timestamp;
    public final int count;
    public final boolean enabled;

    /**
     * Argument order differs from field order: url and token come fifth and sixth, after the four
     * text fields.
     */
    public Snapshot(String title,
                    String subtitle,
                    String author,
                    String source,
                    String url,
                    String token,
                    long timestamp,
                    int count,
                    boolean enabled) {
        // Null text becomes an empty string, so no String field is ever null; numbers and the flag
        // are stored as given.
        this.url = url != null ? url : "";
        this.token = token != null ? token : "";
        this.title = title != null ? title : "";
        this.subtitle = subtitle != null ? subtitle : "";
        this.author = author != null ? author : "";
        this.source = source != null ? source : "";
        this.timestamp = timestamp;
        this.count = count;
        this.enabled = enabled;
    }

}
