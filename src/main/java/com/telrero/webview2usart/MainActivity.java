/*
 * Hosts a full-screen WebView page and links it to a USB serial port, relaying OTG, USB, power,
 * Wi-Fi and screen events into the page as JavaScript calls. onCreate builds the WebView and its
 * bridge. onResume needs overlay permission and default-launcher status; only when both hold does
 * it start the foreground service, register the receivers and begin the port search. A found port
 * is opened at 115200 8N1, and a SerialInputOutputManager on the single-thread executor pushes
 * incoming bytes to the page, while page writes go through the static sPort. onPause undoes all of
 * this, so each resume starts with no open port.
 */
package com.telrero.webview2usart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.telrero.webview2usart.helper.Helper;
import com.telrero.webview2usart.task.GetUsbSerialPortTask;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity
{
    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * Broadcast action strings are spelled out literally; the receivers below compare intent
     * actions against these constants.
     */
    private static final String ACTION_OTG_ATTACHED = "com.telrero.webview2usart.ACTION_OTG_ATTACHED";
    private static final String ACTION_OTG_DETACHED = "com.telrero.webview2usart.ACTION_OTG_DETACHED";
    private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    private static final String ACTION_POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";
    private static final String ACTION_POWER_DISCONNECTED = "android.intent.action.ACTION_POWER_DISCONNECTED";
    private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
    private static final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";

    /**
     * Current port search; startGettingUsbPortTask cancels the old one before storing a new one,
     * so at most one is held here.
     */
    private GetUsbSerialPortTask mGettingUsbSerialPortTask;
    /**
     * Read loop over sPort; non-null only between startIoManager and stopIoManager.
     */
    private SerialInputOutputManager mSerialIoManager;
    private UsbManager mUsbManager;

    private WebView mWebView;
    private View mProgressView;

    /**
     * One worker thread runs the read loop; stopIoManager is always called before a new submit, so
     * the previous loop is told to stop before the next is queued.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Static so the static nested UsartWebAppInterface can reach it when the page writes; the
     * reader, the writer and the lifecycle methods all share it.
     */
    private static UsbSerialPort sPort = null;

    public UsartWebAppInterface tbrBrowser;

    /**
     * Delays the relaunch after the overlay settings screen; onResume clears anything still
     * pending.
     */
    private Handler mRestartActivityHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);

        mWebView = findViewById(R.id.webview);
        // JavaScript, DOM storage and database are enabled so the bundled page can run its script
        // and keep local storage.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only bundled asset URLs stay in the WebView; any other URL goes to an
                // ACTION_VIEW intent and returning true stops the WebView loading it here.
                if (!request.getUrl().toString().startsWith("file:///android_asset/")) {
                    // pages from elsewhere open outside the app, away from the bridge
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    return true;
                }
                view.loadUrl(request.getUrl().toString());
                return false;
            }
        });
        mProgressView = findViewById(R.id.progress);
        // The bridge constructor loads the start page and arms the watchdog; the page reaches this
        // object under the name registered on the next line.
        tbrBrowser = new UsartWebAppInterface(this, mWebView);
        mWebView.addJavascriptInterface(tbrBrowser, "telemokJavascriptInterfaceToUsartV1");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 123 matches the request code passed to startActivityForResult in onResume.
        if (requestCode == 123) {
            // Checked again because the user may have left the settings screen without granting.
            if (Settings.canDrawOverlays(this)) {
                // permission granted
                Intent serviceIntent = new Intent(MainActivity.this, BackButtonService.class);
                serviceIntent.putExtra("inputExtra", "Foreground Service Example in Android");
                ContextCompat.startForegroundService(MainActivity.this, serviceIntent);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Cancels a pending relaunch, so coming back before the 11 s delay does not start the
        // activity a second time.
        mRestartActivityHandler.removeCallbacksAndMessages(null);
        // Sent on every resume; onPause sends the matching SHOW action.
        sendBroadcast(new Intent().setAction("com.telrero.webview2usart.ACTION_HIDE_HOME_BUTTON"));
        // Three-way gate: overlay permission first, then default launcher, and only then the
        // service, receivers and port search.
        if (!Settings.canDrawOverlays(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Запрос доступа")
                    .setMessage("При подтверждении откроется меню настроек Android.\nТак как в прошивке нет кнопки назад, возврат в приложение произойдет через 10с.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // bring the activity back after the overlay settings screen
                            mRestartActivityHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    startActivity(intent);
                                }
                            }, 11000);

                            // Opens the overlay permission screen for this package; the answer
                            // comes back in onActivityResult with code 123.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 123);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else if (!Helper.isMyAppLauncherDefault(this)) {
            Helper.resetPreferredLauncherAndOpenChooser(this);
        } else {
            Intent serviceIntent = new Intent(MainActivity.this, BackButtonService.class);
            serviceIntent.putExtra("inputExtra", "Foreground Service Example in Android");
            ContextCompat.startForegroundService(MainActivity.this, serviceIntent);

            // Only the detach action is added to this filter.
            IntentFilter intentFilterOTG = new IntentFilter();
            intentFilterOTG.addAction(ACTION_OTG_DETACHED);
            registerReceiver(mOtgReceiver, intentFilterOTG);

            IntentFilter intentFilterHelp = new IntentFilter();
            intentFilterHelp.addAction(ACTION_USB_STATE);
            intentFilterHelp.addAction(ACTION_POWER_CONNECTED);
            intentFilterHelp.addAction(ACTION_POWER_DISCONNECTED);
            intentFilterHelp.addAction(ACTION_CONNECTIVITY_CHANGE);
            intentFilterHelp.addAction(ACTION_SCREEN_ON);
            intentFilterHelp.addAction(ACTION_SCREEN_OFF);
            registerReceiver(mHelpReceiver, intentFilterHelp);

            // Runs last, once the receivers are registered.
            startGettingUsbPortTask();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The read loop is stopped before the port is closed so it is not left reading from a
        // closed port.
        stopIoManager();
        if (sPort != null) {
            try {
                sPort.close();
            } catch (IOException e) {
                // Ignore.
            }
            // Cleared so a later page write gets the "no port" error instead of using the closed
            // port.
            sPort = null;
        }

        // Drops any search still running so a new one starts on the next resume.
        cancelGettingUsbPortTask();

        sendBroadcast(new Intent().setAction("com.telrero.webview2usart.ACTION_SHOW_HOME_BUTTON"));

        // Throws IllegalArgumentException when onResume took a branch that did not register this
        // receiver.
        try {
            unregisterReceiver(mOtgReceiver);
        } catch (IllegalArgumentException e) {
            // the Intent was not registered.
        }

        try {
            unregisterReceiver(mHelpReceiver);
        } catch (IllegalArgumentException e) {
            // the Intent was not registered.
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the executor taking new work; the read loop itself was stopped in onPause.
        mExecutor.shutdown();
    }

    private void cancelGettingUsbPortTask() {
        if (mGettingUsbSerialPortTask != null) {
            mGettingUsbSerialPortTask.cancel();
            mGettingUsbSerialPortTask = null;
        }
    }

    private void startGettingUsbPortTask() {
        cancelGettingUsbPortTask();
        mGettingUsbSerialPortTask = new GetUsbSerialPortTask(mUsbManager, mGetUsbPortListener);
        mGettingUsbSerialPortTask.execute();
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private void startIoManager() {
        // If sPort is null, for example after a failed open, nothing is started and
        // mSerialIoManager stays null.
        stopIoManager();

        if (sPort != null) {
            Log.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    private final BroadcastReceiver mOtgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ACTION_OTG_ATTACHED)) {
                startGettingUsbPortTask();
            } else if (action.equalsIgnoreCase(ACTION_OTG_DETACHED)) {
                // The page gets both a string status and the numeric OTG_OFF value, then the
                // reader and port are torn down just as in onPause.
                MainActivity.this.runOnUiThread(() -> tbrBrowser.eventStatus("OTG", "DISCONNECT"));
                Toast.makeText(MainActivity.this, "OTG device detached", Toast.LENGTH_SHORT).show();
                tbrBrowser.eventUsbStatus(WebAppInterface.USB_STATUS.OTG_OFF.ordinal());

                stopIoManager();

                if (sPort != null) {
                    try {
                        sPort.close();
                    } catch (IOException e) {
                        // Ignore.
                    }
                    sPort = null;
                }
            }
        }
    };

    private final BroadcastReceiver mHelpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // USB_STATE carries a boolean "connected" extra, which selects CONNECT or DISCONNECT.
            if (action.equalsIgnoreCase(ACTION_USB_STATE)) {
                Bundle ex = intent.getExtras();
                boolean connected = ex.getBoolean("connected");
                if (connected) {
                    MainActivity.this.runOnUiThread(() -> tbrBrowser.eventStatus("USB", "CONNECT"));
                } else {
                    MainActivity.this.runOnUiThread(() -> tbrBrowser.eventStatus("USB", "DISCONNECT"));
                }
            } else if (action.equalsIgnoreCase(ACTION_POWER_CONNECTED)) {
                MainActivity.this.runOnUiThread(() -> tbrBrowser.eventStatus("POWER", "CONNECT"));
            } else if (action.equalsIgnoreCase(ACTION_POWER_DISCONNECTED)) {
                MainActivity.this.runOnUiThread(() -> tbrBrowser.eventStatus("POWER", "DISCONNECT"));
            } else if (action.equals(ACTION_CONNECTIVITY_CHANGE)) {
                ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Reports the first Wi-Fi network found and stops; if no network is Wi-Fi, the
                // page gets no Wi-Fi event.
                for (Network network : connMgr.getAllNetworks()) {
                    NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        MainActivity.this.runOnUiThread(() -> tbrBrowser.eventStatus("WIFI", networkInfo.isConnected() ? "CONNECT":"DISCONNECT"));
                        break;
                    }
                }
            } else if (action.equalsIgnoreCase(ACTION_SCREEN_ON)) {
                MainActivity.this.runOnUiThread(() -> tbrBrowser.eventStatus("SCREEN", "ON"));
            } else if (action.equalsIgnoreCase(ACTION_SCREEN_OFF)) {
                MainActivity.this.runOnUiThread(() -> tbrBrowser.eventStatus("SCREEN", "OFF"));
            }
        }
    };

    private final GetUsbSerialPortTask.GetUsbSerialPortTaskListener mGetUsbPortListener =
            new GetUsbSerialPortTask.GetUsbSerialPortTaskListener() {
                @Override
                public void onGetUsbSerialPortStarted() {
                    // The task may call back from a worker thread, so view changes are posted to
                    // the UI thread.
                    runOnUiThread(() -> mProgressView.setVisibility(View.VISIBLE));
                }

                @Override
                public void onGetUsbSerialPortFinished(UsbSerialPort port) {
                    runOnUiThread(() -> mProgressView.setVisibility(View.GONE));

                    if (port != null) {
                        sPort = port;
                        // openDevice gives null when the device cannot be opened, for example
                        // without USB permission.
                        UsbDeviceConnection connection = mUsbManager.openDevice(sPort.getDriver().getDevice());
                        if (connection == null) {
                            // Returns before startIoManager, so no reader runs; the page gets
                            // OTG_ON, ordinal 1.
                            tbrBrowser.eventUsbStatus(WebAppInterface.USB_STATUS.OTG_ON.ordinal());
                            Toast.makeText(MainActivity.this, "Opening device failed " + sPort.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            sPort.open(connection);
                            // 115200 baud, 8 data bits, 1 stop bit, no parity.
                            sPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1,
                                    UsbSerialPort.PARITY_NONE);
                        } catch (IOException e) {
                            Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                            Toast.makeText(MainActivity.this, "Opening device failed " + e.getMessage() + " port: " + sPort.toString(), Toast.LENGTH_LONG).show();
                            try {
                                sPort.close();
                            } catch (IOException e2) {
                                // Ignore.
                            }
                            // Cleared after the close so writes from the page fail with "no port",
                            // and the return skips startIoManager.
                            sPort = null;
                            return;
                        }

                        Toast.makeText(MainActivity.this, "OTG device attached", Toast.LENGTH_SHORT).show();
                        MainActivity.this.runOnUiThread(() -> tbrBrowser.eventStatus("OTG", "CONNECT"));
                    } else {
                        // A null port reports OTG_NOT_SUPPOT, ordinal 3, then still falls through
                        // to startIoManager, which does nothing unless sPort is set.
                        tbrBrowser.eventUsbStatus(WebAppInterface.USB_STATUS.OTG_NOT_SUPPOT.ordinal());
                    }

                    startIoManager();
                }
            };


    private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {
        @Override
        public void onRunError(Exception e) {
            Log.d(TAG, "Runner stopped.");
            // Read-loop failures reach the page as exception code 0 with the message text.
            tbrBrowser.eventException(0, "Runner stopped: " + e.getMessage());
        }

        @Override
        public void onNewData(final byte[] data) {
            // Incoming bytes are handed to the bridge on the UI thread, where they are sent to the
            // page as hex.
            MainActivity.this.runOnUiThread(() -> tbrBrowser.from_USB_to_JS(data));
        }
    };

    /**
     * Static, so it holds no activity reference; writes go through the shared static sPort.
     */
    public static class UsartWebAppInterface extends WebAppInterface {
        public UsartWebAppInterface(Context c, WebView myWebView) {
            super(c, myWebView);
        }

        @Override
        public void fromJS_data(byte[] data) {
            try {
                // A missing port is turned into an IOException so it takes the same error path as
                // a failed write.
                if (sPort == null) {
                    throw new IOException("USART SEND no port");
                }
                sPort.write(data, 0);
            } catch (IOException e) {
                // The error text is sent back through the receive channel, as hex of its bytes,
                // not as an exception event.
                from_USB_to_JS(("fromJS_data exception " + e.getLocalizedMessage()).getBytes());
            }
        }
    };
}
