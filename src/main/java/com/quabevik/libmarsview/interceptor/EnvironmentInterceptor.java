/*
 * Answers a page's environment request with one JSON snapshot of values held in MarsConfig and
 * BatteryReceiver, after letting an optional listener refresh them and after storing the view's
 * current screen size into MarsConfig.
 */
package com.quabevik.libmarsview.interceptor;

import android.net.Uri;
import android.util.DisplayMetrics;

import com.quabevik.libmarsview.MarsConfig;
import com.quabevik.libmarsview.callback.UrlHandler;
import com.quabevik.libmarsview.receiver.BatteryReceiver;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "mars://environment": tells the ready listener (which samples the gyroscope again and refreshes
 * the location), then answers the page with the sensor, location, screen and battery values.
 */
public class EnvironmentInterceptor extends UrlHandler {
    private EnvironmentReadyListener readyListener;

    /**
     * Called on each environment request, before any value is read.
     */
    public interface EnvironmentReadyListener {
        void onReady();
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public EnvironmentInterceptor setReadyListener(EnvironmentReadyListener readyListener) {
        this.readyListener = readyListener;
        return this;
    }

    @Override
    protected boolean handle(WebView view, String action, Uri uri) {
        if (!"environment".equals(action)) {
            return false;
        }
        // Runs first, so anything the listener stores in MarsConfig synchronously is in this
        // answer; work it finishes later only shows in the next one.
        if (readyListener != null) {
            readyListener.onReady();
        }
        MarsConfig config = MarsConfig.getInstance();
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // The size is re-read from the view's display metrics on every request, so a rotation is
        // reflected, and it is written to MarsConfig before being read back below.
        config.setScreenWidth(metrics.widthPixels);
        config.setScreenHeight(metrics.heightPixels);
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("sensorX", config.getSensorX());
        env.put("sensorY", config.getSensorY());
        env.put("sensorZ", config.getSensorZ());
        env.put("latitude", config.getLatitude());
        env.put("longitude", config.getLongitude());
        env.put("screenWidth", config.getScreenWidth());
        env.put("screenHeight", config.getScreenHeight());
        // -1 until the first battery broadcast has been received.
        env.put("battery", BatteryReceiver.getLevel());
        env.put("charging", BatteryReceiver.isCharging());
        answer(view, uri, new JSONObject(env));
        return true;
    }
}
