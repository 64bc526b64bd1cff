/*
 * Stands in for the USB CAN adapter "U1" (0483:572B), a device that can't be had here. This is the
 * device's side of its framed protocol as app.check.FrameCodec and relay.FrameProcessor read it:
 * host commands arrive as service records A5 5C type len payload crc8 (Start 8 [req, ch_mask, flags,
 * status_ms lo, hi], Stop 9 [req], Keepalive 10 [req]); the device answers Start with a Hello
 * service record (type 3, 40 B: rec_ver, proto_ver, ch_mask, flags, bitrate u32 LE x2, title 4,
 * version 8, sn 12, bl_ver 4) and Stop and Keepalive with an Ack (type 2: req_type, req_id, code,
 * detail); while started it sends the CAN records (A5 5B, 20 B, seq mod 16) and Status records
 * (type 4, 46 B) that the test gives it. Nothing here touches USB: the test pumps host bytes in
 * through fromHost (or start(in, out) with the connection's outgoing stream) and delivers what
 * comes out of takeOutput / the sink to the connection's IN side (e.g. Robolectric's
 * ShadowUsbDeviceConnection.writeIncomingData).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

public final class AdapterStandIn {

    public final String serial;
    public final String firmware;
    public final String title;
    public final String bootloader;
    public final int channelMask;
    public final long bitrate1;
    public final long bitrate2;

    /** Streaming since the last Start, until Stop. */
    public volatile boolean started;
    public volatile int starts;
    public volatile int stops;
    public int seq;
    public final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public volatile Consumer<byte[]> sink;
    public Thread reader;

    public AdapterStandIn(String serial, String firmware, String title, String bootloader,
                          int channelMask, long bitrate1, long bitrate2) {
        this.serial = serial;
        this.firmware = firmware;
        this.title = title;
        this.bootloader = bootloader;
        this.channelMask = channelMask;
        this.bitrate1 = bitrate1;
        this.bitrate2 = bitrate2;
    }

    /** A typical adapter: serial 0123456789AB, both buses at 500 kbit/s. */
    public AdapterStandIn() {
        this("0123456789AB", "1.4.2", "U1", "0.9", 3, 500000, 500000);
    }

    /**
     * Reads host bytes from in (e.g. ShadowUsbDeviceConnection.getOutgoingDataStream()) on a daemon
     * thread and hands every device answer to out at once.
     */
    public void start(InputStream in, Consumer<byte[]> out) {
        sink = out;
        flush();
        reader = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                int n;
                while ((n = in.read(buffer)) > 0) fromHost(Arrays.copyOf(buffer, n));
            } catch (IOException gone) {
                // The connection closed.
            }
        }, "adapter-standin");
        reader.setDaemon(true);
        reader.start();
    }

    /** Bytes the host wrote to the device. */
    public void fromHost(byte[] data) {
        synchronized (this) {
            fromHost.write(data, 0, data.length);
            byte[] all = fromHost.toByteArray();
            int pos = 0;
            while (pos < all.length) {
                if ((all[pos] & 0xFF) != 0xA5) {
                    pos++;
                    continue;
                }
                if (pos + 4 > all.length) break;
                if ((all[pos + 1] & 0xFF) != 0x5C) {
                    pos++;
                    continue;
                }
                int len = all[pos + 3] & 0xFF;
                if (pos + 5 + len > all.length) break;
                byte[] record = Arrays.copyOfRange(all, pos, pos + 5 + len);
                if ((crc8(record, 2, 4 + len) & 0xFF) == (record[4 + len] & 0xFF)) {
                    command(record[2] & 0xFF, Arrays.copyOfRange(record, 4, 4 + len));
                    pos += 5 + len;
                } else {
                    pos++;
                }
            }
            fromHost.reset();
            fromHost.write(all, pos, all.length - pos);
        }
        flush();
    }

    public synchronized void command(int type, byte[] payload) {
        int req = payload.length > 0 ? payload[0] & 0xFF : 0;
        if (type == 8) {
            starts++;
            started = true;
            seq = 0;
            emit(serviceRecord(3, helloPayload()));
        } else if (type == 9) {
            stops++;
            started = false;
            emit(serviceRecord(2, new byte[]{(byte) type, (byte) req, 0, 0}));
        } else if (type == 10) {
            emit(serviceRecord(2, new byte[]{(byte) type, (byte) req, 0, 0}));
        }
    }

    /** A CAN record with the next sequence number; dropped unless started. */
    public boolean can(int channel, int direction, long tsUs, int id, byte[] data) {
        synchronized (this) {
            if (!started) return false;
            emit(canRecord(seq, channel, direction, tsUs, id, data));
            seq = (seq + 1) & 0xF;
        }
        flush();
        return true;
    }

    /** A Status record with the device's loss counters; dropped unless started. */
    public boolean status(long tapLost, long usbLost, long uptimeMs) {
        synchronized (this) {
            if (!started) return false;
            emit(serviceRecord(4, statusPayload(tapLost, usbLost, uptimeMs)));
        }
        flush();
        return true;
    }

    /** Skips sequence numbers, as if the device lost records on the way. */
    public synchronized void skip(int records) {
        seq = (seq + records) & 0xF;
    }

    /** Everything the device has sent and nobody took yet. */
    public synchronized byte[] takeOutput() {
        byte[] out = output.toByteArray();
        output.reset();
        return out;
    }

    public void emit(byte[] bytes) {
        output.write(bytes, 0, bytes.length);
    }

    public void flush() {
        Consumer<byte[]> out = sink;
        if (out == null) return;
        byte[] bytes = takeOutput();
        if (bytes.length > 0) out.accept(bytes);
    }

    public byte[] helloPayload() {
        byte[] p = new byte[40];
        p[0] = 1;
        p[1] = 1;
        p[2] = (byte) channelMask;
        p[3] = 0;
        putU32(p, 4, bitrate1);
        putU32(p, 8, bitrate2);
        putText(p, 12, 4, title);
        putText(p, 16, 8, firmware);
        putText(p, 24, 12, serial);
        putText(p, 36, 4, bootloader);
        return p;
    }

    public static byte[] statusPayload(long tapLost, long usbLost, long uptimeMs) {
        byte[] p = new byte[46];
        putU32(p, 0, tapLost);
        putU32(p, 4, usbLost);
        putU32(p, 40, uptimeMs);
        return p;
    }

    public static byte[] serviceRecord(int type, byte[] payload) {
        byte[] f = new byte[5 + payload.length];
        f[0] = (byte) 0xA5;
        f[1] = 0x5C;
        f[2] = (byte) type;
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[4 + payload.length] = (byte) crc8(f, 2, 4 + payload.length);
        return f;
    }

    /** Layout of FrameCodec.decodeCanRecord; bit 30 of the id word marks a TX-tee frame. */
    public static byte[] canRecord(int seq, int channel, int direction, long tsUs, int id, byte[] data) {
        byte[] f = new byte[20];
        f[0] = (byte) 0xA5;
        f[1] = 0x5B;
        f[2] = (byte) (((seq & 0xF) << 4) | (channel & 0xF));
        f[3] = (byte) Math.min(8, data.length);
        putU32(f, 4, tsUs);
        putU32(f, 8, (id & 0x1FFFFFFFL) | (direction != 0 ? 0x40000000L : 0));
        System.arraycopy(data, 0, f, 12, Math.min(8, data.length));
        return f;
    }

    /** CRC-8, polynomial 0x07, initial 0, MSB first, over data[from..to). */
    public static int crc8(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 7) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }

    public static void putU32(byte[] a, int o, long v) {
        for (int i = 0; i < 4; i++) a[o + i] = (byte) (v >> (8 * i));
    }

    public static void putText(byte[] a, int o, int size, String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, a, o, Math.min(size, t.length));
    }
}
