/*
 * Handles page navigation and result URLs with no single action check up front: each branch
 * matches its own action, and only an action none of them knows falls through to false.
 */
package com.quabevik.libmarsview.interceptor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.quabevik.libmarsview.MarsConfig;
import com.quabevik.libmarsview.bridge.BridgeCallback;
import com.tencent.smtt.sdk.WebView;
import com.quabevik.libmarsview.callback.UrlHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "mars://close" closes the page, "mars://back" goes one page back (or closes), and
 * "mars://result?status=success|fail&amp;data={json}" hands the page's result to the host callback.
 */
public class NavigationUrlHandler extends UrlHandler {
    @Override
    protected boolean handle(WebView view, String action, Uri uri) {
        Context context = view.getContext();
        // With history, "back" goes back; without it, it falls to the next branch and closes like
        // "close".
        if ("back".equals(action) && view.canGoBack()) {
            view.goBack();
        } else if ("close".equals(action) || "back".equals(action)) {
            // Outside an Activity nothing is closed, yet the URL still counts as handled.
            if (context instanceof Activity) ((Activity) context).finish();
        } else if ("result".equals(action)) {
            JSONObject data;
            try {
                String text = uri.getQueryParameter("data");
                data = text == null ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                data = new JSONObject();
            }
            BridgeCallback callback = MarsConfig.getInstance().getHostCallback();
            // Any status other than exactly "success", including none, goes to onFailure; with no
            // host callback the result is dropped but the URL still counts as handled.
            if (callback != null && "success".equals(uri.getQueryParameter("status"))) {
                callback.onSuccess(context, data);
            } else if (callback != null) {
                callback.onFailure(context, data);
            }
        } else {
            return false;
        }
        return true;
    }
}
