package com.quabevik.libmarsview.interceptor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.quabevik.libmarsview.callback.UrlHandler;
import com.tencent.smtt.sdk.WebView;

/**
 * The Alipay page's "alipays://" / "alipay://" links open the Alipay app; without it the link is
 * dropped and the page stays (its web pay goes on).
 */
public class AlipayInterceptor extends UrlHandler {
    @Override
    public boolean handle(WebView view, String url) {
        if (!url.startsWith("alipays:") && !url.startsWith("alipay:")) {
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected boolean handle(WebView view, String action, Uri uri) {
        return false;
    }
}
