/*
 * Serves three roles depending on what its two untyped fields hold: decoding hex with a digit
 * table, reading counters from a frame processor, and opening a record piece by path at a byte
 * offset. Each method casts the fields to the types its role needs, so using the wrong role throws
 * ClassCastException.
 */
package hex;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import relay.FrameProcessor;
import relay.StreamStats;

import app.codec.NetworkServiceStopper;

public final class HexDecoder {
	// source: алфавит hex-цифр, путь к куску записи или обработчик кадров;
	// lookup: таблица декодирования hex-цифр или владелец контекста
	public Object source, lookup;
	
	/**
	 * Reads the first length characters of data two at a time, high digit first. An odd length or
	 * a non-digit fails with a checked IOException that is thrown without being declared.
	 */
	public byte[] decodeHex(int length, String data)
    {	try
		{
        // The second test catches a length longer than the string before any character is read.
        if (length < 0 || data.length() - length < 0) {
            throw new IndexOutOfBoundsException("invalid offset and/or length specified");
        }
        if ((length & 1) != 0) {
            throw new IOException("a hexadecimal encoding must have an even number of characters");
        }
        int byteCount = length >>> 1;
        byte[] result = new byte[byteCount];
        int position = 0;
        for (int index = 0; index < byteCount; index++) {
            int lowPosition = position + 1;
            char highChar = data.charAt(position);
            byte[] table = (byte[]) this.lookup;
            byte highValue = table[highChar];
            position += 2;
            int value = table[data.charAt(lowPosition)] | highValue << 4;
            // неизвестная цифра даёт -1 в таблице и отрицательное значение
            if (value < 0) {
                throw new IOException("invalid characters encountered in Hex string");
            }
            result[index] = (byte) value;
        }
        return result;
		}
		catch (Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
    }

	/**
	 * All five values come from one snapshot: CAN1 rx and tx, CAN2 rx and tx, tunnel frames.
	 */
	public long[] getCounters() {
	   // source must hold a FrameProcessor here.
	   final FrameProcessor processor = (FrameProcessor) source;
	   final StreamStats stats = processor.snapshot();
	   return new long[]{stats.can1Rx, stats.can1Tx, stats.can2Rx, stats.can2Tx, stats.tunnelFrames};
	}

	 /**
	  * source must hold the path, and lookup must hold the NetworkServiceStopper for content URIs.
	  * The caller owns and must close the returned stream.
	  */
	 public InputStream openStream(long offset) throws IOException {
	      String path = (String) this.source;
	      InputStream stream;
	      if (path.startsWith("content://")) {
	         stream = ((NetworkServiceStopper) this.lookup).context.getContentResolver().openInputStream(Uri.parse(path));
	         if (stream == null) {
	            throw new IOException("кусок записи не открылся");
	         }
	      } else {
	         stream = new FileInputStream(path);
	      }

	      // skip may move fewer bytes than asked, so it loops; a result of zero means no progress,
	      // and the stream is closed before throwing so it is not left open.
	      long remaining = offset;
	      while(remaining > 0L) {
	         long skipped;
	         try {
	            skipped = stream.skip(remaining);
	         } catch (IOException e) {
	            stream.close();
	            throw e;
	         }
	         if (skipped <= 0L) {
	            stream.close();
	            throw new IOException("не перемотать кусок к смещению " + offset);
	         }

	         remaining -= skipped;
	      }

	      // Reads are buffered in 64 KiB blocks.
	      return new BufferedInputStream(stream, 65536);
	   }

	// пробрасывает проверяемое исключение без объявления в throws
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
