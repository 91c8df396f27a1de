package com.quabevik.libmarsview.callback;

import android.net.Uri;

import com.tencent.smtt.sdk.WebView;

/**
 * An interceptor of the URLs the page opens or passes to the JS bridge. The page asks the app with
 * "mars://&lt;action&gt;?callback=&lt;js function&gt;&amp;...", and the answer is that function called with one value.
 */
public abstract class UrlHandler {
    public static final String SCHEME = "mars";

    /** Returns true when this handler took the URL, so no other handler and no page load sees it. */
    public boolean handle(WebView view, String url) {
        Uri uri = Uri.parse(url);
        return SCHEME.equals(uri.getScheme()) && handle(view, uri.getHost(), uri);
    }

    protected abstract boolean handle(WebView view, String action, Uri uri);

    /** Calls the page's function named by the URL's "callback" parameter with the JSON result (JSON text, JSONObject or JSONArray). */
    protected static void answer(WebView view, Uri uri, Object json) {
        String fn = uri.getQueryParameter("callback");
        if (view == null || fn == null || fn.isEmpty()) {
            return;
        }
        view.evaluateJavascript(fn + "(" + json + ")", null);
    }
}
