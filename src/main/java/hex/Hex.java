package hex;

public abstract class Hex {

    public static final HexDecoder codec;
    
    static 
    {    final HexDecoder g = new HexDecoder();
         g.source = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
         // The 128 slots cover ASCII, and each starts at -1 so characters outside the alphabet
         // decode as invalid.
         g.lookup = new byte[128];
         for (int i=0; i < ((byte[])g.lookup).length; i++)
             ((byte[])g.lookup)[i]=-1;
         for (int i=0; i < ((byte[])g.source).length; i++)
             ((byte[])g.lookup)[((byte[])g.source)[i]]=(byte)i;
         // заглавные цифры декодируются так же, как строчные
         ((byte[])g.lookup)['A']=((byte[])g.lookup)['a'];
         ((byte[])g.lookup)['B']=((byte[])g.lookup)['b'];
         ((byte[])g.lookup)['C']=((byte[])g.lookup)['c'];
         ((byte[])g.lookup)['D']=((byte[])g.lookup)['d'];
         ((byte[])g.lookup)['E']=((byte[])g.lookup)['e'];
         ((byte[])g.lookup)['F']=((byte[])g.lookup)['f'];
         codec = g;
    }

    /**
     * Any failure, including a null string, an odd length or a bad digit, becomes
     * HexDecodeException with the original as cause.
     */
    public static byte[] decode(String hexString) {
        byte[] inputBuffer = null;

        try {
            inputBuffer = codec.decodeHex(hexString.length(), hexString);
        } catch (Exception ex) {
            HexDecodeException decodeException = new HexDecodeException("exception decoding Hex string: " + ex.getMessage());
            decodeException.cause = ex;
            throw decodeException;
        }
        return inputBuffer;
    }
}
