/*
 * Drives a USB mass-storage stick from page script over the bulk-only transport. Each
 * JavascriptInterface method only queues a task on one single-thread executor, so device work runs
 * one step at a time, in call order. requestPermission listens for the system's permission
 * broadcast. initDevice claims the SCSI interface, probes it with TEST UNIT READY, INQUIRY and
 * READ CAPACITY, and reports the size to the page. Every command passes through transfer as a CBW,
 * an optional data phase and a CSW, sharing the connection, the endpoints and the tag counter;
 * releaseDevice undoes all of it.
 */
package app.bridge;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONObject;

import app.crash.AppLog;
import app.export.ReportExporter;

/**
 * Клиент USB Mass Storage поверх сырого bulk-транспорта: команды SCSI идут пакетами CBW/CSW
 * напрямую в bulk-эндпоинты через UsbManager. Все вызовы из JS уходят в очередь {@link #executor}.
 */
public final class UsbFirmwareClient {

    /**
     * These three codes form the interface triple initDevice searches for: class 8 mass storage,
     * subclass 6 SCSI transparent, protocol 80 (0x50) bulk-only transport.
     */
    private static final int CLASS_MASS_STORAGE = 8;
    private static final int SUBCLASS_SCSI = 6;
    private static final int PROTOCOL_BOT = 80;
    // «USBC» в little-endian
    private static final int CBW_SIG = 0x43425355;
    /**
     * Applied to every bulk and control transfer, so a silent device can hold the executor thread
     * for up to 5 s per step.
     */
    private static final int TIMEOUT_MS = 5000;
    private static final String ACTION_PERMISSION = "kz.quanolia.configurator.USB_PERMISSION_FW";

    public final MainActivity activity;
    public final UsbManager usbManager;
    public final JsBridge jsBridge;
    /**
     * One worker thread: tasks run in the order script called, and a slow transfer delays
     * everything queued after it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set only by initDevice after a successful claim and cleared by releaseDevice; transfer uses
     * them without null checks.
     */
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public UsbEndpoint inEndpoint, outEndpoint;
    public int blockSize = 512;
    public int blockCount;
    public int commandTag = 1;

    public PermissionReceiver permissionReceiver;

    public UsbFirmwareClient(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.jsBridge = new JsBridge(webView);
        this.usbManager = (UsbManager) activity.getSystemService(MainActivity.USB_SERVICE);
    }

    @JavascriptInterface
    public void attach(int id, int timeoutMs) {
        executor.execute(new AttachTask(this, timeoutMs, id));
    }

    @JavascriptInterface
    public void detach() {
        executor.execute(new WriteTask(this, 1));
    }

    @JavascriptInterface
    public void read(int id, int lba, int count) {
        executor.execute(new ReadSectorTask(this, count, lba, id));

    }

    @JavascriptInterface
    public void write(int id, int lba, String data) {
        executor.execute(new WriteSectorTask(this, data, lba, id));
    }

    @JavascriptInterface
    public void eject(int id) {
        executor.execute(new EjectTask(this, id, 1));
    }

    @JavascriptInterface
    public void present(int id) {
        executor.execute(new EjectTask(this, id, 0));
    }

    /**
     * The receiver is registered before the system dialog is requested, so the reply broadcast
     * cannot arrive before anyone listens; both timestamps and the request id are handed to the
     * receiver.
     */
    public final void requestPermission(int requestId, UsbDevice device, long attachStartedAt) {
        long listenStart = SystemClock.elapsedRealtime();
        permissionReceiver = new PermissionReceiver(this, device, listenStart, requestId, attachStartedAt);
        ReportExporter.registerReceiverCompat(activity, permissionReceiver,
                new IntentFilter(ACTION_PERMISSION));
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and up; setPackage keeps the
        // broadcast inside this app.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(activity, 0,
                new Intent(ACTION_PERMISSION).setPackage(activity.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        usbManager.requestPermission(device, permissionIntent);
    }

    public final UsbDevice findDevice() {
        if (usbManager == null) return null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // The first device with exactly this vendor and product id pair wins; any other
            // connected device is ignored.
            if (device.getVendorId() == 0x0483 && device.getProductId() == 0x572A) return device;
        }
        return null;
    }

    /** Читает big-endian int. */
    public static int readInt(byte[] bytes, int off) {
        // Used for READ CAPACITY replies: bytes 00 00 02 00 give 512.
        int high = (bytes[off] & 255) << 24 | (bytes[off + 1] & 255) << 16 | (bytes[off + 2] & 255) << 8;
        return bytes[off + 3] & 255 | high;
    }

    /** Пишет little-endian int. */
    public static void writeInt(int offset, int value, byte[] bytes) {
        // Used for CBW fields: CBW_SIG is written as bytes 55 53 42 43.
        bytes[offset] = (byte) (value & 255);
        bytes[offset + 1] = (byte) ((value >>> 8) & 255);
        bytes[offset + 2] = (byte) ((value >>> 16) & 255);
        bytes[offset + 3] = (byte) ((value >>> 24) & 255);
    }

    /**
     * Bytes 2–5 hold lba big-endian and bytes 7–8 the low 16 bits of blocks; bytes 1, 6 and
     * 9 stay zero. blocks 300 gives 01 2C; above 65535 the high bits are lost.
     */
    public static byte[] buildCdb(byte opcode, int lba, int blocks) {
        byte[] cmd = new byte[10];
        cmd[0] = opcode;
        cmd[2] = (byte) ((lba >>> 24) & 0xFF);
        cmd[3] = (byte) ((lba >>> 16) & 0xFF);
        cmd[4] = (byte) ((lba >>> 8) & 0xFF);
        cmd[5] = (byte) (lba & 0xFF);
        cmd[7] = (byte) ((blocks >>> 8) & 0xFF);
        cmd[8] = (byte) (blocks & 0xFF);
        return cmd;
    }

    /**
     * Runs one bulk-only command: a 31-byte CBW, an optional data phase of exactly data.length
     * bytes, then a 13-byte CSW. Any failure throws IllegalStateException, and synchronized keeps
     * the three phases of one command from interleaving with another.
     */
    public final synchronized void transfer(byte[] cdb, byte[] data, boolean dataIn) {
        int tag = commandTag++;
        byte[] cbw = new byte[31];
        // CBW layout: signature at 0, tag at 4, expected data length at 8, direction flag at 12
        // (0x80 for device to host), LUN 0 at 13, CDB length at 14, CDB from 15.
        writeInt(0, CBW_SIG, cbw);
        writeInt(4, tag, cbw);
        int dataLen = data == null ? 0 : data.length;
        writeInt(8, dataLen, cbw);
        cbw[12] = (byte) (dataIn ? 0x80 : 0x00);
        cbw[13] = 0;
        cbw[14] = (byte) cdb.length;
        System.arraycopy(cdb, 0, cbw, 15, cdb.length);
        if (connection.bulkTransfer(outEndpoint, cbw, 31, TIMEOUT_MS) != 31)
            throw new IllegalStateException("команда не ушла");

        // Each pass asks for the whole remainder and advances by what actually moved; e.g. a
        // 1024-byte read that returns 512 twice takes two passes.
        if (data != null && dataLen > 0) {
            int off = 0;
            while (off < dataLen) {
                int chunk = dataLen - off;
                byte[] buf = new byte[chunk];
                int moved;
                if (dataIn) {
                    moved = connection.bulkTransfer(inEndpoint, buf, chunk, TIMEOUT_MS);
                    if (moved > 0) System.arraycopy(buf, 0, data, off, moved);
                } else {
                    System.arraycopy(data, off, buf, 0, chunk);
                    moved = connection.bulkTransfer(outEndpoint, buf, chunk, TIMEOUT_MS);
                }
                // Zero or negative, meaning timeout or error, aborts the command; the message
                // gives the byte offset reached.
                if (moved <= 0)
                    throw new IllegalStateException("обмен данными оборвался на " + off);
                off += moved;
            }
        }

        byte[] csw = new byte[13];
        int got = connection.bulkTransfer(inEndpoint, csw, 13, TIMEOUT_MS);
        // Only one retry is made; errors from the clear itself are ignored, so the second status
        // read still decides the outcome.
        if (got != 13) {
            // CLEAR_FEATURE(ENDPOINT_HALT) на входном канале и повторное чтение статуса
            int requestType = 2, clearFeature = 1;
            UsbEndpoint stalled = inEndpoint;
            try {
                connection.controlTransfer(requestType, clearFeature, 0, stalled.getAddress(), null, 0,
                        TIMEOUT_MS);
            } catch (Exception ignored) {
            }
            got = connection.bulkTransfer(inEndpoint, csw, 13, TIMEOUT_MS);
            if (got != 13) throw new IllegalStateException("ответ не пришёл");
        }
        // Byte 12 of the CSW is the status; any non-zero value triggers REQUEST SENSE while the
        // lock is still held, and its text is added to the message.
        if (csw[12] != 0)
            throw new IllegalStateException("отказ носителя: статус " + csw[12] + senseInfo());
    }

    /** REQUEST SENSE: ключ и коды ASC/ASCQ для сообщения об ошибке, пустая строка при неудаче. */
    public final String senseInfo() {
        // Builds its own CBW instead of calling transfer, so a failing sense request cannot call
        // back into itself; the CSW is read but not checked.
        try {
            byte[] sense = new byte[18];
            int tag = commandTag++;
            byte[] cbw = new byte[31];
            writeInt(0, CBW_SIG, cbw);
            writeInt(4, tag, cbw);
            writeInt(8, sense.length, cbw);
            cbw[12] = (byte) 0x80;
            // The CDB is 6 bytes: opcode 3 (REQUEST SENSE) at byte 15, and allocation length 18 at
            // byte 19, which is CDB byte 4.
            int cdbOffset = 15, cdbLengthOffset = 14;
            cbw[cdbLengthOffset] = 6;
            cbw[cdbOffset] = 3;
            cbw[19] = (byte) sense.length;
            if (connection.bulkTransfer(outEndpoint, cbw, 31, TIMEOUT_MS) != 31) return "";
            if (connection.bulkTransfer(inEndpoint, sense, sense.length, TIMEOUT_MS) <= 0)
                return "";
            byte[] csw = new byte[13];
            connection.bulkTransfer(inEndpoint, csw, 13, TIMEOUT_MS);
            // Fixed-format sense data: key in the low nibble of byte 2, ASC at byte 12, ASCQ at
            // byte 13, printed as three decimals joined by slashes.
            return " sense=" + (sense[2] & 0x0f) + "/" + (sense[12] & 0xff) + "/"
                    + (sense[13] & 0xff);
        } catch (Exception ignored) {
            return "";
        }
    }

    public final void initDevice(int requestId, UsbDevice device, long startedAt) {
        try {
            // Drops any previous connection and the permission receiver first, so a repeated
            // attach starts with nothing open.
            releaseDevice();
            UsbInterface iface = null;
            int interfaceCount = device.getInterfaceCount();
            int i = 0;
            while (i < interfaceCount) {
                UsbInterface candidate = device.getInterface(i);
                boolean proto =
                        candidate.getInterfaceProtocol() == PROTOCOL_BOT;
                boolean subclass =
                        candidate.getInterfaceSubclass() == SUBCLASS_SCSI;
                int interfaceClass = candidate.getInterfaceClass();
                // The first interface that matches all three codes is used; the other interfaces
                // of a composite device are skipped.
                if (interfaceClass == CLASS_MASS_STORAGE && subclass && proto) {
                    iface = candidate;
                    break;
                }
                i++;
            }
            if (iface == null) throw new IllegalStateException("нет интерфейса накопителя");
            UsbEndpoint bulkIn = null, bulkOut = null;
            int endpointCount = iface.getEndpointCount();
            i = 0;
            while (i < endpointCount) {
                UsbEndpoint ep = iface.getEndpoint(i);
                // If several bulk endpoints share a direction, the last one found is kept.
                if (ep.getType() == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_IN)
                        bulkIn = ep;
                    else bulkOut = ep;
                }
                i++;
            }
            if (bulkIn == null || bulkOut == null)
                throw new IllegalStateException("нет пары каналов обмена");
            UsbDeviceConnection conn = usbManager.openDevice(device);
            if (conn == null) throw new IllegalStateException("устройство не открылось");
            // force=true lets Android detach a kernel driver holding the interface; on refusal the
            // connection is closed here, because the fields do not hold it yet.
            if (!conn.claimInterface(iface, true)) {
                conn.close();
                throw new IllegalStateException("интерфейс занят системой");
            }
            // The fields are set before the probes because transfer reads them.
            connection = conn;
            this.usbInterface = iface;
            inEndpoint = bulkIn;
            this.outEndpoint = bulkOut;
            // TEST UNIT READY, пока носитель не ответит (до 10 попыток)
            i = 0;
            // Up to 10 tries, sleeping 200 ms after each failure; if all fail, attach carries on
            // and the INQUIRY below decides.
            while (i < 10) {
                try {
                    transfer(new byte[]{0x00, 0, 0, 0, 0, 0}, null, false);
                    break;
                } catch (Exception e) {
                    Thread.sleep(200);
                    i++;
                }
            }
            byte[] inquiry = new byte[36];
            // INQUIRY with a 36-byte allocation; the 16 ASCII bytes from offset 8 become the
            // label, trimmed.
            transfer(new byte[]{0x12, 0, 0, 0, (byte) inquiry.length, 0}, inquiry, true);
            String label = new String(inquiry, 8, 16, StandardCharsets.US_ASCII).trim();
            byte[] capacity = new byte[8];
            // READ CAPACITY(10) returns the last LBA and then the block length, both big-endian.
            transfer(new byte[]{0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0}, capacity, true);
            int lastLba = readInt(capacity, 0);
            int size = readInt(capacity, 4);
            blockSize = size;
            // Last LBA 0x0001FFFF with size 512 gives 131072 blocks, 64 MiB. Last LBA 0xFFFFFFFF
            // wraps to 0, and 0x7FFFFFFF or more goes negative; both are rejected below, as is any
            // size outside 1 to 4096.
            blockCount = lastLba + 1;
            if (size <= 0 || size > 4096 || blockCount <= 0)
                throw new IllegalStateException("накопитель назвал несуразную ёмкость");
            AppLog.info("fw.attach", "outcome=ok ms=" + (SystemClock.elapsedRealtime() - startedAt)
                    + " blocks=" + blockCount + " bsize=" + size + " label=" + label);
            JSONObject ok = JsBridge.okResult(label);
            ok.put("blocks", blockCount);
            ok.put("blockSize", blockSize);
            jsBridge.settle(requestId, ok);
        } catch (Exception e) {
            // If any step fails, whatever was opened is released and one generic error goes to the
            // page; the cause goes only to the log.
            releaseDevice();
            AppLog.warn("fw.attach", "outcome=exception ms=" + (SystemClock.elapsedRealtime() - startedAt)
                    + " " + UsbSerialBridge.formatError(e));
            jsBridge.settle(requestId, JsBridge.errorResult("накопитель не отвечает"));
        }
    }

    public final void releaseDevice() {
        PermissionReceiver receiver = permissionReceiver;
        if (receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            permissionReceiver = null;
        }
        // Each step catches its own exception, so a failed release still lets close and the field
        // reset run; with nothing open, only the fields are cleared.
        try {
            if (connection != null && usbInterface != null) connection.releaseInterface(usbInterface);
        } catch (Exception ignored) {
        }
        try {
            if (connection != null) connection.close();
        } catch (Exception ignored) {
        }
        connection = null;
        usbInterface = null;
        inEndpoint = outEndpoint = null;
    }
}
