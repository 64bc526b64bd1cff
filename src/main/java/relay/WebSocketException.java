package relay;

import java.io.IOException;

/** Сбой WebSocket-связи: рукопожатие, кадр или запись в сокет. */
public class WebSocketException extends IOException {

    public WebSocketException(String message) {
        super(message);
    }

    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
