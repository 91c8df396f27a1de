/*
 * Ready-made activity that loads the "url" extra unchanged, adds no handlers beyond the built-ins,
 * and ignores every page event.
 */
package com.quabevik.libmarsview;

import android.content.Context;
import android.os.Bundle;

import com.quabevik.libmarsview.callback.UrlHandler;
import com.tencent.smtt.sdk.WebView;

import java.util.List;

public class MarsActivity extends BaseMarsActivity {

    /**
     * path is passed on as the "url" extra.
     */
    public static void start(Context context, String path) {
        start(context, path, MarsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public String buildUrl(String url, String userId, String token, String deviceId, String serverUrl) {
        // User id, token, device id and server URL are ignored.
        return url;
    }

    @Override
    public List<UrlHandler> getModules() {
        // BaseMarsActivity checks for null, so only the built-in handlers are registered.
        return null;
    }

    @Override
    public void onPageFinished(WebView view) {

    }

    @Override
    public void onPageProgress(WebView view, int newProgress) {

    }

    @Override
    public void onPageTitle(String webTitle) {

    }
}
