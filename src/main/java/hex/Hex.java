/*
 * Decodes hex strings into bytes through one HexDecoder built when the class loads. Its table maps
 * each ASCII code below 128 to a digit value or -1.
 */
package hex;

public abstract class Hex {

    public static final HexDecoder codec;
    
    static 
    {    final HexDecoder decoder = new HexDecoder();
         decoder.source = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
         decoder.lookup = new byte[128];
         // Every code starts at -1 so that any non-digit makes the decoded value negative.
         for (int i=0; i < ((byte[])decoder.lookup).length; i++)
             ((byte[])decoder.lookup)[i]=-1;
         for (int i=0; i < ((byte[])decoder.source).length; i++)
             ((byte[])decoder.lookup)[((byte[])decoder.source)[i]]=(byte)i;
         // заглавные цифры декодируются так же, как строчные
         ((byte[])decoder.lookup)['A']=((byte[])decoder.lookup)['a'];
         ((byte[])decoder.lookup)['B']=((byte[])decoder.lookup)['b'];
         ((byte[])decoder.lookup)['C']=((byte[])decoder.lookup)['c'];
         ((byte[])decoder.lookup)['D']=((byte[])decoder.lookup)['d'];
         ((byte[])decoder.lookup)['E']=((byte[])decoder.lookup)['e'];
         ((byte[])decoder.lookup)['F']=((byte[])decoder.lookup)['f'];
         codec = decoder;
    }

    /**
     * Decodes the whole string. Any failure, including a character at or above 128 or a null
     * string, is rethrown as HexDecodeException with the original kept as its cause. For example,
     * "0aFF" gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] decode(String hexString) {
        try {
            return codec.decodeHex(hexString.length(), hexString);
        } catch (Exception ex) {
            HexDecodeException decodeException = new HexDecodeException("exception decoding Hex string: " + ex.getMessage());
            decodeException.cause = ex;
            throw decodeException;
        }
    }
}
