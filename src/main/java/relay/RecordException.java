package relay;

/** Поле записи вне допустимых значений. */
public final class RecordException extends Exception {

    /**
     * The message leads with the field tag, e.g. "CanRecord/dlc: ...".
     */
    public RecordException(String where, String what) {
        super(where + ": " + what);
    }
}
