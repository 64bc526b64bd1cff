// A small stand-in for usb-serial-for-android's ProbeTable, written for this project (the library
// is not served by the package registries here). Only the members the app calls are present.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/** Maps a vendor and product id pair to the driver class that serves it. */
public class ProbeTable {

    private final Map<Long, Class<? extends UsbSerialDriver>> products = new LinkedHashMap<>();

    public ProbeTable addProduct(int vendorId, int productId,
                                 Class<? extends UsbSerialDriver> driverClass) {
        products.put(key(vendorId, productId), driverClass);
        return this;
    }

    /** The driver class registered for this device's ids, or null. */
    public Class<? extends UsbSerialDriver> findDriver(UsbDevice device) {
        return products.get(key(device.getVendorId(), device.getProductId()));
    }

    private static long key(int vendorId, int productId) {
        return ((long) vendorId << 16) | (productId & 0xFFFF);
    }
}
