package com.telrero.webview2usart;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

// The app's start (README: mvn -q test -Dtest=Start): MainActivity started by its host, Robolectric, as
// Android starts it on a set-up tablet (overlay permission granted, this app the home app), with the
// stand-in serial device attached; the main looper runs for three seconds, then what the app showed is printed.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SerialDevice.ShadowConnection.class, PageRecorder.class})
public class Start
{
    @Test
    public void start() throws InterruptedException {
        ShadowSettings.setCanDrawOverlays(true);
        SerialDevice.attach(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (String url : PageRecorder.urls(activity.findViewById(R.id.webview))) {
            System.out.println("page: " + url);
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
    }
}
