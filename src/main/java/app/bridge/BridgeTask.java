/*
 * Runs one of four jobs chosen by mode, casting owner and payload to the types that mode expects,
 * so a mismatched pair throws ClassCastException. Mode 0 runs a JavaScript call in the WebView and
 * ends a run of lost calls. Mode 1 and every other mode but 0 and 2 read a Bluetooth or network
 * stream in 1024-byte chunks, pass each chunk to the page, then log the session end and tell the
 * page the link closed. Mode 2 moves the activity to the back, but only if no other holder of the
 * shared AtomicBoolean has set it first.
 */
package app.bridge;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import kz.quanolia.configurator.MainActivity;

import app.crash.AppLog;

// Runnables posted by the bridge classes: a page call on the UI thread, the
// Bluetooth and network reader loops, and the back-press timeout. Each task
// takes its surroundings as explicit final fields.
public final class BridgeTask implements Runnable {

    /**
     * Selects the branch in run(): 0 is the page call, 1 the Bluetooth reader, 2 the back-press
     * timeout, and any other value the network reader.
     */
    public final int mode;
    public final Object owner;
    public final Object payload;

    public BridgeTask(Object owner, Object payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // JsBridge
                JsBridge page = (JsBridge) owner;
                String tail = (String) payload;
                try {
                    // The guard makes the call a no-op on a page without window.__quanolia; e.g.
                    // tail "__quanolia.settle(3,…)" becomes
                    // "if(window.__quanolia)window.__quanolia.settle(3,…);". The null callback
                    // discards the result.
                    page.webView.evaluateJavascript("if(window.__quanolia)window." + tail + ";", null);
                    // A call that did not throw ends the run counted by JsBridge.onError and logs
                    // its length once; e.g. three failures then a success logs lost=3.
                    int lost = page.lostCount;
                    if (lost != 0) {
                        page.lostCount = 0;
                        AppLog.info("ui.bridge", "outcome=back lost=" + lost);
                    }
                } catch (Exception e) {
                    // Counts the failure; only the first failure of a run is logged.
                    page.onError(e);
                }
                return;
            }
            case 1: {
                // BtLink
                BtLink link = (BtLink) owner;
                InputStream input = (InputStream) payload;
                JsBridge page = link.bridge;
                byte[] buffer = new byte[1024];
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Blocks until bytes arrive, so the interrupt check only runs between
                        // reads.
                        int read = input.read(buffer);
                        if (read < 0) break; // stream ended
                        link.rxBytes += read;
                        // Only the first read bytes of the reused buffer are sent, because
                        // sendData takes the length.
                        page.sendData("bt", buffer, read);
                    }
                    // Reached on end of stream or on interrupt. reportClosed logs only if the
                    // session is still marked open, so a close() that already logged it is not
                    // logged twice.
                    link.reportClosed("peer", "");
                    page.notifyClosed("bt", "адаптер закрыл связь");
                } catch (Exception e) {
                    link.reportClosed("read-error", UsbSerialBridge.formatError(e));
                    page.notifyClosed("bt", "связь с адаптером прервалась: " + UsbSerialBridge.errorMessage(e));
                } finally {
                    // A reader that close() or a reopen has already replaced leaves the new link be.
                    if (link.readThread == Thread.currentThread()) link.disconnect();
                }
                return;
            }
            case 2: {
                // MainActivity
                MainActivity host = (MainActivity) owner;
                AtomicBoolean claimed = (AtomicBoolean) payload;
                // Sets the flag and proceeds only if it was still false, so this path and any
                // other holder of the flag act at most once between them.
                if (claimed.compareAndSet(false, true)) {
                    AppLog.warn("ui.back", "answer=no-answer outcome=folded ms=1000");
                    host.moveToBack();
                }
                return;
            }
            default: {
                // NetworkLink
                NetworkLink link = (NetworkLink) owner;
                InputStream input = (InputStream) payload;
                JsBridge page = link.webBridge;
                byte[] buffer = new byte[1024];
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        int read = input.read(buffer);
                        if (read < 0) break; // stream ended
                        link.rxBytes += read;
                        page.sendData("net", buffer, read);
                    }
                    link.logDisconnect("peer", "");
                    page.notifyClosed("net", "адаптер закрыл связь");
                } catch (Exception e) {
                    link.logDisconnect("read-error", UsbSerialBridge.formatError(e));
                    page.notifyClosed("net", "связь с адаптером прервалась: " + UsbSerialBridge.errorMessage(e));
                } finally {
                    // As with the Bluetooth reader, only the thread still recorded as the link's
                    // reader tears the link down.
                    if (link.readerThread == Thread.currentThread()) link.disconnect();
                }
                return;
            }
        }
    }
}
