// Stand-in for the usb-serial-for-android library: every listed device with an interface that has
// a bulk IN and a bulk OUT endpoint is a serial device with one port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber
{
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * Vendor and product IDs are ignored here, unlike the library, whose default prober returns
     * drivers only for devices whose IDs appear in its probe table.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint readEndpoint = null;
                UsbEndpoint writeEndpoint = null;
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = endpoint;
                    else writeEndpoint = endpoint;
                }
                if (readEndpoint != null && writeEndpoint != null) {
                    drivers.add(new UsbSerialDriver(device, usbInterface, readEndpoint, writeEndpoint));
                    break;
                }
            }
        }
        return drivers;
    }
}
