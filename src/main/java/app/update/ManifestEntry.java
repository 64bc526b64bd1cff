package app.update;

/** One section ("app" or "android") of a verified update manifest. */
public final class ManifestEntry {
    public final String version;
    /** Download address; always https. */
    public final String url;
    /** SHA-256 of the file, 64 lowercase hex digits. */
    public final String checksum;
    /** Expected size in bytes; 0 means not given. */
    public final long size;
    /** Lowest shell version this release runs on; empty if not given. */
    public final String minAndroid;
    public final boolean mandatory;

    public ManifestEntry(String version, String url, String sha256, long size, String minAndroid,
                         boolean mandatory) {
        this.version = version;
        this.url = url;
        this.checksum = sha256;
        this.size = size;
        this.minAndroid = minAndroid;
        this.mandatory = mandatory;
    }
}
