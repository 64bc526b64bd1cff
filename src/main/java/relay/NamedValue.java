package relay;

public final class NamedValue {
    public final String reason;
    public final long sentBytes;
    public final String detail;

    public long droppedRecords;

    public NamedValue(String reason, long sentBytes, String detail) {
        this.reason = reason;
        this.sentBytes = sentBytes;
        // Only detail gets an empty default; reason may stay null.
        this.detail = detail != null ? detail : "";
    }

}
