/*
 * Stands in for the USB firmware drive (0483:572A), which can't be had here: a plain USB mass-storage
 * device speaking SCSI over bulk-only transport, written for this project. It keeps its sectors in
 * memory and answers what the host sends: TEST UNIT READY, INQUIRY, READ CAPACITY(10), READ(10),
 * WRITE(10), PREVENT ALLOW MEDIUM REMOVAL, START STOP UNIT and REQUEST SENSE, with CHECK CONDITION
 * and fixed-format sense data for a bad block range, a missing (ejected) medium or an unknown
 * command. device() builds the matching android UsbDevice (interface 8/6/0x50, one bulk IN and one
 * bulk OUT endpoint). Robolectric's stock UsbDeviceConnection shadow ignores the transfer
 * direction, so a test routes the connection's bulkTransfer and controlTransfer calls here (for
 * example with its own UsbDeviceConnection shadow).
 */
package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class UsbDriveStandIn {

    public static final int VENDOR_ID = 0x0483;
    public static final int PRODUCT_ID = 0x572A;

    private static final int CBW_SIGNATURE = 0x43425355; // "USBC"
    private static final int CSW_SIGNATURE = 0x53425355; // "USBS"

    public final int blockSize;
    public final int blockCount;
    /** The medium, blockCount * blockSize bytes. */
    public final byte[] sectors;
    public final String vendor = "StandIn";
    public final String product = "Drive";
    /** Opcodes of every command received, in order. */
    public final List<Integer> commands = new ArrayList<>();
    public boolean ejected;

    // Sense data of the last failed command, reported (and cleared) by REQUEST SENSE.
    private int senseKey, asc, ascq;
    // Data-in phase still to send, then the status wrapper.
    private byte[] dataIn;
    private int dataInPos;
    private byte[] csw;
    // Data-out phase of a WRITE(10) still to receive; writeLba is -1 when the data is discarded.
    private final ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
    private int dataOutRemaining;
    private int writeLba;
    private int tag;
    private int status;

    public UsbDriveStandIn(int blockCount, int blockSize) {
        this.blockCount = blockCount;
        this.blockSize = blockSize;
        this.sectors = new byte[blockCount * blockSize];
    }

    /** The drive as the USB host sees it: 0483:572A with one mass-storage bulk-only interface. */
    public static UsbDevice device() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface iface = new UsbInterface(0, 0, "mass storage",
                UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        iface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{iface});
        return new UsbDevice.Builder("/dev/bus/usb/001/072", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "StandIn", "Drive", "1.00", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** One bulk transfer from the host's side: OUT carries a CBW or WRITE data, IN takes data or the CSW. */
    public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                ? bulkOut(buffer, offset, length)
                : bulkIn(buffer, offset, length);
    }

    /** Control requests (the host's CLEAR_FEATURE after a failed status read) are accepted. */
    public synchronized int controlTransfer(int requestType, int request, int value, int index) {
        return 0;
    }

    private int bulkOut(byte[] buffer, int offset, int length) {
        if (dataOutRemaining > 0) {
            int n = Math.min(length, dataOutRemaining);
            dataOut.write(buffer, offset, n);
            dataOutRemaining -= n;
            if (dataOutRemaining == 0) finishWrite();
            return n;
        }
        // Anything but a 31-byte CBW is refused, as a stalled endpoint would.
        if (length != 31 || readLe32(buffer, offset) != CBW_SIGNATURE) return -1;
        tag = readLe32(buffer, offset + 4);
        int dataLength = readLe32(buffer, offset + 8);
        int cdbLength = buffer[offset + 14] & 0x1F;
        byte[] cdb = Arrays.copyOfRange(buffer, offset + 15, offset + 15 + Math.max(cdbLength, 1));
        execute(cdb, dataLength);
        return 31;
    }

    private int bulkIn(byte[] buffer, int offset, int length) {
        if (dataIn != null) {
            int n = Math.min(length, dataIn.length - dataInPos);
            System.arraycopy(dataIn, dataInPos, buffer, offset, n);
            dataInPos += n;
            if (dataInPos == dataIn.length) dataIn = null;
            return n;
        }
        if (csw != null && length >= 13) {
            System.arraycopy(csw, 0, buffer, offset, 13);
            csw = null;
            return 13;
        }
        // Nothing to send: the host's read fails as on a stalled endpoint.
        return -1;
    }

    private void execute(byte[] cdb, int dataLength) {
        int opcode = cdb[0] & 0xFF;
        commands.add(opcode);
        byte[] reply = null;
        status = 0;
        switch (opcode) {
            case 0x00: // TEST UNIT READY
                requireMedium();
                break;
            case 0x03: // REQUEST SENSE
                reply = new byte[18];
                reply[0] = 0x70;
                reply[2] = (byte) senseKey;
                reply[7] = 10;
                reply[12] = (byte) asc;
                reply[13] = (byte) ascq;
                senseKey = asc = ascq = 0;
                break;
            case 0x12: { // INQUIRY
                reply = new byte[36];
                reply[1] = (byte) 0x80; // removable
                reply[2] = 4;
                reply[3] = 2;
                reply[4] = 31;
                putAscii(reply, 8, 8, vendor);
                putAscii(reply, 16, 16, product);
                putAscii(reply, 32, 4, "1.00");
                break;
            }
            case 0x25: // READ CAPACITY(10)
                if (requireMedium()) {
                    reply = new byte[8];
                    writeBe32(reply, 0, blockCount - 1);
                    writeBe32(reply, 4, blockSize);
                }
                break;
            case 0x28: { // READ(10)
                int lba = readBe32(cdb, 2);
                int count = ((cdb[7] & 0xFF) << 8) | (cdb[8] & 0xFF);
                if (requireMedium() && requireRange(lba, count)) {
                    reply = Arrays.copyOfRange(sectors, lba * blockSize, (lba + count) * blockSize);
                }
                break;
            }
            case 0x2A: { // WRITE(10)
                int lba = readBe32(cdb, 2);
                int count = ((cdb[7] & 0xFF) << 8) | (cdb[8] & 0xFF);
                writeLba = requireMedium() && requireRange(lba, count) ? lba : -1;
                dataOut.reset();
                dataOutRemaining = dataLength;
                if (dataOutRemaining > 0) return; // the CSW follows the data
                break;
            }
            case 0x1E: // PREVENT ALLOW MEDIUM REMOVAL
                break;
            case 0x1B: // START STOP UNIT: LoEj with Start clear unloads, with Start set loads
                if (cdb.length > 4 && (cdb[4] & 0x02) != 0) ejected = (cdb[4] & 0x01) == 0;
                break;
            default:
                fail(0x05, 0x20, 0x00); // ILLEGAL REQUEST, invalid command operation code
                break;
        }
        // The data-in phase is exactly the length the host asked for; a failed command sends zeros.
        if (dataLength > 0) {
            dataIn = new byte[dataLength];
            dataInPos = 0;
            if (reply != null) System.arraycopy(reply, 0, dataIn, 0, Math.min(reply.length, dataLength));
        }
        int residue = reply == null ? 0 : Math.max(0, dataLength - reply.length);
        csw = statusWrapper(residue);
    }

    private void finishWrite() {
        byte[] data = dataOut.toByteArray();
        if (writeLba >= 0) {
            System.arraycopy(data, 0, sectors, writeLba * blockSize,
                    Math.min(data.length, sectors.length - writeLba * blockSize));
        }
        csw = statusWrapper(0);
    }

    private boolean requireMedium() {
        if (!ejected) return true;
        fail(0x02, 0x3A, 0x00); // NOT READY, medium not present
        return false;
    }

    private boolean requireRange(int lba, int count) {
        if (lba >= 0 && count >= 0 && (long) lba + count <= blockCount) return true;
        fail(0x05, 0x21, 0x00); // ILLEGAL REQUEST, logical block address out of range
        return false;
    }

    private void fail(int key, int code, int qualifier) {
        status = 1;
        senseKey = key;
        asc = code;
        ascq = qualifier;
    }

    private byte[] statusWrapper(int residue) {
        byte[] w = new byte[13];
        writeLe32(w, 0, CSW_SIGNATURE);
        writeLe32(w, 4, tag);
        writeLe32(w, 8, residue);
        w[12] = (byte) status;
        return w;
    }

    private static void putAscii(byte[] target, int offset, int width, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(target, offset, offset + width, (byte) ' ');
        System.arraycopy(b, 0, target, offset, Math.min(b.length, width));
    }

    private static int readLe32(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
    }

    private static void writeLe32(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
        b[o + 2] = (byte) (v >>> 16);
        b[o + 3] = (byte) (v >>> 24);
    }

    private static int readBe32(byte[] b, int o) {
        return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    private static void writeBe32(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24);
        b[o + 1] = (byte) (v >>> 16);
        b[o + 2] = (byte) (v >>> 8);
        b[o + 3] = (byte) v;
    }
}
