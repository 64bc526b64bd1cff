package relay;

import core.Envelope;

/** Элемент входящей очереди: собранное сообщение или сбой чтения. */
public final class Reply {

    public final Envelope message;
    public final WebSocketException error;

    public Reply(Envelope message, WebSocketException error) {
        this.message = message;
        this.error = error;
    }
}
