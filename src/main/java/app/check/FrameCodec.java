/*
 * Validates and unpacks three kinds of binary records, each marked by a two-byte header: fixed
 * 20-byte CAN records, variable-length service records with a CRC8 trailer, and fixed 13-byte
 * tunnel frames. Each decoder checks its rules in a fixed order and throws RecordException with a
 * rule key and a message on the first one broken. Shared helpers read little-endian fields,
 * compute the CRC8 and format bytes as hex for those messages. Separate static routines add,
 * negate and repack multi-word integers held as 30-bit digits, and a factory builds interface
 * proxies.
 */
package app.check;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import relay.CanRecord;
import relay.NullRecord;
import relay.RecordException;
import relay.ServiceRecord;

public abstract class FrameCodec {

    public static Method reflectedMethod;
	public static long looseCount;

    /**
     * Adds b into a digit by digit, lowest first, where n >= 1 and both arrays hold at least n
     * digits of 30 bits. Example: a[0] = 0x3fffffff, b[0] = 1 gives 0x40000000, so a[0] becomes 0
     * and carry 1 moves into a[1].
     */
    public static int addVectors(int n, int[] a, int[] b)
    {
        int carry = 0;
        for (int i = 0; i < n - 1; i++) {
            a[i] += b[i] + carry;
            // The arithmetic shift keeps the sign, so a negative digit sum passes a carry of -1
            // upward.
            carry = a[i] >> 30;
            a[i] &= 0x3fffffff;
        }
        // The top digit is left unmasked and keeps any overflow, and its bits above 30 are
        // returned as the final carry.
        a[n - 1] += b[n - 1] + carry;
        carry = a[n - 1] >> 30;
        return carry;
    }

    /**
     * A null handler gives null; Proxy requires type to be an interface, and the proxy is defined in
     * FrameCodec's class loader.
     */
    public static Object newProxy(final Class type, final InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        } else {
            return type.cast(Proxy.newProxyInstance(FrameCodec.class.getClassLoader(), new Class<?>[]{type}, invocationHandler));
        }
    }

    /**
     * Layout: bytes 0-1 header, byte 2 sequence and channel, byte 3 reserved and DLC, bytes 4-7
     * timestamp, bytes 8-11 identifier word, bytes 12-19 data; multi-byte fields are
     * little-endian.
     */
    public static CanRecord decodeCanRecord(byte[] record) throws RecordException {

        if (record.length != 20)
            throw new RecordException("decode_can_record/length",
                    "запись CAN-кадра — ровно 20 Б, пришло " + record.length);
        if ((record[0] & 0xFF) != 0xA5 || (record[1] & 0xFF) != 0x5B)
            throw new RecordException("decode_can_record/magic",
                    "не запись CAN-кадра: заголовок "
                            + toHexByte(record[0] & 0xFF) + " " + toHexByte(record[1] & 0xFF));

        // The high nibble of byte 2 is the sequence (0..15) and the low nibble is the channel;
        // byte 3 splits the same way into reserved bits and the raw DLC.
        final int seq = (record[2] & 0xFF) >>> 4;
        final int ch = (record[2] & 0xFF) & 0x0F;
        final int reserved = (record[3] & 0xFF) >>> 4;
        final int rawDlc = (record[3] & 0xFF) & 0x0F;

        if (ch != 1 && ch != 2)
            throw new RecordException("decode_can_record/ch",
                    ch + ": в записи допустимы 1 и 2");
        if (reserved != 0)
            throw new RecordException("decode_can_record/rsv",
                    reserved + ", а контракт требует 0");
        if (rawDlc > 8)
            throw new RecordException("decode_can_record/dlc", rawDlc+": сырой DLC 9..15 по контракту недоступен");

        final long tsUs = readU32(record, 4);
        final long idWord = readU32(record, 8);

        // The identifier is the low 29 bits of the word, and bit 30 becomes a separate 0 or 1
        // flag; bit 29 and bit 31 are dropped.
        long id = idWord & 0x1FFFFFFFL;
        final byte[] data = new byte[8];
        // All eight data bytes are copied whatever the DLC, so bytes past the DLC come through as
        // they are.
        System.arraycopy(record, 12, data, 0, 8);

        return new CanRecord(seq, ch, rawDlc, tsUs, (int) id, (idWord & 0x40000000L) != 0
                ? 1 : 0, data);
    }

    /**
     * Layout: header, cmd, len, len payload bytes, then one CRC8 byte; for len = 3 the record must
     * be 8 bytes long, with the payload at 4..6 and the CRC at 7.
     */
    public static ServiceRecord decodeServiceRecord(byte[] record)
            throws RecordException {

        if (record.length < 5)
            throw new RecordException("decode_service_record/length",
                    "служебная запись — минимум 5 Б, пришло " + record.length);
        if ((record[0] & 0xFF) != 0xA5 || (record[1] & 0xFF) != 0x5C)
            throw new RecordException("decode_service_record/magic",
                    "не служебная запись: заголовок "
                            + toHexByte(record[0] & 0xFF) + " " + toHexByte(record[1] & 0xFF));

        final int cmd = record[2] & 0xFF;
        final int len = record[3] & 0xFF;
        if (len > 250) {
            throw new RecordException("decode_service_record/len",
                    "len = " + len + ", потолок 250");
        }
        // This runs before the total-length check, so a host command with len 40 fails with
        // host_len even when the record really is 45 bytes.
        if (isHostCommand(cmd) && len > 32) {
            throw new RecordException("decode_service_record/host_len",
                    "команда хоста 0x" + toHexByte(cmd) + ": len = "
                            + len + ", потолок 32 (E_LEN)");
        }
        if (record.length != 5 + len) {
            throw new RecordException("decode_service_record/length",
                    "len = " + len + " обещает " + (5 + len)
                            + " Б, пришло " + record.length);
        }
        // crc8 starts at index 2, so a length of 2 + len covers cmd, len and the payload, ending
        // just before the CRC byte.
        final int crc8 = crc8(record, 2 + len);
        if ((record[4 + len] & 0xFF) != crc8) {
            throw new RecordException("decode_service_record/crc",
                    "CRC8 " + toHexByte(record[4 + len] & 0xFF) + ", ожидался " + toHexByte(crc8));
        }

        final byte[] payload = new byte[len];
        System.arraycopy(record, 4, payload, 0, len);

        return new ServiceRecord(payload, cmd);
    }

    /**
     * Codes 8 through 12 are host commands, whose payload decodeServiceRecord limits to 32 bytes.
     */
    public static boolean isHostCommand(int cmd) {
        switch (cmd) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return true;
            default:
                return false;
        }
    }

    // заменяет вектор 30-битных разрядов на его отрицание
    public static int subtractVectors(int n, int[] digits) {
       int last = n - 1;
       int carry = 0;

       for(int index = 0; index < last; ++index) {
          int value = carry - digits[index];
          digits[index] = value & 1073741823;
          carry = value >> 30;
       }

       digits[last] = carry - digits[last];
       return digits[last] >> 30;
    }

    /**
     * Layout: header, little-endian identifier in bytes 2-3, DLC in byte 4, eight payload bytes at
     * 5-12. An identifier above 2047 or a DLC above 8 is rejected.
     */
    public static NullRecord decodeTunnelFrame(final byte[] record)
            throws RecordException {
        if (record.length != 13) {
            throw new RecordException("decode_tunnel_frame/length",
                    "кадр туннеля — ровно 13 Б, пришло " + record.length);
        }
        if ((record[0] & 0xFF) != 0xA5 || (record[1] & 0xFF) != 0x5A)
            throw new RecordException("decode_tunnel_frame/magic",
                    "не кадр туннеля: заголовок "
                            + toHexByte(record[0] & 0xFF) + " " + toHexByte(record[1] & 0xFF));

        final byte[] payload = new byte[8];
        System.arraycopy(record, 5, payload, 0, 8);
        final int frameId = (record[2] & 0xFF) | ((record[3] & 0xFF) << 8);
        final int dlcRaw = record[4] & 0xFF;

        final NullRecord frame = new NullRecord();
        if (frameId < 0 || frameId > 2047)
            throw new RecordException("TunnelFrame/id",
                    "0x" + Integer.toHexString(frameId)
                            + ": туннель несёт только 11-битные идентификаторы");
        if (dlcRaw < 0 || dlcRaw > 8)
            throw new RecordException("TunnelFrame/dlc", dlcRaw + " вне 0..8");

        return frame;
    }

    /**
     * CRC-8 with polynomial 0x07 and initial value 0, shifting most significant bit first over
     * data[2] to data[1 + length]; the mask keeps crc within 0..255.
     */
    public static int crc8(byte[] data, int length) {

        int crc = 0;

        for (int i = 2; i < 2 + length; i++) {

            crc ^= data[i] & 0xFF;

            for (int k = 0; k < 8; k++) {

                int next = crc << 1;

                if ((crc & 0x80) != 0) {
                    next ^= 7;
                }

                crc = next & 0xFF;
            }
        }

        return crc;
    }

    // перекладывает 32-битные слова в 30-битные разряды
    public static void repackBits(int bitCount, int[] source, int[] target) {

        long bits = 0L;
        int available = 0;
        int targetIndex = 0;

        for (int sourceIndex = 0; bitCount > 0; bitCount -= 30) {

            int needed = Math.min(30, bitCount);

            if (available < needed) {
                // The mask keeps the word unsigned, and since fewer than 30 bits are pending at
                // that point, adding 32 more still fits in the long.
                bits |= (source[sourceIndex] & 4294967295L) << available;
                available += 32;
                ++sourceIndex;
            }

            target[targetIndex] = (int) bits & 1073741823;
            bits >>>= 30;
            available -= 30;
            ++targetIndex;
        }
    }

    /**
     * Both bounds are inclusive; the rule key is the first argument here but the second in
     * checkU32.
     */
    public static void checkU8(int value, String ruleKey) throws RecordException {

        if (value < 0 || value > 255) {
            throw new RecordException(ruleKey, value + " не помещается в u8");
        }
    }

    public static void checkU32(String ruleKey, long value) throws RecordException {

        if (value < 0L || value > 4294967295L) {
            throw new RecordException(ruleKey, value + " не помещается в u32");
        }
    }

    /**
     * Only the low 8 bits are formatted, in upper case and padded to two digits, so 10 gives "0A"
     * and 0x105 gives "05".
     */
    public static String toHexByte(int value) {
        final String hex = Integer.toHexString(value & 0xFF).toUpperCase();
        return hex.length() < 2 ? "0" + hex : hex;
    }

    public static int readU16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    /**
     * Reading into a long keeps values above 2^31 positive: bytes 01 00 00 80 give 0x80000001.
     */
    public static long readU32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL)
                | ((bytes[offset + 1] & 0xFFL) << 8)
                | ((bytes[offset + 2] & 0xFFL) << 16)
                | ((bytes[offset + 3] & 0xFFL) << 24);
    }

}
