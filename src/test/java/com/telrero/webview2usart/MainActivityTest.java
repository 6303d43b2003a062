/*
 * Robolectric tests that start `MainActivity` and check what reaches its `WebView`: the URLs
 * recorded by `PageRecorder`, the `javascript:` calls to the page, and the bridge object
 * `tbrBrowser`. A fake serial device (`SerialDevice`) is attached for the port tests; its `toHost`
 * queue feeds bytes in, `fromHost` collects bytes written, and `lineCoding` holds the line
 * settings. Port searches and reads finish on other threads, so most assertions poll the page with
 * `idleUntil` and do not check right away. Other tests cover the overlay-permission dialog, the
 * home-button service, system broadcasts, the watchdog and the small bridge calls.
 */
package com.telrero.webview2usart;

import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telrero.webview2usart.helper.tohex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SerialDevice.ShadowConnection.class, PageRecorder.class})
public class MainActivityTest
{
    // Every serial call to the page has this guard as its prefix, so it does nothing unless
    // `window.telrero.serial` exists; expected URLs are built as `SERIAL` + call.
    private static final String SERIAL = "javascript:if(typeof window.telrero === 'object' && typeof window.telrero.serial === 'object')window.telrero.serial.";

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Granting overlay permission by default keeps `start` from opening the permission dialog;
        // only the permission test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // `controller` stays null in tests that never start the activity, such as the service
        // test.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void startConnected() {
        // The device must be attached before `start`, so the port search run at startup finds it.
        SerialDevice.attach(context);
        start();
        assertPageGets("androidStatus(\"OTG\",\"CONNECT\");");
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    private List<String> page() {
        return PageRecorder.urls(webView());
    }

    private void idleUntil(BooleanSupplier done) {
        // Up to 300 rounds, each advancing the main looper by 10 ms of fake time and sleeping 10
        // ms of real time. Background threads need real time, and their posted results need the
        // looper. The worst case is about 3 s before the assertion fails, and the failure message
        // lists every recorded URL.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(10_000_000);
        }
        assertTrue(String.join("\n", page()), done.getAsBoolean());
    }

    private void assertPageGets(String call) {
        idleUntil(() -> page().contains(SERIAL + call));
    }

    private void assertPageGetsText(String text) {
        // Matches by prefix on the hex of the text, for example "ab" gives "rxHex('6162"; later
        // characters in the call are ignored.
        idleUntil(() -> page().stream().anyMatch(line -> line.startsWith(SERIAL + "rxHex('" + tohex.php_bin2hex(text.getBytes()))));
    }

    private String nextStartedActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Explicit intents are identified by their target class, implicit ones by their action.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    private boolean console(String text) {
        return page().contains("javascript:console.error('" + text + "');");
    }

    @Test
    public void startShowsThePageWithTheBridge() {
        start();
        assertEquals("file:///android_asset/debug.htm", page().get(0));
        assertTrue(webView().getSettings().getJavaScriptEnabled() && webView().getSettings().getDomStorageEnabled());
        // The bridge must be the same object as `activity.tbrBrowser`, registered under exactly
        // this name.
        assertSame(activity.tbrBrowser, shadowOf(webView()).getJavascriptInterface("telemokJavascriptInterfaceToUsartV1"));
        assertNotNull(activity.findViewById(R.id.progress));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The test expects the default watchdog to reach 100% within ten seconds of fake time with
        // no reset.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(console("watchdog 100%"));

        // Every method of this proxy returns the Uri, so `getUrl` yields the external link.
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://example.com/"));
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), link);
        // External links must not load in the `WebView`; they go out as an `ACTION_VIEW` intent
        // instead.
        assertFalse(page().contains("https://example.com/"));
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity());
    }

    @Test
    public void withoutOverlayPermissionTheAppAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Запрос доступа", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button opens the overlay settings for a result, with this app's package as
        // the data URI.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.telrero.webview2usart", settings.getDataString());
        // Eleven fake seconds after the settings screen opens, `MainActivity` is expected to be
        // started again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(MainActivity.class.getName(), nextStartedActivity());

        // Permission is still off, so resuming shows the dialog again; the negative button only
        // dismisses it.
        controller.pause().resume();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        ShadowSettings.setCanDrawOverlays(true);
        // Once permission is granted, the result from the settings screen must start
        // `BackButtonService`.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(BackButtonService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notTheDefaultHomeAppOpensTheHomeChooser() {
        ResolveInfo otherHome = new ResolveInfo();
        otherHome.activityInfo = new ActivityInfo();
        otherHome.activityInfo.packageName = "com.other.launcher";
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Another package answers the HOME intent, so the app is not the default launcher.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(home, otherHome);
        start();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // `filterEquals` compares action, data, type, class and categories, so the chooser must be
        // the HOME intent itself, with no service started.
        assertTrue(chooser.filterEquals(home));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void homeButtonServiceShowsAndHidesItsButton() {
        Intent intent = new Intent(context, BackButtonService.class).putExtra("inputExtra", "home button");
        // Started twice with start ids 1 and 2; the single view checked below shows that the
        // second start adds no second button.
        ServiceController<BackButtonService> service = Robolectric.buildService(BackButtonService.class, intent).create().startCommand(0, 1);
        service.startCommand(0, 2);
        assertEquals("home button", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(1, views.size());
        View button = views.get(0);
        // The show and hide broadcasts take effect only after the main looper runs the receivers.
        context.sendBroadcast(new Intent("com.telrero.webview2usart.ACTION_SHOW_HOME_BUTTON"));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        context.sendBroadcast(new Intent("com.telrero.webview2usart.ACTION_HIDE_HOME_BUTTON"));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void serialPortIsFoundAndOpened() {
        startConnected();
        // In `lineCoding`, the first four bytes, read little-endian, give 0x0001C200 = 115200.
        assertEquals("OTG device attached", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // 115200 baud, 1 stop bit, no parity, 8 data bits
        assertArrayEquals(new byte[]{0x00, (byte) 0xc2, 0x01, 0x00, 0, 0, 8}, SerialDevice.lineCoding);
    }

    @Test
    public void withoutDeviceThePageHearsWhy() {
        start();
        // With no device the page gets status 3, and a send error comes back as hex-encoded text
        // through `rxHex`.
        assertPageGets("androidUsbStatus(3);");
        activity.tbrBrowser.TX("01");
        assertPageGetsText("fromJS_data exception USART SEND no port");
    }

    @Test
    public void deviceBytesReachThePage() {
        startConnected();
        // Bytes queued on the device must reach the page as lowercase hex: 0x01, 0xab, 0x7f
        // becomes "01ab7f".
        SerialDevice.toHost.add(new byte[]{0x01, (byte) 0xab, 0x7f});
        assertPageGets("rxHex('01ab7f');");
    }

    @Test
    public void pageHexReachesTheDevice() {
        startConnected();
        // Hex is accepted in either case: "01aB" writes 0x01 0xab, then "FF" writes 0xff, then
        // "00" writes 0x00.
        assertEquals("ok", activity.tbrBrowser.TX("01aB"));
        assertEquals("ok", activity.tbrBrowser.txHex("FF"));
        activity.tbrBrowser.from_JS_to_USB("00");
        // The odd-length "123" and the non-hex "0g" write nothing; each produces one "parse hex
        // error: " report, which is why the count below must be exactly 2.
        activity.tbrBrowser.TX("123");
        activity.tbrBrowser.TX("0g");
        assertArrayEquals(new byte[]{0x01, (byte) 0xab, (byte) 0xff, 0x00}, SerialDevice.fromHost.toByteArray());
        idleUntil(() -> page().stream().filter(line -> line.contains(tohex.php_bin2hex("parse hex error: ".getBytes()))).count() == 2);
    }

    @Test
    public void unpluggedDeviceIsClosedAndOpenedAgainWhenPluggedIn() {
        startConnected();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The device is removed from the `UsbManager` before the broadcast, so a later search does
        // not find it again.
        shadowOf(usbManager).removeUsbDevice(usbManager.getDeviceList().values().iterator().next());
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertPageGets("androidStatus(\"OTG\",\"DISCONNECT\");");
        assertPageGets("androidUsbStatus(2);");
        assertEquals("OTG device detached", ShadowToast.getTextOfLatestToast());
        activity.tbrBrowser.TX("01");
        assertPageGetsText("fromJS_data exception USART SEND no port");

        // Clearing the record makes the next `CONNECT` prove a new search, started by the pause
        // and resume.
        page().clear();
        SerialDevice.attach(context);
        controller.pause().resume();
        assertPageGets("androidStatus(\"OTG\",\"CONNECT\");");
    }

    @Test
    public void systemEventsReachThePage() {
        start();
        // A bare connectivity broadcast is expected to report `WIFI` as disconnected; the order of
        // the reports is not checked.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_STATE).putExtra("connected", true));
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertPageGets("androidStatus(\"USB\",\"CONNECT\");");
        assertPageGets("androidStatus(\"POWER\",\"DISCONNECT\");");
        assertPageGets("androidStatus(\"WIFI\",\"DISCONNECT\");");
        assertPageGets("androidStatus(\"SCREEN\",\"OFF\");");
    }

    @Test
    public void usbStatusAndExceptionsReachThePage() {
        start();
        activity.tbrBrowser.eventUsbStatus(WebAppInterface.USB_STATUS.USB_ON.ordinal());
        // Double quotes in the message must reach the page escaped as \", while the single quote
        // is kept as it is.
        activity.tbrBrowser.eventException(7, "it's \"bad\"");
        assertPageGets("androidUsbStatus(4);");
        assertPageGets("androidException(7,\"it's \\\"bad\\\"\");");
    }

    @Test
    public void watchdogWarnsAtItsPartsAndIsReArmed() {
        start();
        // A negative timeout is expected to return 0.
        assertEquals(0, activity.tbrBrowser.watchdogResetSeconds(-5));
        activity.tbrBrowser.watchdogResetSeconds(20);
        // With 20 s armed, the 50% warning comes at 10 s and the 95% warning at 19 s, both within
        // 19 fake seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(console("watchdog 50%") && console("watchdog 95%"));
        page().clear();
        // Re-arming restarts the count, so 19 more seconds do not reach 100%; the twentieth second
        // does.
        activity.tbrBrowser.watchdogResetSeconds(20);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(console("watchdog 100%"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(console("watchdog 100%"));
    }

    @Test
    public void menusOpenTheirSettingsScreens() {
        start();
        activity.tbrBrowser.showAndroidMenu();
        assertEquals(Settings.ACTION_SETTINGS, nextStartedActivity());
        activity.tbrBrowser.showWiFiMenu();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStartedActivity());
        activity.tbrBrowser.showBluetoothMenu();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStartedActivity());
    }

    @Test
    public void statusBarNeedsRoot() {
        start();
        // Hiding the status bar needs root; without it the app only shows a toast.
        activity.tbrBrowser.hideStatusBar();
        assertEquals("No ROOT", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smallBridgeCalls() {
        start();
        // `test` echoes its argument after "ok "; `applicationReboot` returns "OK" and starts
        // `MainActivity` again.
        assertEquals("ok x", activity.tbrBrowser.test("x"));
        assertEquals("OK", activity.tbrBrowser.applicationReboot());
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        activity.tbrBrowser.clipboardSetText("copied");
        // Setting empty text must leave the earlier clip "copied" in place.
        activity.tbrBrowser.clipboardSetText("");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
