/*
 * Runs the writer loop for a BtLink (mode 0) or a NetworkLink (any mode but 0 and 1). Each loop
 * takes chunks from the link's queue in order, writes and flushes them to the link's output and
 * adds their length to txBytes. An interrupt, or a null output, ends the loop quietly as the link
 * closes. Any other failure logs the session end, tells the page the link closed and disconnects.
 * Mode 1 is a single releaseDevice call on the USB firmware client.
 */
package app.bridge;

import java.io.OutputStream;

// Drains an outgoing queue onto a socket, one writer per transport; a failed
// write ends the link. Mode 1 is a single call on the USB firmware client.
public final class WriteTask implements Runnable {

    /**
     * 0 is the Bluetooth writer, 1 the USB release, and any other value the network writer.
     */
    public final int mode;
    public final Object owner;

    public WriteTask(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                BtLink link = (BtLink) owner;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Waits while the queue is empty; the interrupt from disconnect ends the
                        // wait with InterruptedException.
                        byte[] chunk = link.outQueue.take();
                        // Output is read again for each chunk because disconnect sets it to null;
                        // e.g. a chunk taken just as the link closes is dropped instead of
                        // written.
                        OutputStream out = link.output;
                        if (out == null) return; // the link is being closed
                        out.write(chunk);
                        out.flush();
                        link.txBytes += chunk.length;
                    }
                } catch (InterruptedException e) {
                    // the link was closed
                } catch (Exception e) {
                    // Logged before disconnect. reportClosed only logs a session still marked
                    // open, so it stays quiet if the session's end was already logged.
                    link.reportClosed("write-error", UsbSerialBridge.formatError(e));
                    link.bridge.notifyClosed("bt", "передать адаптеру не удалось: " + UsbSerialBridge.errorMessage(e));
                    link.disconnect();
                }
                return;
            }
            case 1: {
                ((UsbFirmwareClient) owner).releaseDevice();
                return;
            }
            default: {
                // NetworkLink
                NetworkLink link = (NetworkLink) owner;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        byte[] chunk = link.writeQueue.take();
                        OutputStream out = link.output;
                        // Same null check as the Bluetooth loop, here on the network link's
                        // writeQueue and output.
                        if (out == null) return; // the link is being closed
                        out.write(chunk);
                        out.flush();
                        link.txBytes += chunk.length;
                    }
                } catch (InterruptedException e) {
                    // the link was closed
                } catch (Exception e) {
                    link.logDisconnect("write-error", UsbSerialBridge.formatError(e));
                    link.webBridge.notifyClosed("net", "передать адаптеру не удалось: " + UsbSerialBridge.errorMessage(e));
                    link.disconnect();
                }
                return;
            }
        }
    }
}
