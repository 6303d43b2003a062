// Stand-in for the usb-serial-for-android library: a USB serial device with its one port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver
{
    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    UsbSerialDriver(UsbDevice device, UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        mDevice = device;
        // This stub always lists exactly one port, unlike the library, where a driver for a
        // multi-port device lists several.
        mPorts = Collections.singletonList(new UsbSerialPort(this, usbInterface, readEndpoint, writeEndpoint));
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }
}
