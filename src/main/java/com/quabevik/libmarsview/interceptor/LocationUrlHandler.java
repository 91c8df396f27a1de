package com.quabevik.libmarsview.interceptor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.quabevik.libmarsview.callback.UrlHandler;
import com.quabevik.libmarsview.utils.LocationHelper;
import com.quabevik.libmarsview.utils.PermissionHelper;
import com.tencent.smtt.sdk.WebView;

/**
 * "mars://location": answers the page with the last known fix ({coordinateX: longitude,
 * coordinateY: latitude}, or {} while there is none). Without the permission it asks for it
 * (48052, whose grant refreshes the location), and the page may ask again.
 */
public class LocationUrlHandler extends UrlHandler {
    @Override
    protected boolean handle(WebView view, String action, Uri uri) {
        if (!"location".equals(action)) {
            return false;
        }
        Context context = view.getContext();
        if (PermissionHelper.getInstance().hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationHelper.refreshLocation(context);
        } else if (context instanceof Activity) {
            PermissionHelper.getInstance().requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 48052);
        }
        Location location = LocationHelper.getLastLocation();
        answer(view, uri, location == null ? "{}" : LocationHelper.toJson(location));
        return true;
    }
}
