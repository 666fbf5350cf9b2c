// Stand-in for usb-serial-for-android's prober, which no registry here serves: it knows USB CDC
// devices only, and gives a driver for a device that has a CDC data interface.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        UsbSerialDriver driver = new UsbSerialDriver(device);
        return driver.getPorts().isEmpty() ? null : driver;
    }
}
