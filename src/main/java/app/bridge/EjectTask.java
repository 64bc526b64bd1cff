/*
 * Runs on a worker either as a presence probe or as an eject sequence, chosen by mode, and answers
 * through the client's JS bridge under requestId. Mode 0 only looks the drive up and settles ok or
 * error. Any other mode sends two SCSI commands over the open connection, then releases the device
 * and settles ok even when a command failed.
 */
package app.bridge;

import android.os.SystemClock;

import org.json.JSONObject;

import app.crash.AppLog;

/** The {@code fw.eject} device call; mode 0 instead reports whether the
 *  drive is present. */
public final class EjectTask implements Runnable {

        /**
         * 0 selects the presence probe; every other value, negative ones included, runs the eject.
         */
        public final int mode;
        public final UsbFirmwareClient client;
        public final int requestId;

        public EjectTask(UsbFirmwareClient client, int requestId, int mode) {
            this.mode = mode;
            this.client = client;
            this.requestId = requestId;
        }

        @Override public final void run() {
            switch (mode) {
                // No open connection is used here: a null from findDevice gives the error result,
                // anything else gives ok.
                case 0: {
                    JSONObject result = client.findDevice() == null ? JsBridge.errorResult("нет")
                            : JsBridge.okResult("накопитель");
                    client.jsBridge.settle(requestId, result);
                    return;
                }
                default: {
                    JsBridge js = client.jsBridge;
                    long started = SystemClock.elapsedRealtime();
                    try {
                        // Without an open connection no command is sent, but the finally block
                        // still releases the device and settles ok.
                        if (client.connection == null) throw new IllegalStateException("накопитель не открыт");
                        // Allow medium removal first (failure is tolerated),
                        // then START STOP UNIT with the unload bit set.
                        try {
                            // A zero byte 4 clears the prevent bit, so this PREVENT ALLOW MEDIUM
                            // REMOVAL allows removal; the null buffer means no data phase.
                            client.transfer(new byte[]{(byte) 0x1E, 0, 0, 0, 0, 0}, null, false);
                        } catch (Exception ignored) {
                            AppLog.info("fw.eject", "outcome=unlock_skip " + UsbSerialBridge.formatError(ignored));
                        }
                        client.transfer(new byte[]{(byte) 0x1B, 0, 0, 0, (byte) 0x02, 0}, null, false);
                        AppLog.info("fw.eject", "outcome=ok ms=" + (SystemClock.elapsedRealtime() - started));
                    } catch (Exception exception) {
                        // Logged as a reset, not a failure; the call still settles as ok.
                        AppLog.info("fw.eject", "outcome=reset ms=" + (SystemClock.elapsedRealtime() - started)
                                + " " + UsbSerialBridge.formatError(exception));
                    } finally {
                        // Runs on every exit from the try, so the device is released before the
                        // page learns that the eject finished.
                        client.releaseDevice();
                        js.settle(requestId, JsBridge.okResult("eject"));
                    }
                    return;
                }
            }
        }
    }
