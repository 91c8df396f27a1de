package com.quabevik.libmarsview.callback;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.quabevik.libmarsview.webview.MarsWebView;

/**
 * The JS bridge object, registered under MarsConfig.getViewName(): the page calls
 * mars_view.invoke("mars://action?...") and the URL goes through the same interceptors on the UI thread.
 */
public class JsInterceptor {
    private final MarsWebView webView;

    public JsInterceptor(MarsWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void invoke(final String url) {
        new Handler(Looper.getMainLooper()).post(() -> webView.dispatch(url));
    }
}
