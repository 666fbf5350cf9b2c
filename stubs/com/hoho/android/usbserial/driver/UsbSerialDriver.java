// Stand-in for usb-serial-for-android's driver, which no registry here serves: one port for each USB
// CDC data interface of the device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    UsbSerialDriver(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface data = device.getInterface(i);
            if (data.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) continue;
            // The CDC communication interface, which takes the line coding, comes just before its
            // data interface; without one the data interface takes it.
            UsbInterface control = i > 0 && device.getInterface(i - 1).getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                    ? device.getInterface(i - 1) : data;
            ports.add(new UsbSerialPort(control, data));
        }
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
