/*
 * Reads count blocks from lba on the opened drive with a SCSI READ(10) and settles the request
 * with the bytes as base64 in a data field. Any failure, including a closed connection or a bad
 * count, is logged with lba, count and elapsed time and settled as an error.
 */
package app.bridge;

import android.os.SystemClock;

import org.json.JSONObject;

import app.crash.AppLog;

/** The {@code fw.read} device call. */
public final class ReadSectorTask implements Runnable {

        public final UsbFirmwareClient client;
        public final int count;
        public final int lba;
        public final int requestId;

        public ReadSectorTask(UsbFirmwareClient client, int count, int lba, int requestId) {
            this.client = client;
            this.count = count;
            this.lba = lba;
            this.requestId = requestId;
        }

        @Override public final void run() {
            int count = this.count;
            int lba = this.lba;
            JsBridge js = client.jsBridge;
            long started = SystemClock.elapsedRealtime();
            try {
                if (client.connection == null) throw new IllegalStateException("накопитель не открыт");
                // Caps one call at 64 blocks, so the buffer below is at most 64 × blockSize bytes,
                // for example 32768 with 512-byte blocks; count 8 gives 4096.
                if (count <= 0 || count > 64) throw new IllegalArgumentException("count=" + count);
                byte[] data = new byte[count * client.blockSize];
                // 0x28: READ(10).
                client.transfer(UsbFirmwareClient.buildCdb((byte) 0x28, lba, count), data, true);
                JSONObject value = JsBridge.okResult("read");
                // NO_WRAP keeps the base64 on one line without line breaks inside the JSON value.
                value.put("data", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP));
                js.settle(requestId, value);
            } catch (Exception exception) {
                AppLog.warn("fw.read", "outcome=exception lba=" + lba + " count=" + count
                        + " ms=" + (SystemClock.elapsedRealtime() - started)
                        + " " + UsbSerialBridge.formatError(exception));
                js.settle(requestId, JsBridge.errorResult("сектор не прочитан"));
            }
        }
    }
