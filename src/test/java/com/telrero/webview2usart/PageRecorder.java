package com.telrero.webview2usart;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Keeps every URL that the app loads into the WebView: the page, then each javascript: line sent to it.
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView
{
    private final List<String> urls = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        super.loadUrl(url);
    }

    static List<String> urls(WebView webView) {
        return ((PageRecorder) Shadow.extract(webView)).urls;
    }
}
