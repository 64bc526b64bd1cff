/*
 * Holds an immutable ok flag, a reason string and a length, all set once in the constructor.
 */
package app.codec;

public final class RecordOption {

    public final boolean ok;
    public final String        reason;
    public final int                    length;

    public RecordOption(boolean ok, String reason, int length) {
        this.ok = ok;
        this.reason = reason;
        this.length = length;
    }
}
