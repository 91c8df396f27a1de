package cn.bribetec.mby.services;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.IBinder;

import cn.bribetec.base.store.FileUtils;
import cn.bribetec.mby.common.RegionDatabase;
import cn.bribetec.mby.data.Region;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills RegionDatabase once from the asset regions.json ({"provinces":[..],"cities":[..],
 * "districts":[..]} in the form Region's JSON constructors read) on a worker thread, then stops.
 */
public class ChinaAddressService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fillRegions();
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void fillRegions() {
        synchronized (ChinaAddressService.class) {
            RegionDatabase database = new RegionDatabase(this);
            try {
                if (isFilled(database)) {
                    return;
                }
                JSONObject regions = new JSONObject(FileUtils.readAsset(this, "regions.json"));
                database.createTables();
                // Provinces go in last, so a non-empty province table means the fill completed.
                JSONArray districts = regions.getJSONArray("districts");
                for (int i = 0; i < districts.length(); i++) {
                    database.insertDistrict(new Region.District(districts.getJSONObject(i)));
                }
                JSONArray cities = regions.getJSONArray("cities");
                for (int i = 0; i < cities.length(); i++) {
                    database.insertCity(new Region.City(cities.getJSONObject(i)));
                }
                JSONArray provinces = regions.getJSONArray("provinces");
                for (int i = 0; i < provinces.length(); i++) {
                    database.insertProvince(new Region.Province(provinces.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                database.release();
            }
        }
    }

    private static boolean isFilled(RegionDatabase database) {
        try {
            return !database.getAllProvinces().isEmpty();
        } catch (SQLiteException e) {
            // No province table yet: the first start.
            return false;
        }
    }
}
