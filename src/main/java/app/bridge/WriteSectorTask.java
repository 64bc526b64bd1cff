/*
 * Decodes base64 data from the page and writes it to the drive at lba with a SCSI WRITE(10),
 * settling ok or an error under requestId. The payload must fill whole blocks and stay inside
 * blockCount, and these checks run before any command is sent.
 */
package app.bridge;

import android.os.SystemClock;

import app.crash.AppLog;

/** The {@code fw.write} device call. */
public final class WriteSectorTask implements Runnable {

        public final UsbFirmwareClient client;
        public final String base64Data;
        public final int lba;
        public final int requestId;

        public WriteSectorTask(UsbFirmwareClient client, String base64Data, int lba, int requestId) {
            this.client = client;
            this.base64Data = base64Data;
            this.lba = lba;
            this.requestId = requestId;
        }

        @Override public final void run() {
            int lba = this.lba;
            JsBridge js = client.jsBridge;
            long started = SystemClock.elapsedRealtime();
            byte[] payload = null;
            try {
                if (client.connection == null) throw new IllegalStateException("накопитель не открыт");
                payload = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
                // With blockSize 512, a 1024-byte payload passes as 2 blocks, while 1000 bytes or
                // an empty payload is rejected.
                if (payload.length == 0 || payload.length % client.blockSize != 0)
                    throw new IllegalArgumentException("не кратно сектору: " + payload.length);
                int count = payload.length / client.blockSize;
                // With blockCount 1000, lba 998 and count 2 end exactly at the last block and
                // pass, while lba 999 fails; a negative lba is rejected as well.
                if (lba < 0 || lba + count > client.blockCount)
                    throw new IllegalArgumentException("за краем накопителя");
                // 0x2A: WRITE(10).
                client.transfer(UsbFirmwareClient.buildCdb((byte) 0x2A, lba, count), payload, false);
                js.settle(requestId, JsBridge.okResult("write"));
            } catch (Exception exception) {
                // payload is still null when the connection check or decoding fails, so the log
                // then shows 0 bytes.
                AppLog.warn("fw.write", "outcome=exception lba=" + lba
                        + " bytes=" + (payload == null ? 0 : payload.length)
                        + " ms=" + (SystemClock.elapsedRealtime() - started)
                        + " " + UsbSerialBridge.formatError(exception));
                js.settle(requestId, JsBridge.errorResult("сектор не записан"));
            }
        }
    }
