package com.telrero.webview2usart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Rebroadcasts every action except USB device-attached as the app's private OTG-detached action.
 * MainActivity's mOtgReceiver then treats it as a disconnect: it stops the read loop, closes the
 * port and notifies the page.
 */
public class OTGReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equalsIgnoreCase(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            Intent intentToSend = new Intent("com.telrero.webview2usart.ACTION_OTG_DETACHED");
            context.sendBroadcast(intentToSend);
        }
    }
}
