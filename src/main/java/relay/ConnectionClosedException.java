package relay;

/** Сервер прислал кадр закрытия (код и причина из него). */
public final class ConnectionClosedException extends WebSocketException {

    public final int code;
    public final String reason;

    public ConnectionClosedException(int code, String reason) {
        super("сервер закрыл связь: " + code + (reason == null || reason.isEmpty() ? "" : " " + reason));
        this.code = code;
        this.reason = reason;
    }
}
