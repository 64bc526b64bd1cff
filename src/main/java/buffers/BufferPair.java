/*
 * Holds two ten-element int arrays, allocated on construction.
 */
package buffers;

public final class BufferPair {

   public final int[] left, right; 

    public BufferPair(int m) {
        left = new int[10];
        right = new int[10];
    }
}
