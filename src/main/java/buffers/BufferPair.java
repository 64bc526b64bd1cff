package buffers;

public final class BufferPair {

   public final int[] left, right; 

    public BufferPair(int m) {
        // Every value of m yields two separate ten-element arrays.
        switch (m) {

            case 1:
                left = new int[10];
                right = new int[10];
                break;

            default:
                left = new int[10];
                right = new int[10];
                break;
        }
    }
}
