// A small stand-in for usb-serial-for-android's UsbSerialDriver, written for this project (the
// library is not served by the package registries here). Only the members the app calls are present.
package com.hoho.android.usbserial.driver;

import java.util.List;

/** A driver for one attached USB device; it owns the device's serial ports. */
public interface UsbSerialDriver {

    List<UsbSerialPort> getPorts();
}
