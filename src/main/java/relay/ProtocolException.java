package relay;

/** Прибор не отдал поток: нет порта, нет ответа на Start или ответ не разобрать. */
public final class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }
}
