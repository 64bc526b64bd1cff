package app.state;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

import app.bridge.UsbLinkHolder;

/**
 * Ввод-вывод открытого USB-порта: поток чтения отдаёт принятые байты слушателю, запись идёт прямо в
 * порт. The project's counterpart of usb-serial-for-android's SerialInputOutputManager.
 */
public final class SerialIoManager implements Runnable {

    /** A single write may take this long before it fails. */
    public static final int WRITE_TIMEOUT_MS = 2000;

    public final UsbSerialPort port;
    public final UsbLinkHolder listener;
    public volatile ConnectionState state = ConnectionState.STOPPED;
    public byte[] readBuffer;

    public SerialIoManager(UsbSerialPort port, UsbLinkHolder listener) {
        this.port = port;
        this.listener = listener;
    }

    /** Sizes the read buffer to one packet of the port's read endpoint. */
    public void prepare() {
        readBuffer = new byte[port.getReadEndpoint().getMaxPacketSize()];
    }

    /** Starts the reader thread; a manager runs once. */
    public synchronized void start() {
        if (state != ConnectionState.STOPPED) throw new IllegalStateException("already started");
        state = ConnectionState.STARTING;
        new Thread(this, "usb-serial-read").start();
    }

    /**
     * Asks the reader to stop. It ends once closing the port ends its pending read, and it then
     * reports no error.
     */
    public synchronized void stop() {
        if (state == ConnectionState.STARTING || state == ConnectionState.RUNNING) {
            state = ConnectionState.STOPPING;
        }
    }

    public void write(byte[] data) throws java.io.IOException {
        port.write(data, WRITE_TIMEOUT_MS);
    }

    @Override
    public void run() {
        synchronized (this) {
            // stop() before the thread got going ends it here.
            if (state != ConnectionState.STARTING) {
                state = ConnectionState.STOPPED;
                return;
            }
            state = ConnectionState.RUNNING;
        }
        try {
            while (state == ConnectionState.RUNNING) {
                int n = port.read(readBuffer);
                if (n > 0) listener.onNewData(Arrays.copyOf(readBuffer, n));
            }
        } catch (Exception e) {
            // A failed read after stop() is the port closing under it, not an error.
            if (state == ConnectionState.RUNNING) listener.onRunError(e);
        } finally {
            state = ConnectionState.STOPPED;
        }
    }
}
