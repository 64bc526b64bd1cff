/*
 * Holds an immutable length and sent flag, both fixed at construction.
 */
package app.codec;

public final class BusState {

    public final int length;
    public final    boolean               sent;

    public BusState(int length, boolean sent) {
        this.length = length;
        this.sent = sent;
    }
}
