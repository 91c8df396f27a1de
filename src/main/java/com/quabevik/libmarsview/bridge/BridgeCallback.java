package com.quabevik.libmarsview.bridge;

import android.content.Context;

import org.json.JSONObject;

/**
 * The host app's callback (MarsConfig.setHostCallback): the page's pay result arrives here
 * through NavigationUrlHandler's "result" action.
 */
public interface BridgeCallback {
    void onSuccess(Context context, JSONObject result);

    void onFailure(Context context, JSONObject result);
}
