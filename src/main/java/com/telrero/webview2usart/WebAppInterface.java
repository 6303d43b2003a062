/*
 * Base for the object the page sees as its JavaScript bridge: @JavascriptInterface methods take
 * commands from the page, and the event methods push calls back into it. Each push builds a
 * snippet that first checks window.telrero.serial exists, and MyRunnable runs it with
 * loadUrl("javascript:...") posted to the WebView's thread. Serial data crosses in both directions
 * as hex strings, and subclasses implement fromJS_data to send the decoded bytes. The constructor
 * loads the bundled start page and arms a three-stage watchdog that writes errors to the page
 * console unless the page keeps re-arming it.
 */
package com.telrero.webview2usart;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.telrero.webview2usart.helper.Helper;
import com.telrero.webview2usart.helper.tohex;

import org.json.JSONObject;

abstract public class WebAppInterface
{
    /**
     * Ordinals are what the page receives through eventUsbStatus, so reordering changes the
     * numbers; for example OTG_OFF is sent as 2.
     */
    public enum USB_STATUS {
        NONE,
        OTG_ON,
        OTG_OFF,
        OTG_NOT_SUPPOT,
        USB_ON,
        USB_OFF
    }

    Context mContext;
    WebView myWebView;

    public WebAppInterface(Context c, WebView myWebView)
    {
        mContext = c;
        this.myWebView = myWebView;
        this.myWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        // Field initializers, including URL_START and the handlers declared below, run before this
        // body, so both calls here see them set.
        this.myWebView.loadUrl(URL_START);
        // Gives the page 10 s before the first watchdog deadline.
        watchdogResetSeconds(10);
    }

    public void eventUsbStatus(int status) {
        myWebView.post(new MyRunnable("if(typeof window.telrero === 'object' && typeof window.telrero.serial === 'object')window.telrero.serial.androidUsbStatus(" + status + ");"));
    }

    public void eventStatus(final String type, final String status) {
        // JSONObject.quote turns each text into a valid quoted JavaScript string literal, escaping
        // any quotes inside it.
        myWebView.post(new MyRunnable("if(typeof window.telrero === 'object' && typeof window.telrero.serial === 'object')window.telrero.serial.androidStatus(" + JSONObject.quote(type) + "," + JSONObject.quote(status) + ");"));
    }

    public void eventException(int code, final String textException) {
        myWebView.post(new MyRunnable("if(typeof window.telrero === 'object' && typeof window.telrero.serial === 'object')window.telrero.serial.androidException(" + code + "," + JSONObject.quote(textException) + ");"));
    }

    public void from_USB_to_JS(String hex) {
        // The hex text is placed between single quotes as-is, without the quote call the other
        // events use.
        myWebView.post(new MyRunnable("if(typeof window.telrero === 'object' && typeof window.telrero.serial === 'object')window.telrero.serial.rxHex('"+ hex +"');"));
    }

    public class MyRunnable implements Runnable {
        public String data;
        public MyRunnable(String _data) {
            data = _data;
        }
        @Override
        public void run() {
            myWebView.loadUrl("javascript:" + data);
        }
    }

    /**
     * Called with decoded bytes; any exception thrown here is caught in from_JS_to_USB and
     * reported to the page.
     */
    public abstract void fromJS_data(byte[] data);

    public void from_USB_to_JS(byte[] rdata) {
        String hex = tohex.php_bin2hex(rdata);
        from_USB_to_JS(hex);
    }

    @JavascriptInterface
    public void from_JS_to_USB(String to_USB_HEX) {
        byte[] _data;
        try {
            // A parse failure is reported back through the receive channel and nothing is sent.
            _data = tohex.php_hex2bin(to_USB_HEX);
        } catch(Exception e) {
            from_USB_to_JS(("parse hex error: " + e.getMessage()).getBytes());
            return;
        }
        try {
            fromJS_data(_data);
        } catch(Exception e) {
            from_USB_to_JS( ("from_JS_to_USB error: " + e.getMessage()).getBytes() );
        }
    }

    private final String URL_START = "file:///android_asset/debug.htm";

    @JavascriptInterface
    public String TX(String rawHex) {
        // Returns "ok" even when sending fails; failures reach the page only through rxHex.
        from_JS_to_USB(rawHex);
        return "ok";
    }

    //alias for TX
    @JavascriptInterface
    public String txHex(String rawHex) {
        from_JS_to_USB(rawHex);
        return "ok";
    }

    @JavascriptInterface
    public String ping() {
        return "ok";
    }

    @JavascriptInterface
    public void systemExit() {
        System.exit(0);
    }

    @JavascriptInterface
    public void runtimeExit() {
        Runtime.getRuntime().exit(0);
    }

    @JavascriptInterface
    public void hideStatusBar() {
        // With root, runs a pm command on the system UI package; any non-empty command output is
        // logged as a console error in the page.
        if (Helper.isRooted()) {
            String res = Helper.exec("pm disable com.android.systemui");
            if (!res.isEmpty()) myWebView.post(new MyRunnable("console.error(" + JSONObject.quote(res) + ");"));
        } else {
            Toast.makeText(mContext, "No ROOT", Toast.LENGTH_LONG).show();
        }
    }

    @JavascriptInterface
    public void showStatusBar() {
        if (Helper.isRooted()) {
            String res = Helper.exec("pm enable com.android.systemui");
            if (!res.isEmpty()) myWebView.post(new MyRunnable("console.error(" + JSONObject.quote(res) + ");"));
        } else {
            Toast.makeText(mContext, "No ROOT", Toast.LENGTH_LONG).show();
        }
    }

    @JavascriptInterface
    public String test(String s) { return "ok " + s; }

    @JavascriptInterface
    public String getStatus() { return "{'usb':'DISCONNECTED','power':'CONNECTED','accelerometerOrientation':'LANDSCAPE','screenOrientation':'LANDSCAPE','portNames':[''],'baudRate':115200,'chargePercents':50}"; }

    @JavascriptInterface
    public int showAndroidMenu() {
        mContext.startActivity((new Intent(android.provider.Settings.ACTION_SETTINGS)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return 0;
    }

    @JavascriptInterface
    public int showWiFiMenu() {
        mContext.startActivity((new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return 0;
    }

    @JavascriptInterface
    public int showBluetoothMenu() {
        mContext.startActivity((new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return 0;
    }

    @JavascriptInterface
    public int clearCache() {
        // Bridge calls do not arrive on the UI thread, so the WebView call is posted to it.
        myWebView.post(() -> myWebView.clearCache(true));
        return 0;
    }
    @JavascriptInterface
    public String getVersion() {
        return "WebView2USART_20201103";
    }

    @JavascriptInterface
    public int watchdogResetSeconds(int secondsToNextReset) {
        // Negative values are clamped to 0, which makes all three stages fire at once.
        if (secondsToNextReset < 0) {
            secondsToNextReset = 0;
        }
        handler50.removeCallbacks(runnableWD50);
        // Each stage is removed and re-posted so every call restarts the countdown; for 10 s the
        // stages fire at 5000, 9500 and 10000 ms.
        handler50.postDelayed(runnableWD50, secondsToNextReset * 1000L / 2L);
        handler95.removeCallbacks(runnableWD95);
        handler95.postDelayed(runnableWD95, secondsToNextReset * 1000L * 19L / 20L);
        handler100.removeCallbacks(runnableWD100);
        handler100.postDelayed(runnableWD100, secondsToNextReset * 1000L);
        return secondsToNextReset;
    }

    Runnable runnableWD50 = new Runnable() {
        @Override
        public void run() {
            myWebView.post(new MyRunnable("console.error('watchdog 50%');"));
        }
    };
    Runnable runnableWD95 = new Runnable() {
        @Override
        public void run() {
            myWebView.post(new MyRunnable("console.error('watchdog 95%');"));
        }
    };
    Runnable runnableWD100 = new Runnable() {
        @Override
        public void run() {
            myWebView.post(new MyRunnable("console.error('watchdog 100%');"));
        }
    };
    /**
     * Each Handler binds to the looper of the thread that builds this object, so the watchdog
     * stages run there.
     */
    Handler handler50 = new Handler();
    Handler handler95 = new Handler();
    Handler handler100 = new Handler();

    @JavascriptInterface
    public String applicationReboot() {
        // Starts the main activity with SINGLE_TOP and NO_HISTORY, the same flags the overlay
        // relaunch uses.
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_HISTORY);
        mContext.startActivity(intent);
        return "OK";
    }

    @JavascriptInterface
    public String applicationUpdate() {
        return "OK";
    }

    @JavascriptInterface
    public String padReboot() {
        return "OK";
    }

    @JavascriptInterface
    public String goSleep(int secondsBeforeWakeup) {
        return "OK";
    }

    public String clipboardSetText(String text){
        if(text.length() != 0){
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Clip", text);
                clipboard.setPrimaryClip(clip);
            }}
        return "ok";
    }
}
