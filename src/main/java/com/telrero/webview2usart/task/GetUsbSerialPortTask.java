/*
 * Finds a USB serial port on a background thread and reports it back on the main thread. `execute`
 * calls `onGetUsbSerialPortStarted` on the caller's thread, then a new thread probes the drivers.
 * The result is posted to the main looper, where `onGetUsbSerialPortFinished` runs unless `cancel`
 * was called first. The result is null when no driver is found.
 */
package com.telrero.webview2usart.task;

import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.List;

public class GetUsbSerialPortTask
{
    public interface GetUsbSerialPortTaskListener {
        void onGetUsbSerialPortStarted();
        void onGetUsbSerialPortFinished(UsbSerialPort port);
    }

    private final UsbManager mUsbManager;
    private final GetUsbSerialPortTaskListener mListener;
    /**
     * Bound to the main looper, so the finished callback always runs on the main thread, whichever
     * thread calls `execute`.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because `cancel` writes it on one thread and the posted callback reads it on the
     * main looper.
     */
    private volatile boolean mCancelled;

    public GetUsbSerialPortTask(UsbManager usbManager, GetUsbSerialPortTaskListener listener) {
        mUsbManager = usbManager;
        mListener = listener;
    }

    // looks for the first port of the first USB serial device off the main thread
    public void execute() {
        mListener.onGetUsbSerialPortStarted();
        new Thread(() -> {
            List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
            // With no driver the listener receives null; otherwise it receives port 0 of driver 0.
            UsbSerialPort port = drivers.isEmpty() ? null : drivers.get(0).getPorts().get(0);
            mMainHandler.post(() -> {
                if (!mCancelled) mListener.onGetUsbSerialPortFinished(port);
            });
        }).start();
    }

    public void cancel() {
        // This only suppresses the callback; a probe that has already started still runs to the
        // end.
        mCancelled = true;
    }
}
