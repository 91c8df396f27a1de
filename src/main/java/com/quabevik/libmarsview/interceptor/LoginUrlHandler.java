/*
 * Answers a page's login request with the user fields currently held in MarsConfig; it reads them
 * on each call and changes nothing.
 */
package com.quabevik.libmarsview.interceptor;

import android.net.Uri;

import com.quabevik.libmarsview.MarsConfig;
import com.quabevik.libmarsview.callback.UrlHandler;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** "mars://login": answers the page with the host's user (userId, token, deviceId, serverUrl). */
public class LoginUrlHandler extends UrlHandler {
    @Override
    protected boolean handle(WebView view, String action, Uri uri) {
        // Any other action returns false so the next interceptor in the view's list can take the
        // URL.
        if (!"login".equals(action)) {
            return false;
        }
        MarsConfig config = MarsConfig.getInstance();
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", config.getUserId());
        user.put("token", config.getToken());
        user.put("deviceId", config.getDeviceId());
        user.put("serverUrl", config.getServerUrl());
        answer(view, uri, new JSONObject(user));
        return true;
    }
}
