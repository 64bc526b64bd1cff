package app.update;

/** A user-visible updater failure: its message becomes the status message
 *  as is. */
public final class UpdateException extends Exception {
    /**
     * checkForUpdate logs these as warnings; other exceptions get a generic message.
     */
    public UpdateException(String message) { super(message); }
    public UpdateException(String message, Throwable cause) { super(message, cause); }
}
