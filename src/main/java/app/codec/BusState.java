package app.codec;

/**
 * Value holder: both fields are final and set only in the constructor.
 */
public final class BusState {

    public final int index;
    public final    boolean               flagged;

    public BusState(int index, boolean flagged) {
        this.index = index;
        this.flagged = flagged;
    }
}
