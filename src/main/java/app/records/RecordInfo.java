/*
 * Describes one recording for an info JSON body. Any revision below 1 is stored as 1, so 0 or -3
 * both become 1.
 */
package app.records;

public final class RecordInfo {
    public final String folder;
    public final String serial;
    public final String startedAt;
    public final String note;
    public final int revision;

    public RecordInfo(String folder, String serial, String startedAt, String note, int revision) {
        this.folder = folder;
        this.serial = serial;
        this.startedAt = startedAt;
        this.note = note;
        this.revision = revision < 1 ? 1 : revision;
    }
}
