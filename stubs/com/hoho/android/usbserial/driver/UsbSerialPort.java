// A small stand-in for usb-serial-for-android's UsbSerialPort, written for this project (the
// library is not served by the package registries here). Only the members the app calls are present.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort {

    int STOPBITS_1 = 1;

    int PARITY_NONE = 0;

    /** Claims the port's interfaces on an opened connection. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Releases the interfaces and closes the connection. */
    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    /** Writes all of src in bulk transfers of at most timeout ms each. */
    void write(byte[] src, int timeout) throws IOException;

    /**
     * Waits for one bulk IN transfer of up to dest.length bytes through a UsbRequest and returns
     * the number of bytes received.
     */
    int read(byte[] dest) throws IOException;

    UsbEndpoint getReadEndpoint();
}
