// Stand-in for the usb-serial-for-android library (no registry reachable here serves it):
// a CDC serial port on a device's bulk IN and OUT endpoints, with only the members this app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort
{
    // CDC line coding values (bCharFormat, bParityType)
    public static final int STOPBITS_1 = 0;
    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final UsbSerialDriver mDriver;
    private final UsbInterface mInterface;
    private final UsbEndpoint mReadEndpoint;
    private final UsbEndpoint mWriteEndpoint;
    private volatile UsbDeviceConnection mConnection;

    UsbSerialPort(UsbSerialDriver driver, UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        mDriver = driver;
        mInterface = usbInterface;
        mReadEndpoint = readEndpoint;
        mWriteEndpoint = writeEndpoint;
    }

    public UsbSerialDriver getDriver() {
        return mDriver;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(mInterface, true)) {
            throw new IOException("Could not claim interface " + mInterface.getId());
        }
        mConnection = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // The stopBits value goes into the line coding unchanged, with STOPBITS_1 = 0 here. In the
        // library, STOPBITS_1 is 1 and its CDC driver maps it to the CDC value 0. This stub also
        // skips the library's rejection of a baud rate of zero or below.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits};
        if (connection().controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, mInterface.getId(),
                lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection().bulkTransfer(mWriteEndpoint, src, src.length, timeout) < src.length) {
            throw new IOException("Error writing " + src.length + " bytes");
        }
    }

    // returns 0 when nothing came within the timeout; a transfer that fails sooner has lost the device
    public int read(byte[] dest, int timeout) throws IOException {
        long start = System.currentTimeMillis();
        int length = connection().bulkTransfer(mReadEndpoint, dest, dest.length, timeout);
        if (length < 0 && (timeout == 0 || System.currentTimeMillis() - start < timeout)) {
            throw new IOException("Connection lost");
        }
        return Math.max(length, 0);
    }

    public void close() throws IOException {
        UsbDeviceConnection connection = connection();
        mConnection = null;
        connection.releaseInterface(mInterface);
        connection.close();
    }

    private UsbDeviceConnection connection() throws IOException {
        UsbDeviceConnection connection = mConnection;
        if (connection == null) throw new IOException("Port not open");
        return connection;
    }
}
