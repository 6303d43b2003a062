// Stand-in for the usb-serial-for-android library: reads a port until it is stopped or the port fails.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable
{
    public interface Listener {
        void onNewData(byte[] data);
        void onRunError(Exception e);
    }

    private static final int READ_TIMEOUT_MILLIS = 200;

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private volatile boolean mRunning = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            // This loop only reads, unlike the library's, which also sends data queued with
            // writeAsync.
            while (mRunning) {
                int length = mPort.read(buffer, READ_TIMEOUT_MILLIS);
                if (length > 0) mListener.onNewData(Arrays.copyOf(buffer, length));
            }
        } catch (Exception e) {
            if (mRunning) mListener.onRunError(e);
        }
    }
}
