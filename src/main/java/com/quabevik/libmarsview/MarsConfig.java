/*
 * Process-wide singleton holding session values (user id, token, device id, server URL, channel),
 * display settings, and the latest location, gyroscope and screen readings. BaseMarsActivity reads
 * the credentials, debug flag and status-bar colour from it and writes gyroscope values into it.
 * init should run once with the Application so the device id and AppContext are set. The string
 * fields start empty rather than null.
 */
package com.quabevik.libmarsview;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.quabevik.libmarsview.bridge.BridgeCallback;
import com.quabevik.libmarsview.utils.AppContext;
import com.quabevik.libmarsview.utils.DeviceUtils;
import com.quabevik.libmarsview.utils.FileChooser;
import com.tencent.smtt.sdk.QbSdk;

public class MarsConfig {

    private String userId = "";
    private String token = "";
    private String channel = "";
    private String serverUrl = "";
    private String deviceId = "";
    /**
     * Defaults to 0, whose luminance of 0 makes BaseMarsActivity treat it as dark.
     */
    private int statusBarColor;

    /**
     * 系统必要的配置
     */
    private double latitude = 0;
    /**
     * Location and gyroscope values stay 0 until a setter stores a reading;
     * BaseMarsActivity.onSensorChanged writes the sensor axes.
     */
    private double longitude = 0;
    private float sensorX = 0;
    private float sensorY = 0;
    private float sensorZ = 0;
    /**
     * Screen sizes stay 0 until set.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * SDK名称
     */
    private String viewName = "mars_view";


    /**
     * 宿主回调
     */
    private BridgeCallback hostCallback;


    /**
     * 是否开启debug模式
     */
    private boolean debugModel;


    /**
     * 通过内部类的方式初始化单例
     */
    private MarsConfig() {

    }

    /**
     * The first call loads InstanceHolder, whose class initialisation creates the one instance
     * under the JVM's class-init locking. The result is cached in instance so later calls skip the
     * holder, and every call returns the same object.
     */
    public static MarsConfig getInstance() {

        if (instance != null) {
            return instance;
        } else {
            instance = InstanceHolder.INSTANCE;
            return instance;
        }
    }

    private static MarsConfig instance = null;

    private static class InstanceHolder {
        private static final MarsConfig INSTANCE = new MarsConfig();
    }


    public static void init(Application application, String channelId) {

        // A null application makes init do nothing, leaving channel and device id unset.
        if (application == null) {
            return;
        }

        MarsConfig.getInstance().setChannel(channelId);

        Context context = application.getApplicationContext();


        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean arg0) {
                // x5内核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                Log.d("app", " onViewInitFinished is " + arg0);
            }

            @Override
            public void onCoreInitFinished() {
            }
        };

        //x5内核初始化接口
        QbSdk.initX5Environment(context, cb);

        FileChooser.releaseResources();

        AppContext.init(context);
        // The device id is computed here and overwrites any value set earlier.
        MarsConfig.getInstance().setDeviceId(DeviceUtils.getDeviceId(context));
    }


    /**
     * False unless setDebugModel(true) is called.
     */
    public boolean isDebugModel() {
        return debugModel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceId() {
        return deviceId;
    }


    public String getViewName() {
        return viewName;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSensorX(float sensorX) {
        this.sensorX = sensorX;
    }


    public void setSensorY(float sensorY) {
        this.sensorY = sensorY;
    }


    public void setSensorZ(float sensorZ) {
        this.sensorZ = sensorZ;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }


    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }


    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getSensorX() {
        return sensorX;
    }

    public float getSensorY() {
        return sensorY;
    }

    public float getSensorZ() {
        return sensorZ;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setHostCallback(BridgeCallback hostCallback) {
        this.hostCallback = hostCallback;
    }

    public BridgeCallback getHostCallback() {
        return hostCallback;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setStatusBarColor(int statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public void setDebugModel(boolean debugModel) {
        this.debugModel = debugModel;
    }
}
