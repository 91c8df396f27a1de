package cn.bribetec.mby.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.data.UserSession;
import com.quabevik.libmarsview.MarsConfig;
import com.quabevik.libmarsview.bridge.BridgeCallback;
import com.quabevik.libmarsview.utils.FileChooser;
import com.quabevik.libmarsview.webview.MarsWebView;
import stubserver.StubServer;

/** The web-page module opened from More ▸ 白条: what the page asks through mars:// URLs, answered through Android's services. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MarsViewTest {

    /** The page's question through its JS bridge (mars_view.invoke); the answer is the call of its callback. */
    private static JSONObject ask(Activity mars, String action) throws Exception {
        String js = call(mars, "mars://" + action + (action.contains("?") ? "&" : "?") + "callback=cb");
        assertTrue(js, js.startsWith("cb(") && js.endsWith(")"));
        // Strips the leading "cb(" and closing ")": cb({"a":1}) leaves {"a":1} to parse.
        return new JSONObject(js.substring(3, js.length() - 1));
    }

    /** What the app called back in the page for url ("" when it called nothing). */
    private static String call(Activity mars, String url) {
        WebView web = AppRun.first(mars.getWindow().getDecorView(), WebView.class);
        // The script seen before the call is kept, so a call that evaluates nothing is told apart
        // from one that does.
        String before = shadowOf(web).getLastEvaluatedJavascript();
        AppRun.first(mars.getWindow().getDecorView(), MarsWebView.class).getJsIntercept().invoke(url);
        // Elapsing zero time runs work already queued on the paused looper, so any callback is
        // evaluated before it is read.
        AppRun.elapse(0);
        String after = shadowOf(web).getLastEvaluatedJavascript();
        // The comparison is by reference: unless a different string object is now the last
        // evaluated script, the result is "".
        return after == before ? "" : after;
    }

    private static Activity openFromMore() throws Exception {
        Activity main = Ui.more(AppRun.PHONE, AppRun.PASSWORD);
        Ui.click(main, "白条");
        return AppRun.open(Ui.waitForStart(main));
    }

    private static void grant(Activity a, int code, String permission) {
        // The application-level grant makes later permission checks pass; the callback then
        // delivers the result as the system dialog would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        a.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.elapse(0);
    }

    @Test
    public void pageAsksForUserDeviceAndPlace() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The gyroscope must exist so the module has a sensor to read rotation from later.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // Sticky, so the battery state is there for whoever registers later. Level 40 of scale 50
        // is 80 percent, and USB power means charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.27);
        here.setLongitude(120.15);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity mars = openFromMore();
        assertEquals(0xFFE4393C, mars.getWindow().getStatusBarColor()); // the app's theme colour

        JSONObject user = ask(mars, "login");
        assertEquals(AppRun.PHONE, user.getString("userId"));
        assertEquals(UserSession.getInstance().getToken(false), user.getString("token"));
        assertEquals(StubServer.baseUrl() + "/webapp/", user.getString("serverUrl"));
        JSONObject sdk = ask(mars, "sdkInfo");
        assertEquals("mars_view", sdk.getString("sdk"));
        assertEquals(android.os.Build.MODEL, sdk.getString("model"));
        // Both answers must report the same device id.
        assertEquals(user.getString("deviceId"), sdk.getString("deviceId"));

        // No location permission yet: the page gets nothing and the app asks the user.
        assertEquals(0, ask(mars, "location").length());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(mars).getLastRequestedPermission().requestedPermissions[0]);
        // Both coarse and fine location are granted, each with its own request code, before the
        // location is asked for again.
        grant(mars, 48052, Manifest.permission.ACCESS_COARSE_LOCATION);
        grant(mars, 48053, Manifest.permission.ACCESS_FINE_LOCATION);
        JSONObject place = ask(mars, "location");
        // Longitude comes back as coordinateX and latitude as coordinateY.
        assertEquals(120.15, place.getDouble("coordinateX"), 1e-9);
        assertEquals(30.27, place.getDouble("coordinateY"), 1e-9);

        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // One gyroscope reading of x 0.5, y −0.25, z 1 is sent. The environment answer must report
        // its x and z, along with the GPS latitude and the battery state.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{0.5f, -0.25f, 1f}).build());
        JSONObject env = ask(mars, "environment");
        assertEquals(0.5, env.getDouble("sensorX"), 1e-6);
        assertEquals(1.0, env.getDouble("sensorZ"), 1e-6);
        assertEquals(30.27, env.getDouble("latitude"), 1e-9);
        assertEquals(80, env.getInt("battery"));
        assertTrue(env.getBoolean("charging"));

        // A non-mars URL gets no answer in the page: the alipays link is handed to the system as
        // an ACTION_VIEW intent with the same data.
        call(mars, "alipays://platformapi/startapp?appId=20000067");
        Intent alipay = AppRun.nextStarted(mars);
        assertEquals(Intent.ACTION_VIEW, alipay.getAction());
        assertEquals("alipays://platformapi/startapp?appId=20000067", alipay.getDataString());
    }

    /** The phone's contacts as the page reads them (Robolectric has no contacts app: this stands in for it). */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // Rows depend on the URI's last segment: "2" gives only the first contact, "phones"
            // gives both, and any other segment only the second. So data/2 below resolves to one
            // contact.
            if (uri.getLastPathSegment().equals("2") || uri.getLastPathSegment().equals("phones")) c.addRow(new Object[]{"王五", "13900000002"});
            if (!uri.getLastPathSegment().equals("2")) c.addRow(new Object[]{"赵六", "13900000003"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pageReadsContactsAndHandsBackItsResult() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Activity mars = openFromMore();

        // Before contacts permission the address-book call evaluates nothing, so call returns "".
        assertEquals("", call(mars, "mars://addressBook?callback=cb"));
        // Granting lets the pending address-book read finish, so its result is read from the web
        // view directly rather than through call.
        grant(mars, 48050, Manifest.permission.READ_CONTACTS);
        String book = shadowOf(AppRun.first(mars.getWindow().getDecorView(), WebView.class)).getLastEvaluatedJavascript();
        assertEquals("cb([{\"name\":\"王五\",\"phone\":\"13900000002\"},{\"name\":\"赵六\",\"phone\":\"13900000003\"}])", book);

        call(mars, "mars://emergencyContact?callback=cb");
        // The emergency contact comes from an ACTION_PICK screen; returning the data/2 URI makes
        // the provider give the single first contact.
        Intent pick = shadowOf(mars).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(mars).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/2")));
        AppRun.elapse(0);
        assertEquals("cb({\"name\":\"王五\",\"phone\":\"13900000002\"})",
                shadowOf(AppRun.first(mars.getWindow().getDecorView(), WebView.class)).getLastEvaluatedJavascript());

        // A file the page asks for before storage access goes to the picker once access is granted.
        FileChooser chooser = ReflectionHelpers.getField(AppRun.first(mars.getWindow().getDecorView(), MarsWebView.class), "fileChooser");
        Uri[][] file = new Uri[1][];
        chooser.open(value -> file[0] = value, null);
        // Granting storage access lets the waiting request go on to the ACTION_GET_CONTENT picker.
        grant(mars, 48054, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent browse = shadowOf(mars).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, browse.getAction());
        shadowOf(mars).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/7")));
        // The picked URI reaches the callback given to open as the first entry of its array.
        assertEquals("content://media/external/file/7", file[0][0].toString());

        JSONObject[] paid = new JSONObject[1];
        // Captures the payload of a success result; a failure result fails the test.
        MarsConfig.getInstance().setHostCallback(new BridgeCallback() {
            @Override public void onSuccess(Context context, JSONObject result) { paid[0] = result; }
            @Override public void onFailure(Context context, JSONObject result) { throw new AssertionError(result); }
        });
        // The data parameter is URI-encoded JSON; the host callback must receive it parsed, with
        // orderid 90001.
        call(mars, "mars://result?status=success&data=" + Uri.encode("{\"orderid\":90001}"));
        assertEquals(90001, paid[0].getInt("orderid"));
        call(mars, "mars://close");
        assertTrue(mars.isFinishing());
        // Clearing the global host callback keeps it from outliving this test.
        MarsConfig.getInstance().setHostCallback(null);
    }
}
