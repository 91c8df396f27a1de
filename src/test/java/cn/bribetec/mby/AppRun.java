package cn.bribetec.mby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Test helpers: the replacement server, the main looper and the screens the app starts. */
public final class AppRun {

    private AppRun() {
    }

    /** Starts the replacement server once per JVM (AppTestRunner shares its classes across sandboxes). */
    public static synchronized void startServer() {
        if (StubServer.baseUrl() == null) {
            System.setProperty("java.awt.headless", "true");
            System.setProperty("stub.quiet", "true");
            StubServer.start(Integer.getInteger("stub.port", 18080));
        }
        // FileProvider keeps its roots in a static map, but each test has storage directories of its own.
        try {
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (server answers arrive from loopj's threads) until cond holds. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass while the main looper runs (for answers the screen shows no sign of). */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor("a moment", () -> System.currentTimeMillis() > end);
    }

    /** Lets the app's own delays elapse on the main looper's clock. */
    public static void elapse(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** A finger's pull down a pull-to-refresh view, far enough to refresh. */
    public static void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1000; y += 50) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
    }

    /** The next activity that from started, or null. */
    public static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Creates, starts and shows the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        return c.setup().get();
    }

    /** The visible text of a screen, one view a line. */
    public static String visibleText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    /** Waits until the screen shows text containing s. */
    public static void waitForText(Activity a, String s) {
        waitFor("text " + s, () -> visibleText(a.getWindow().getDecorView()).contains(s));
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogText() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Runs the app from its launcher until Welcome enters or, as the app ships no config.dat, refuses to; returns Welcome. */
    public static Activity launch() throws Exception {
        startServer();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Activity welcome = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        waitFor("Welcome to enter or refuse", () -> {
            elapse(500);
            return welcome.isFinishing() || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        return welcome;
    }

    /** Waits until the app's tap guard lets a tap through: AppUtils.tryAcquireClick drops one within 500 ms (real clock) of the last. */
    public static void pace() {
        try {
            java.lang.reflect.Field f = cn.bribetec.mby.common.AppUtils.class.getDeclaredField("lastClickTime");
            f.setAccessible(true);
            long wait = f.getLong(null) + 510 - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The first view of a type under v, or null. */
    public static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = first(((ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** A page as the server serves it (what the app's web views load). */
    public static String fetch(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The seed account of the replacement server. */
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "123456";

    /** Logs in through the app's login screen, as a login gate would; returns the login screen. */
    public static Activity login(String phone, String password) throws Exception {
        startServer();
        Activity login = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                cn.bribetec.mby.frames.LoginActivity.class));
        ((TextView) login.findViewById(R.id.et_login_account)).setText(phone);
        ((TextView) login.findViewById(R.id.et_login_pwd)).setText(password);
        pace();
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in with the seed account and waits until the app holds the session. */
    public static void loginSeed() throws Exception {
        Activity login = login(PHONE, PASSWORD);
        waitFor("login", () -> cn.bribetec.mby.common.LoginManager.isLoggedIn(login)
                && cn.bribetec.mby.data.UserSession.getInstance().getToken(false) != null);
    }
}
