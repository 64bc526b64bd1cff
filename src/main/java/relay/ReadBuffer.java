/*
 * Serves exact-length reads for a WebSocketConnection: it first drains the bytes captured after
 * the handshake, then blocks on the connection's input stream. extraPos records how much of that
 * leftover has been used, so later calls pick up where the last one stopped.
 */
package relay;

import java.io.EOFException;
import java.io.IOException;

/** Чтение ровно n байт: сначала остаток после рукопожатия, затем сокет. */
public final class ReadBuffer {

    public final WebSocketConnection connection;
    public final byte[] extra;
    public int extraPos;

    public ReadBuffer(WebSocketConnection connection, byte[] extra) {
        this.connection = connection;
        this.extra = extra == null ? new byte[0] : extra;
    }

    public byte[] readExactly(int count) throws IOException {
        byte[] out = new byte[count];
        int pos = 0;
        // A null extra became an empty array in the constructor, so this is 0 and the socket
        // supplies every byte.
        int fromExtra = Math.min(count, extra.length - extraPos);
        if (fromExtra > 0) {
            System.arraycopy(extra, extraPos, out, 0, fromExtra);
            extraPos += fromExtra;
            pos = fromExtra;
        }
        while (pos < count) {
            int n = connection.in.read(out, pos, count - pos);
            // A stream end before count bytes throws, so callers never get a short array.
            if (n < 0) throw new EOFException("сервер оборвал поток");
            pos += n;
        }
        return out;
    }
}
