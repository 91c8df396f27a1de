package com.quabevik.libmarsview.callback;

import com.tencent.smtt.sdk.WebView;

/** Page load events of a MarsWebView. */
public interface UrlCallback {
    void onPageFinished(WebView webView);

    void onPageProgress(WebView webView, int newProgress);

    void onPageTitle(String webViewTitle);
}
