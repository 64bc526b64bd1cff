/*
 * Unchecked exception from Hex.decode whose cause is read from the public cause field.
 */
package hex;

public final class HexDecodeException extends IllegalStateException {

    public Exception cause;

    @Override
    public final Throwable getCause() {
        return cause;
    }

    public HexDecodeException(String message) {
        super(message);
    }

}
