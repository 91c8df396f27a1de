/*
 * Keeps the last seen device location in a static field and formats a location as JSON.
 * refreshLocation copies a cached fix from the enabled providers into that field and into
 * MarsConfig. If no provider has one, it registers a one-shot listener on the GPS, passive or
 * network provider, in that order of preference. getLastLocation returns null until some fix has
 * been stored.
 */
package com.quabevik.libmarsview.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.quabevik.libmarsview.MarsConfig;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {
    /**
     * Written by refreshLocation and by the listener callback, read by getLastLocation.
     */
    private static Location lastLocation;

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Latitude 31.2 and longitude 121.5 give {"coordinateX":121.5,"coordinateY":31.2}.
     * JSONObject.put rejects NaN or infinite values, which returns "". A null location throws
     * outside the catch.
     */
    public static String toJson(Location location) {
        JSONObject object = new JSONObject();
        try {
            object.put("coordinateX", location.getLongitude());
            object.put("coordinateY", location.getLatitude());
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return object.toString();
    }

    /**
     * The caller must already hold a location permission; without it the location calls throw a
     * SecurityException that is not caught here.
     */
    @SuppressLint("MissingPermission")
    public static void refreshLocation(Context context) {
        final LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        if (locationManager != null) {
            List<String> providers = locationManager.getProviders(true);
            Location bestLocation = null;
            // No accuracy or time comparison: the last non-null fix in provider list order becomes
            // bestLocation.
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                bestLocation = l;
                lastLocation = bestLocation;
            }
            String temp = null;
            if (providers.contains(android.location.LocationManager.GPS_PROVIDER)) {
                //如果GPS可用
                temp = android.location.LocationManager.GPS_PROVIDER;
            } else if (providers.contains(android.location.LocationManager.PASSIVE_PROVIDER)) {
                //如果被动定位可用
                temp = android.location.LocationManager.PASSIVE_PROVIDER;
            } else if (providers.contains(android.location.LocationManager.NETWORK_PROVIDER)) {
                //如果网络定位可用
                temp = android.location.LocationManager.NETWORK_PROVIDER;
            }

            // Runs only when no provider had a cached fix. Asks for updates every 1000 ms with no
            // minimum distance. The listener updates lastLocation but not MarsConfig, and stops
            // listening after the first fix.
            if (bestLocation == null && temp != null) {
                // With no Looper argument, updates arrive on the calling thread's Looper, so this
                // call needs a thread that has one.
                locationManager.requestLocationUpdates(temp, 1000, 0, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if(location != null){
                            lastLocation = location;
                            // Stops listening after the first non-null fix.
                            locationManager.removeUpdates(this);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                });
            }
            if (bestLocation != null) {
                MarsConfig.getInstance().setLatitude(bestLocation.getLatitude());
                MarsConfig.getInstance().setLongitude(bestLocation.getLongitude());
            }
        }
    }
}
