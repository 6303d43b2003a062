/*
 * Keeps a Home button floating in the bottom-right corner above other apps, and starts
 * MainActivity in a new task when the button is tapped. onCreate builds the button hidden, adds it
 * to the window manager and registers a receiver; show and hide broadcasts switch the button's
 * visibility. onStartCommand only puts the service in the foreground with a notification.
 * onDestroy unregisters the receiver and removes the view, undoing what onCreate set up.
 */
package com.telrero.webview2usart;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.NotificationCompat;

// The firmware has no back button: a floating button over other apps brings MainActivity back.
public class BackButtonService extends Service
{
    private static final String CHANNEL_ID = "BackButtonServiceChannel";
    private static final String ACTION_SHOW_HOME_BUTTON = "com.telrero.webview2usart.ACTION_SHOW_HOME_BUTTON";
    private static final String ACTION_HIDE_HOME_BUTTON = "com.telrero.webview2usart.ACTION_HIDE_HOME_BUTTON";

    private WindowManager mWindowManager;
    private Button mHomeButton;

    private final BroadcastReceiver mHomeButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter below admits only the show and hide actions, so any action other than
            // show means hide.
            mHomeButton.setVisibility(ACTION_SHOW_HOME_BUTTON.equals(intent.getAction()) ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mHomeButton = new Button(this);
        mHomeButton.setText("Home");
        // The button is hidden from the start, so the overlay shows nothing until a show broadcast
        // arrives.
        mHomeButton.setVisibility(View.GONE);
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        mHomeButton.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        // From Android O, apps must use TYPE_APPLICATION_OVERLAY for windows over other apps.
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Adding this window type needs the draw-over-other-apps permission, so the service should
        // be started only after that permission is granted.
        mWindowManager.addView(mHomeButton, params);

        IntentFilter filter = new IntentFilter(ACTION_SHOW_HOME_BUTTON);
        filter.addAction(ACTION_HIDE_HOME_BUTTON);
        registerReceiver(mHomeButtonReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Home button", NotificationManager.IMPORTANCE_LOW);
            // Creating a channel with an ID that already exists updates that channel rather than
            // adding a second one, so repeated start commands are harmless.
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("WebView2USART")
                .setContentText(intent.getStringExtra("inputExtra"))
                .setSmallIcon(android.R.drawable.ic_menu_revert)
                .build());
        // If the process is killed, the system restarts the service and delivers the last intent
        // again, so the notification gets its text back.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mHomeButtonReceiver);
        mWindowManager.removeView(mHomeButton);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
