/*
 * ByteSink that writes a recording piece to a content Uri. On close it finalizes the piece through
 * RecordBook.renamePiece, checks that the provider still lists the Uri, and records it in the
 * book's index. length counts the bytes written. It is both the reported size and the _size value
 * that close waits for before retrying a failed rename.
 */
package app.codec;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;

import app.bridge.UsbSerialBridge;
import app.crash.AppLog;
import relay.ByteSink;

public final class UriOutputStream implements ByteSink {
    public final OutputStream stream;
    public final int piece;
    public long length = 0;
    public final RecordBook book;
    public final Uri uri;

    public UriOutputStream(RecordBook book, OutputStream outputStream, Uri uri, int piece) {
        this.book = book;
        this.stream = outputStream;
        this.uri = uri;
        this.piece = piece;
    }

    @Override
    public final long length() {
        return this.length;
    }

    @Override
    public final void close() {
        try {
            String renameError;
            try {
                // renamePiece returns null on success and an error text otherwise. If it throws,
                // the stream is closed quietly and the original throwable propagates.
                renameError = this.book.renamePiece(this.uri, this.piece);
            } catch (Throwable t) {
                try {
                    this.stream.close();
                } catch (IOException ignored) {
                }
                throw t;
            }
            IOException closeError;
            try {
                // A close failure is held back until the index has been updated, so the piece is
                // still recorded.
                this.stream.close();
                closeError = null;
            } catch (IOException e) {
                closeError = e;
            }
            Context context = this.book.appContext;
            if (renameError != null) {
                long expected = this.length;
                long start = SystemClock.elapsedRealtime();
                String late = "unsettled";
                // late stays "unsettled" when nothing was written, the size never matches before
                // the deadline, or the thread is interrupted. "renamed" or "refused" reports the
                // result of the retry.
                if (expected > 0L) {
                    // Wait up to 2 s for the provider to report the full size, then check the rename again.
                    long deadline = SystemClock.elapsedRealtime() + 2000L;
                    while (true) {
                        // A failed query or a null value leaves size at -1, which cannot match, so
                        // polling continues every 50 ms until the deadline.
                        long size = -1L;
                        Cursor sizeCursor = null;
                        try {
                            sizeCursor = context.getContentResolver()
                                    .query(this.uri, new String[]{"_size"}, null, null, null);
                            if (sizeCursor != null && sizeCursor.moveToFirst() && !sizeCursor.isNull(0)) {
                                size = sizeCursor.getLong(0);
                            }
                        } catch (RuntimeException ignored) {
                        } finally {
                            if (sizeCursor != null) {
                                sizeCursor.close();
                            }
                        }
                        if (size == expected) {
                            late = this.book.renamePiece(this.uri, this.piece) == null ? "renamed" : "refused";
                            break;
                        }
                        if (SystemClock.elapsedRealtime() >= deadline) {
                            break;
                        }
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so that callers still see it, and stops
                            // waiting.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                AppLog.warn("rec.io",
                        "outcome=rename piece=" + this.piece + " " + renameError + " late=" + late + " ms="
                        + (SystemClock.elapsedRealtime() - start));
            }
            // A null cursor is logged as unknown, and zero rows means the provider no longer lists
            // the Uri, which is logged as an error. Neither case stops the piece being recorded.
            Cursor idCursor = null;
            try {
                idCursor = context.getContentResolver().query(this.uri, new String[]{"_id"}, null, null, null);
                if (idCursor == null) {
                    AppLog.warn("rec.io", "outcome=index-unknown piece=" + this.piece + " err=no-cursor");
                } else if (idCursor.getCount() == 0) {
                    AppLog.log('E', "rec.io", "outcome=unindexed piece=" + this.piece);
                }
            } catch (RuntimeException e) {
                AppLog.warn("rec.io", "outcome=index-unknown piece=" + this.piece + " " + UsbSerialBridge.formatError(e));
            } finally {
                if (idCursor != null) {
                    idCursor.close();
                }
            }
            // The piece is recorded under its Uri string whatever the rename outcome.
            this.book.pieces.put(this.piece, new String[]{this.uri.toString(), Long.toString(this.length)});
            this.book.saveIndex();
            if (closeError != null) {
                throw closeError;
            }
        } catch (Throwable thrown) {
            // close declares no checked exceptions, so the held-back IOException, and anything
            // else, is rethrown unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void flush() throws IOException {
        this.stream.flush();
    }

    @Override
    public final void write(byte[] buffer, int count) throws IOException {
        this.stream.write(buffer, 0, count);
        this.length += count;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original object is thrown as it is. The return type only lets callers write throw in
        // front of the call.
        throw (T) thrown;
    }
}
