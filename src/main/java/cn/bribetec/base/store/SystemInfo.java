package cn.bribetec.base.store;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * 类   名：SystemInfo
 */

public class SystemInfo {
    private static Context context;

    /**
     * 获取安卓设备的名称
     */
    public static String getDeviceName() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void setContext(Context con) {
        context = con;
    }

    /**
     * Returns false until setContext has been called. After that, it is true only when there is an
     * active network that reports itself available.
     */
    public static boolean isNetworkAvailable() {
        if (context != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetInfo != null && activeNetInfo.isAvailable();
        }
        return false;
    }
}
