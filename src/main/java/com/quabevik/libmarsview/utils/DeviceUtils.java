/*
 * Static helpers that read device identity, build, ROM, Wi-Fi, storage and root indicators from
 * Android system services, system properties and /system/build.prop. getRomType relies on
 * getDisplayId, which reads a hidden system property by reflection through getSystemProperty.
 * getUniqueId joins the telephony device id, Android ID, Wi-Fi MAC and getHardwareId and hashes
 * the result; getDeviceId falls back to it and stores it in SharedPreferences. Many methods return
 * a fallback value such as "", null, 0 or "undefind" instead of throwing.
 */
package com.quabevik.libmarsview.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quabevik.libmarsview.utils.crypto.HashUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.UUID;

public class DeviceUtils {
    /**
     * Returns 0 when this package cannot be looked up, so a caller comparing against an SDK level
     * treats the app as targeting a level below any real one.
     */
    public static int getTargetSdkVersion(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Tests MIUI keys first, then EMUI keys, then looks for "flyme" in the display id, ignoring
     * case; the first match wins. Returns null when nothing matches or build.prop cannot be read,
     * since a missing file is also an IOException.
     */
    public static String getRomType() {
        try {
            Properties properties = new Properties();
            File file = new File(Environment.getRootDirectory(), "build.prop");
            FileInputStream fis = new FileInputStream(file);
            // The finally closes the stream even when load throws; the IOException still reaches
            // the outer catch.
            try {
                properties.load(fis);
            } finally {
                fis.close();
            }
            // miui系统
            if (properties.getProperty("ro.miui.ui.version.code", null) != null
                    || properties.getProperty("ro.miui.ui.version.name", null) != null
                    || properties.getProperty("ro.miui.internal.storage", null) != null) {
                    return "sys_miui";
            }

            // emui华为
            if (properties.getProperty("ro.build.hw_emui_api_level", null) != null
                    || properties.getProperty("ro.build.version.emui", null) != null
                    || properties.getProperty("ro.confg.hw_systemversion", null) != null) {
                return "sys_emui";
            }

            if (getDisplayId().toLowerCase().contains("flyme")) {
                return "sys_flyme";
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the int as little-endian, lowest byte first, so 0x0101A8C0 gives 192.168.1.1. The &
     * 0xFF keeps each octet in 0..255 even though >> copies the sign bit.
     */
    private static String intToIp(int i) {

        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * Calls the hidden static android.os.SystemProperties.get(key, default) by reflection; the
     * class passed as receiver is ignored for a static method. Any failure is swallowed and
     * defaultValue returned.
     */
    private static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class, String.class);
            return (String) get.invoke(clz, key, defaultValue);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Reads only the first line of the command's standard output and returns true only if that
     * line exists. An exec failure or empty output gives false, and the process is destroyed on
     * every path.
     */
    private static boolean commandSucceeds(String command) {
        Process process = null;
        String line;
        try {
            process = Runtime.getRuntime().exec(command);
            line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        } catch (Exception ignore) {
            return false;
        } finally {
            if (null != process) process.destroy();
        }

        return null != line;
    }

    public static String getDisplayId() {
        return getSystemProperty("ro.build.display.id", "");
    }

    /**
     * Returns "" when there is no WifiManager or connection info; an address value of 0 comes out
     * as 0.0.0.0.
     */
    public static String getIpAddress(@NonNull Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int ipAddress = wifiInfo.getIpAddress();
                return intToIp(ipAddress);
            }
        }
        return "";
    }

    public static String getAndroidVersion() {
        String release = android.os.Build.VERSION.RELEASE;
        return "android" + release;
    }


    /**
     * Uses the telephony id if it has more than 5 characters and is not numerically zero.
     * Otherwise it reads the id cached in device_id.xml, creating and storing one from getUniqueId
     * on first use. Any exception, such as a null TelephonyManager or a missing permission,
     * returns a fresh getUniqueId value that is not cached.
     */
    public static String getDeviceId(@NonNull Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            @SuppressLint("HardwareIds") String devId = tm.getDeviceId();
            if (devId != null && devId.length() > 5) {

                // Long.valueOf accepts decimal digits only: "000000000000000" equals 0 and is
                // replaced, while an id containing letters throws and ends in the catch.
                if (Long.valueOf(devId) == 0) {
                    return getUniqueId(context);
                }

                return devId;
            }

            SharedPreferences sharedPreferences = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);

            String deviceId = sharedPreferences.getString("device_id", null);

            if (TextUtils.isEmpty(deviceId)) {

                deviceId = getUniqueId(context);

                // Later calls read this stored value, so the id stays the same while the
                // preferences file exists.
                sharedPreferences.edit().putString("device_id", deviceId).apply();

            }
            return deviceId;
        } catch (Exception e) {
            return getUniqueId(context);
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Appends each non-empty source in a fixed order (device id, Android ID, MAC, hardware id) and
     * hashes the string with HashUtils.hash. An empty hash is replaced by a random 32-character
     * UUID without dashes, which differs on each call. The result can change when the set of
     * readable sources changes, for example after a permission is granted.
     */
    public static String getUniqueId(@NonNull Context context) {
        context = context.getApplicationContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";

        if (tm != null) {
            try {
                deviceId = tm.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String androidId = "";
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            @SuppressLint("HardwareIds") String id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            androidId = id;
        }

        String mac = "";
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            try {
                @SuppressLint("HardwareIds") WifiInfo info = wifi.getConnectionInfo();
                // A null connection info throws here; the catch absorbs it and mac stays "".
                mac = info.getMacAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String hardwareId = getHardwareId();
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(deviceId)) {
            sb.append(deviceId);
        }
        if (!TextUtils.isEmpty(androidId)) {
            sb.append(androidId);
        }

        if (!TextUtils.isEmpty(mac)) {
            sb.append(mac);
        }
        if (!TextUtils.isEmpty(hardwareId)) {
            sb.append(hardwareId);
        }
        String md5 = HashUtils.hash(sb.toString());
        if (TextUtils.isEmpty(md5)) {
            md5 = UUID.randomUUID().toString().replace("-", "").replace(" ", "");
        }
        return md5;
    }

    /**
     * Builds "35" followed by 13 digits, each one Build field's length modulo 10; a BOARD of
     * "msm8998" contributes 7. The UUID takes that string's hashCode as its high half and the
     * serial's hashCode as its low half. Each int hash is sign-extended to long, so a negative
     * hash shows as ffffffff followed by its own 8 hex digits.
     */
    public static String getHardwareId() {
        //（35 + 位数）
        String devIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
        try {

            String serial = null;
            Class<?> c = Class.forName("android.os.Build");
            Field get = c.getField("SERIAL");

            // SERIAL is static, so get(null) reads it; a null value makes toString throw and the
            // catch hashes the literal "serial" instead.
            serial = get.get(null).toString();
            return new UUID(devIDShort.hashCode(), serial.hashCode()).toString().replace("-", "");
        } catch (Exception exception) {
            String serial = "serial";

            return new UUID(devIDShort.hashCode(), serial.hashCode()).toString().replace("-", "");
        }
    }

    /**
     * Returns "undefind" when there is no WifiManager, no connection info or a null SSID;
     * otherwise the BSSID as reported, without its own null check.
     */
    public static String getBssid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null || wifiInfo.getSSID() == null) {
                return "undefind";
            }

            return wifiInfo.getBSSID();
        }
        return "undefind";
    }


    /**
     * Maps total data-partition bytes to a nominal size, with cut-offs one GiB below each size:
     * under 3 GiB gives "4G", and 127 GiB or more gives "256G". Example: 25 GiB is not under 15
     * but is under 31, so "32G". Both factors are longs, so the product does not overflow int.
     */
    public static String getTotalStorageLabel() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long totalBlock = statFs.getBlockCount();
        long bytesTotal = blockSize * totalBlock;
        if (bytesTotal < 3L * 1024L * 1024L * 1024L) {
            return "4G";
        } else if (bytesTotal < 7L * 1024L * 1024L * 1024L) {
            return "8G";
        } else if (bytesTotal < 15L * 1024L * 1024L * 1024L) {
            return "16G";
        } else if (bytesTotal < 31L * 1024L * 1024L * 1024L) {
            return "32G";
        } else if (bytesTotal < 63L * 1024L * 1024L * 1024L) {
            return "64G";
        } else if (bytesTotal < 127L * 1024L * 1024L * 1024L) {
            return "128G";
        } else {
            return "256G";
        }
    }


    /**
     * Same fallbacks as getBssid; otherwise the SSID exactly as WifiInfo reports it.
     */
    public static String getSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null || wifiInfo.getSSID() == null) {
                return "undefind";
            }

            return wifiInfo.getSSID();
        }
        return "undefind";
    }

    /**
     * Returns 1 when build tags contain "test-keys", when Superuser.apk exists, or when any of
     * four "which su" variants prints a line; otherwise 0. The || chain stops at the first
     * success, so later commands do not run.
     */
    public static int isRooted() {
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return 1;
        }
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return 1;
            }
        } catch (Exception ignore) {
        }
        return commandSucceeds("/system/xbin/which su") ||
                commandSucceeds("/system/bin/which su") ||
                commandSucceeds("which su") ||
                commandSucceeds("busybox which su") ? 1 : 0;
    }


    /**
     * Used bytes are total blocks minus available blocks, times block size, formatted for the
     * context's locale. Available blocks count only space usable by apps, so reserved blocks count
     * as used. Returns "0" when the block size is not positive.
     */
    public static String getUsedStorageSize(Context context) {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long totalBlock = statFs.getBlockCount();
        long blockSize = statFs.getBlockSize();
        long availableBlock = statFs.getAvailableBlocks();
        if (blockSize > 0) {
            return android.text.format.Formatter.formatFileSize(context, totalBlock * blockSize - blockSize * availableBlock);
        }
        return "0";
    }
}
