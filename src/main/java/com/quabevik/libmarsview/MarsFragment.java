/*
 * Default BaseWebViewFragment that loads the URL unchanged, adds no interceptors and leaves every
 * page hook empty.
 */
package com.quabevik.libmarsview;

import com.quabevik.libmarsview.base.BaseWebViewFragment;
import com.quabevik.libmarsview.callback.UrlHandler;
import com.tencent.smtt.sdk.WebView;

import java.util.List;

public class MarsFragment extends BaseWebViewFragment {

    @Override
    public String buildUrl(String url, String userId, String token, String deviceId, String serverUrl) {
        // User id, token, device id and server URL are ignored.
        return url;
    }

    @Override
    public List<UrlHandler> createInterceptors() {
        return null;
    }

    @Override
    public void onWebViewReady(WebView webView) {

    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {

    }

    @Override
    public void onUrlChanged(String url) {

    }
}
