// A small stand-in for usb-serial-for-android's UsbSerialProber, written for this project (the
// library is not served by the package registries here). Only the members the app calls are present.
// The default prober knows CDC-ACM devices only (no FTDI, CP21xx, PL2303 or CH34x drivers).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** Finds the driver for an attached device: first by the probe table, then, for the default
 *  prober, by the device's CDC interfaces. */
public class UsbSerialProber {

    private final ProbeTable probeTable;
    private final boolean acceptCdc;

    public UsbSerialProber(ProbeTable probeTable) {
        this(probeTable, false);
    }

    private UsbSerialProber(ProbeTable probeTable, boolean acceptCdc) {
        this.probeTable = probeTable;
        this.acceptCdc = acceptCdc;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable(), true);
    }

    /** A driver for the device, or null when nothing matches. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device);
        if (driverClass == null && acceptCdc && CdcAcmSerialDriver.probe(device)) {
            driverClass = CdcAcmSerialDriver.class;
        }
        if (driverClass == null) return null;
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
