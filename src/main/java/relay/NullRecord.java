/*
 * Payload with no fields, used for records that have no body.
 */
package relay;

/** Пустая запись. */
public final class NullRecord implements Payload {

    public NullRecord() {
    }
}
