/*
 * Answers a page's sdkInfo request with one JSON object built on each call from MarsConfig and
 * DeviceUtils; nothing is cached, so every call asks the helpers again.
 */
package com.quabevik.libmarsview.interceptor;

import android.content.Context;
import android.net.Uri;

import com.quabevik.libmarsview.MarsConfig;
import com.quabevik.libmarsview.callback.UrlHandler;
import com.quabevik.libmarsview.utils.DeviceUtils;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** "mars://sdkInfo": answers the page with the SDK name and the device's facts. */
public class SdkInfoUrlHandler extends UrlHandler {
    @Override
    protected boolean handle(WebView view, String action, Uri uri) {
        // Other actions return false so the URL goes on to the next interceptor.
        if (!"sdkInfo".equals(action)) {
            return false;
        }
        // The view's context is passed to the helpers that read network and storage facts.
        Context context = view.getContext();
        Map<String, Object> info = new LinkedHashMap<>();
        // The same name MarsWebView registers its JavaScript interface under.
        info.put("sdk", MarsConfig.getInstance().getViewName());
        info.put("deviceId", MarsConfig.getInstance().getDeviceId());
        info.put("hardwareId", DeviceUtils.getHardwareId());
        info.put("model", DeviceUtils.getModel());
        info.put("os", DeviceUtils.getAndroidVersion());
        info.put("display", DeviceUtils.getDisplayId());
        info.put("rom", DeviceUtils.getRomType());
        info.put("rooted", DeviceUtils.isRooted());
        info.put("ip", DeviceUtils.getIpAddress(context));
        info.put("ssid", DeviceUtils.getSsid(context));
        info.put("bssid", DeviceUtils.getBssid(context));
        info.put("storage", DeviceUtils.getTotalStorageLabel());
        info.put("usedStorage", DeviceUtils.getUsedStorageSize(context));
        answer(view, uri, new JSONObject(info));
        return true;
    }
}
