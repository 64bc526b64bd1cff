// A small stand-in for usb-serial-for-android's CdcAcmSerialDriver, written for this project (the
// library is not served by the package registries here). Only the members the app calls are present.
// It does the real CDC-ACM work over android.hardware.usb: SET_LINE_CODING, SET_CONTROL_LINE_STATE
// (DTR), bulk OUT writes through bulkTransfer and bulk IN reads through a UsbRequest
// (queue + requestWait), which is also how Robolectric's ShadowUsbDeviceConnection feeds reads.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/** Driver for USB CDC-ACM serial devices; one port per device. */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final List<UsbSerialPort> ports;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.ports = Collections.<UsbSerialPort>singletonList(new CdcAcmSerialPort(device));
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    /** True when the device has a CDC communication (ACM) or CDC data interface. */
    static boolean probe(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if ((iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && iface.getInterfaceSubclass() == 2)
                    || iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    static final class CdcAcmSerialPort implements UsbSerialPort {

        // Class request to the interface (bmRequestType 0x21).
        private static final int CLASS_REQUEST_TO_INTERFACE = UsbConstants.USB_TYPE_CLASS | 0x01;
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;
        private static final int CONTROL_TIMEOUT_MS = 5000;

        private final UsbDevice device;
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;
        private int controlIndex;

        CdcAcmSerialPort(UsbDevice device) {
            this.device = device;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("port is open already");
            this.connection = connection;
            try {
                // The communication interface takes the class requests; the data interface holds
                // the bulk endpoints. A device with a single interface uses it for both.
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface iface = device.getInterface(i);
                    if (controlInterface == null && iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                        controlInterface = iface;
                    } else if (dataInterface == null && iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                        dataInterface = iface;
                    }
                }
                if (dataInterface == null) dataInterface = controlInterface != null ? controlInterface : device.getInterface(0);
                controlIndex = controlInterface != null ? controlInterface.getId() : dataInterface.getId();
                for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                    UsbEndpoint ep = dataInterface.getEndpoint(i);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = ep;
                    else writeEndpoint = ep;
                }
                if (readEndpoint == null || writeEndpoint == null) {
                    throw new IOException("No bulk endpoints on the data interface");
                }
                if (controlInterface != null && controlInterface != dataInterface
                        && !connection.claimInterface(controlInterface, true)) {
                    throw new IOException("Could not claim the control interface");
                }
                if (!connection.claimInterface(dataInterface, true)) {
                    throw new IOException("Could not claim the data interface");
                }
                UsbRequest request = new UsbRequest();
                if (!request.initialize(connection, readEndpoint)) {
                    throw new IOException("Could not set up the read request");
                }
                readRequest = request;
            } catch (IOException | RuntimeException e) {
                try {
                    close();
                } catch (IOException ignored) {
                }
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("port is not open");
            connection = null;
            UsbRequest request = readRequest;
            readRequest = null;
            if (request != null) {
                // Cancelling ends a pending requestWait; closing frees the request.
                try {
                    request.cancel();
                } catch (RuntimeException ignored) {
                }
                request.close();
            }
            try {
                if (dataInterface != null) c.releaseInterface(dataInterface);
                if (controlInterface != null && controlInterface != dataInterface) {
                    c.releaseInterface(controlInterface);
                }
            } catch (RuntimeException ignored) {
            }
            c.close();
            controlInterface = null;
            dataInterface = null;
            readEndpoint = null;
            writeEndpoint = null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Only one stop bit is accepted here, and other values throw, while the library also
            // maps 1.5 and 2 stop bits to bCharFormat. This stub does not check the baud rate,
            // data bits or parity, while the library rejects a baud rate of zero or less with
            // IllegalArgumentException.
            if (stopBits != STOPBITS_1) throw new IllegalArgumentException("Unsupported stop bits: " + stopBits);
            // Line coding: dwDTERate (little-endian), bCharFormat (0 = 1 stop bit), bParityType,
            // bDataBits.
            byte[] lineCoding = {
                    (byte) (baudRate & 0xff),
                    (byte) ((baudRate >>> 8) & 0xff),
                    (byte) ((baudRate >>> 16) & 0xff),
                    (byte) ((baudRate >>> 24) & 0xff),
                    0,
                    (byte) parity,
                    (byte) dataBits,
            };
            sendAcmControl(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            // Bit 0 of wValue is DTR; RTS (bit 1) stays off.
            sendAcmControl(SET_CONTROL_LINE_STATE, value ? 1 : 0, null);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Connection closed");
            int offset = 0;
            while (offset < src.length) {
                int n = c.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
                if (n <= 0) throw new IOException("bulk write stopped at " + offset + " of " + src.length + " bytes");
                offset += n;
            }
        }

        @Override
        public int read(byte[] dest) throws IOException {
            UsbDeviceConnection c = connection;
            UsbRequest request = readRequest;
            if (c == null || request == null) throw new IOException("Connection closed");
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            if (!request.queue(buffer, dest.length)) throw new IOException("read request not queued");
            UsbRequest done = c.requestWait();
            if (done != request) throw new IOException("read request not completed");
            return buffer.position();
        }

        @Override
        public UsbEndpoint getReadEndpoint() {
            return readEndpoint;
        }

        private void sendAcmControl(int request, int value, byte[] data) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Connection closed");
            int length = data == null ? 0 : data.length;
            int result = c.controlTransfer(CLASS_REQUEST_TO_INTERFACE, request, value, controlIndex, data, length, CONTROL_TIMEOUT_MS);
            if (result < 0) throw new IOException("Control transfer 0x" + Integer.toHexString(request) + " failed: " + result);
        }
    }
}
