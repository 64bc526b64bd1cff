package relay;

import java.io.IOException;

/** Куда пишется один кусок записи. */
public interface ByteSink {
    long length();

    void write(byte[] buffer, int count) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;
}
