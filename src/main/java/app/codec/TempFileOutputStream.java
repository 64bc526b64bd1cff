/*
 * ByteSink that writes a recording piece into a temporary file. On close it renames the file to
 * its final name and records the piece in the RecordBook index as its absolute path and byte
 * count.
 */
package app.codec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import relay.ByteSink;

public final class TempFileOutputStream implements ByteSink {
    public final FileOutputStream fos;
    public final File finalFile;
    public final int piece;
    public long length = 0;
    public final RecordBook book;
    public final File tempFile;

    public TempFileOutputStream(RecordBook book, FileOutputStream fileOutputStream, File tempFile, File finalFile, int piece) {
        this.book = book;
        this.fos = fileOutputStream;
        this.tempFile = tempFile;
        this.finalFile = finalFile;
        this.piece = piece;
    }

    @Override
    public final long length() {
        return this.length;
    }

    @Override
    public final void close() throws IOException {
        // The stream is closed before renaming so that every byte is in the file. If the rename
        // fails, the exception is thrown before the index is touched, so the piece is not
        // recorded.
        this.fos.close();
        if (!this.tempFile.renameTo(this.finalFile)) {
            throw new IOException("кусок записи не переименовался в законченный");
        }
        this.book.pieces.put(this.piece, new String[]{this.finalFile.getAbsolutePath(), Long.toString(this.length)});
        this.book.saveIndex();
    }

    @Override
    public final void flush() throws IOException {
        this.fos.flush();
        // Also forces the data to storage, not only out of the stream.
        this.fos.getFD().sync();
    }

    @Override
    public final void write(byte[] buffer, int count) throws IOException {
        this.fos.write(buffer, 0, count);
        // length counts the bytes handed to write, and close stores it as the piece size.
        this.length += count;
    }
}
