/*
 * Hosts a MarsView web page inside an Activity and connects device services to it. onCreate sets
 * up the layout and tints the status bar from MarsConfig. It then takes one gyroscope sample,
 * listens for battery broadcasts, and registers the built-in URL handlers plus any returned by
 * getModules. Finally it loads the URL that the subclass's buildUrl builds from the "url" extra
 * and the MarsConfig session values. Permission grants come back through onGranted and go by
 * request code to the module that asked, while activity results go to the file chooser and
 * emergency-contact handler. A sticky UserIdEvent reloads the page with new credentials, and
 * onDestroy releases the web view, the battery receiver and the URL registry.
 */
package com.quabevik.libmarsview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quabevik.libmarsview.callback.UrlCallback;
import com.quabevik.libmarsview.callback.UrlHandler;
import com.quabevik.libmarsview.interceptor.AddressBookInterceptor;
import com.quabevik.libmarsview.interceptor.AlipayInterceptor;
import com.quabevik.libmarsview.interceptor.EmergencyContactHandler;
import com.quabevik.libmarsview.interceptor.EnvironmentInterceptor;
import com.quabevik.libmarsview.interceptor.LocationUrlHandler;
import com.quabevik.libmarsview.interceptor.LoginUrlHandler;
import com.quabevik.libmarsview.interceptor.NavigationUrlHandler;
import com.quabevik.libmarsview.interceptor.SdkInfoUrlHandler;
import com.quabevik.libmarsview.bridge.ReadyListener;
import com.quabevik.libmarsview.receiver.BatteryReceiver;
import com.quabevik.libmarsview.utils.FileChooser;
import com.quabevik.libmarsview.utils.LocationHelper;
import com.quabevik.libmarsview.utils.PermissionCallback;
import com.quabevik.libmarsview.utils.PermissionHelper;
import com.quabevik.libmarsview.utils.UrlRegistry;
import com.quabevik.libmarsview.utils.events.EventRegistry;
import com.quabevik.libmarsview.event.UserIdEvent;
import com.statusbar.tint.StatusBarTint;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * MarsActivity的基类，继承它可以灵活定制自己的界面。
 */
public abstract class BaseMarsActivity extends Activity implements SensorEventListener,
        View.OnClickListener, PermissionCallback {

    /**
     * Raw "url" extra from the launching intent, kept so onResetUserId can rebuild the final URL
     * with new credentials.
     */
    private String url;
    private MarsView marsView;
    /**
     * Kept as fields, unlike most handlers, because onGranted and onActivityResult forward results
     * to these two.
     */
    private EmergencyContactHandler emergencyContactHandler;
    private AddressBookInterceptor addressBookInterceptor;
    private BatteryReceiver batteryReceiver;
    /**
     * Created in onCreate and handed to marsView; onGranted and onActivityResult forward to it.
     */
    private FileChooser fileChooser;//文件选择器
    /**
     * Every handler given to marsView in initModules: the built-ins first, then the subclass
     * extras, in that order.
     */
    private ArrayList<UrlHandler> modules;
    private SensorManager sensorManager;
    /**
     * Gyroscope registered in onCreate and again when EnvironmentInterceptor reports ready;
     * onSensorChanged unregisters after a single reading.
     */
    private Sensor sensor;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as an Application, start the page;
     * onCreate reads the URL back from the "url" extra.
     */
    public static <T extends BaseMarsActivity> void start(Context context, String url, Class<T> tClass) {
        Intent intent = new Intent(context, tClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * 定位权限
     */
    private boolean checkLocationPermission(Context context) {
        boolean access_coarse_location = PermissionHelper.getInstance().hasPermission(context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean access_fine_location = PermissionHelper.getInstance().hasPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Asks for at most one permission per call, coarse before fine, each under its own code.
        // With neither permission held, it requests coarse with 48052 and returns false. On that
        // grant onGranted calls requestLocation, which re-enters here and requests fine with
        // 48053. Only once both are held does it return true.
        if (!access_coarse_location) {
            PermissionHelper.getInstance().requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    48052);
        } else if (!access_fine_location) {
            PermissionHelper.getInstance().requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    48053);
        }
        return access_coarse_location && access_fine_location;
    }

    /**
     * 初始化Module
     */
    private void initModules() {

        // Handlers are registered on marsView in the order they are added here; subclass extras
        // are appended after all built-ins.
        addressBookInterceptor = new AddressBookInterceptor();
        modules.add(addressBookInterceptor);

        emergencyContactHandler = new EmergencyContactHandler(this);
        modules.add(emergencyContactHandler);


        LoginUrlHandler loginUrlHandler = new LoginUrlHandler();
        modules.add(loginUrlHandler);

        NavigationUrlHandler navigationUrlHandler = new NavigationUrlHandler();
        modules.add(navigationUrlHandler);


        SdkInfoUrlHandler sdkInfoUrlHandler = new SdkInfoUrlHandler();
        modules.add(sdkInfoUrlHandler);


        LocationUrlHandler locationUrlHandler = new LocationUrlHandler();
        modules.add(locationUrlHandler);

        // onReady registers the gyroscope again for one more sample, since onSensorChanged
        // unregisters after each reading. It then asks for location, which may start the
        // permission chain.
        EnvironmentInterceptor environmentInterceptor = new EnvironmentInterceptor().setReadyListener(new EnvironmentInterceptor.EnvironmentReadyListener() {
            @Override
            public void onReady() {
                //重新注册陀螺仪
                sensorManager.registerListener(BaseMarsActivity.this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

                //申请定位
                requestLocation();
            }
        });
        modules.add(environmentInterceptor);

        AlipayInterceptor alipayInterceptor = new AlipayInterceptor();
        modules.add(alipayInterceptor);

        // A null result from getModules leaves only the built-in handlers.
        List<UrlHandler> extraModules = getModules();
        if (extraModules != null) {
            modules.addAll(extraModules);
        }

        if (modules != null && modules.size() > 0) {
            for (UrlHandler urlHandler : modules) {
                marsView.addWebListener(urlHandler);
            }
        }
    }


    private boolean isLightColor(@ColorInt int color) {
        // calculateLuminance gives 0 to 1: white gives 1.0 and counts as light, black gives 0 and
        // counts as dark, and exactly 0.5 counts as light.
        if (ColorUtils.calculateLuminance(color) >= 0.5) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 申请定位
     */
    private void requestLocation() {
        // Refreshes only when both location permissions are already held; otherwise a request is
        // pending, and onGranted will call this again.
        if (checkLocationPermission(this)) {
            LocationHelper.refreshLocation(this);
        }
    }


    /**
     * 如果需要拓展Module，在这里返回
     */
    public abstract List<UrlHandler> getModules();


    /**
     * 权限申请回调结果
     */
    @Override
    public void onGranted(int requestCode) {
        // Each pair or group of codes belongs to the module that issued the request, and unknown
        // codes are ignored. Only grants arrive here, because PermissionHelper calls back through
        // this method.
        switch (requestCode) {
            case 48048:
            case 48049:
                emergencyContactHandler.onPermissionGranted(requestCode);
                break;
            case 48050:
            case 48051:
                addressBookInterceptor.onPermissionResult(requestCode);
                break;
            case 48052:
            case 48053:
                requestLocation();
                break;
            case 48054:
            case 48055:
            case 48056:
            case 48057:
                fileChooser.onPermissionGranted(requestCode);
                break;
            default:
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionHelper gets this activity as its PermissionCallback, so grants come back
        // through onGranted.
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }


    /**
     * 传感器精度改变
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * 把页面结果转给文件选择器和紧急联系人模块
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both fileChooser and emergencyContactHandler whatever the requestCode, so each
        // must ignore codes it does not own.
        fileChooser.onActivityResult(requestCode, resultCode, data);
        emergencyContactHandler.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 关闭当前页面，返回上一页
     */
    @Override
    public void onClick(View v) {
        // The close button finishes first, but both it and the back button then reach the history
        // check below, which steps back in web history or finishes when there is none.
        if (v.getId() == R.id.tv_title_bar_close) {
            finish();
        }
        if (marsView.getMarsCore().canGoBack()) {
            marsView.getMarsCore().goBack();
        } else {
            finish();
        }
    }


    /**
     * 页面加载结束
     *
     */
    public abstract void onPageFinished(WebView view);

    /**
     * 页面加载进度条
     */
    public abstract void onPageProgress(WebView view, int newProgress);


    /**
     * 返回页面标题
     *
     * @param webTitle 页面标题
     */
    public abstract void onPageTitle(String webTitle);


    /**
     * 页面创建时候的配置
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventRegistry.getInstance().register(this);
        setContentView(R.layout.activity_mars);
        marsView = (MarsView) findViewById(R.id.mars_content);

        findViewById(R.id.tv_title_bar_close).setOnClickListener(this);
        findViewById(R.id.tv_title_bar_back).setOnClickListener(this);

        // On API 23+ a light colour sets LIGHT_STATUS_BAR for dark icons, and a dark one sets
        // VISIBLE, which clears that flag. For example, the default colour 0 has luminance 0 and
        // gets VISIBLE. Older versions only tint.
        int color = MarsConfig.getInstance().getStatusBarColor();

        //6.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarTint.setColor(this, color, 0);
            if (isLightColor(color)) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        } else {
            //6.0以下
            StatusBarTint.setColor(this, color);
        }

        // Must exist before initModules adds handlers to it.
        modules = new ArrayList<>();

        //是否打开debug模式
        if (MarsConfig.getInstance().isDebugModel()) {
            // Debug mode is only ever switched on here; MarsView ignores false anyway.
            marsView.setDebugModel(true);
        }

        //注册陀螺仪传感器
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Done before initModules because EnvironmentInterceptor's onReady reuses sensorManager
        // and sensor.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

        //电池电量
        batteryReceiver = new BatteryReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state as soon as it is registered.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        fileChooser = new FileChooser(this);
        marsView.setFileChooser(fileChooser);

        initModules();

        //监听网页加载
        marsView.setUrlCallback(new UrlCallback() {
            @Override
            public void onPageFinished(WebView webView) {
                String webViewTitle = webView.getTitle();
                // The bar title changes only for a non-empty page title, whereas onPageTitle below
                // writes whatever it receives, empty included; both then forward to the subclass
                // hook.
                if (!TextUtils.isEmpty(webViewTitle)) {
                    TextView titleTextView = (TextView) findViewById(R.id.tv_title_bar_title);
                    titleTextView.setText(webViewTitle);
                }
                BaseMarsActivity.this.onPageFinished(webView);
            }

            @Override
            public void onPageProgress(WebView webView, int newProgress) {
                BaseMarsActivity.this.onPageProgress(webView, newProgress);
            }

            @Override
            public void onPageTitle(String webViewTitle) {
                TextView titleTextView = (TextView) findViewById(R.id.tv_title_bar_title);
                titleTextView.setText(webViewTitle);
                BaseMarsActivity.this.onPageTitle(webViewTitle);
            }
        });
        // Credentials are taken from MarsConfig at this moment; later changes reach the page only
        // through onResetUserId.
        url = getIntent().getStringExtra("url");
        String finalUrl = buildUrl(url, MarsConfig.getInstance().getUserId(),
                MarsConfig.getInstance().getToken(),
                MarsConfig.getInstance().getDeviceId(),
                MarsConfig.getInstance().getServerUrl()
        );
        marsView.loadUrl(finalUrl);
    }

    /**
     * 返回需要加载的URL地址
     *
     * @param url       原始URL
     * @param userId    用户ID
     * @param token     用户token
     * @param deviceId  设备ID
     * @param serverUrl 服务地址
     * @return 最终加载的URL
     */
    public abstract String buildUrl(String url, String userId, String token, String deviceId, String serverUrl);


    /**
     * 页面销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The host callback is told onReady only when it also implements ReadyListener; this runs
        // on every destroy.
        if (MarsConfig.getInstance().getHostCallback() != null && MarsConfig.getInstance()
                .getHostCallback() instanceof ReadyListener) {
            ((ReadyListener) MarsConfig.getInstance().getHostCallback()).onReady();
        }
        EventRegistry.getInstance().unregister(this);
        // After this, getMarsCore returns null.
        marsView.release();
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        UrlRegistry.getInstance().clear();
    }


    /**
     * 监听物理返回按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if ((KeyEvent.KEYCODE_BACK == keyCode) && marsView.getMarsCore().canGoBack()) {
            // Returning true consumes the back key, so the Activity stays open while web history
            // remains.
            marsView.getMarsCore().goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Being sticky, this still receives an event posted before registration. It rebuilds the URL
     * from the event's values, not MarsConfig's, and a null or empty user id skips the reload. The
     * sticky event is removed either way, so subscribers that register later do not get it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onResetUserId(UserIdEvent event) {
        if (event.getUserId() != null && event.getUserId().length() > 0
                ) {
            String finalUrl = buildUrl(url, event.getUserId(),
                    event.getToken(),
                    event.getDeviceId(),
                    event.getServerUrl());
            marsView.loadUrl(finalUrl);
            marsView.getMarsCore().getWebClient().setNeedReload(true);
        }
        EventBus.getDefault().removeStickyEvent(UserIdEvent.class);
    }


    /**
     * 页面再次打开
     */
    @Override
    protected void onResume() {
        super.onResume();
        marsView.resume();
    }

    /**
     * 传感器的回调
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        //3轴方向的数据
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Stores one three-axis sample in MarsConfig and then unregisters, so only the first
        // reading after each registration is kept.
        MarsConfig.getInstance().setSensorX(x);
        MarsConfig.getInstance().setSensorY(y);
        MarsConfig.getInstance().setSensorZ(z);

        //注销陀螺仪
        sensorManager.unregisterListener(this);
    }


    /**
     * 页面隐藏
     */
    @Override
    protected void onStop() {
        super.onStop();
        // JavaScript is disabled whenever the page is hidden.
        marsView.stop();
    }
}
