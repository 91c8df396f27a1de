package cn.bribetec.mby.content;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.frames.MainActivity;

/** Steps the content tests share: screens laid out as on a phone, text found and clicked as a user would. */
final class Ui {

    private Ui() {
    }

    /** Lays the screen out at 720x1280, so lists and grids make their rows. */
    static View layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    static String text(Activity a) {
        return AppRun.visibleText(layout(a));
    }

    static void waitForText(Activity a, String s) {
        try {
            AppRun.waitFor("text " + s + " on " + a.getClass().getSimpleName(), () -> text(a).contains(s));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the screen shows:\n" + text(a));
        }
    }

    /** Taps the visible text s: the nearest clickable view holding it, or its row in a list or grid. */
    static void click(Activity a, String s) {
        click(layout(a), s);
    }

    static void click(View root, String s) {
        pace();
        View v = find(root, s);
        if (v == null) {
            throw new AssertionError("no visible text " + s + " in:\n" + AppRun.visibleText(root));
        }
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView && ((AdapterView<?>) c.getParent()).getOnItemClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                AppRun.elapse(0);
                return;
            }
            if (c.hasOnClickListeners()) {
                c.performClick();
                AppRun.elapse(0);
                return;
            }
        }
        throw new AssertionError("nothing to tap at " + s);
    }

    /** Taps come as a user's would (see AppRun.pace). */
    static void pace() {
        AppRun.pace();
    }

    /** Taps a view the way click does. */
    static void tap(View v) {
        pace();
        v.performClick();
        AppRun.elapse(0);
    }

    /** Logs in with the seed account through the login screen. */
    static void loginSeed() throws Exception {
        AppRun.loginSeed();
    }

    static View find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), s);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The dialog shown last, laid out (fails when none is showing). */
    static View dialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            throw new AssertionError("no dialog showing");
        }
        View root = d.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 720, root.getMeasuredHeight());
        return root;
    }

    static void waitForDialogText(String s) {
        AppRun.waitFor("a dialog with " + s, () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && AppRun.visibleText(dialog()).contains(s);
        });
    }


    /** The HTML the screen's web view was given last ("" while none). */
    static String webData(Activity a) {
        return webData(a.getWindow().getDecorView());
    }

    static String webData(View root) {
        WebView w = AppRun.first(root, WebView.class);
        ShadowWebView.LoadDataWithBaseURL d = w == null ? null : Shadows.shadowOf(w).getLastLoadDataWithBaseURL();
        return d == null ? "" : d.data;
    }

    /** The address the screen's web view was sent to last, or null. */
    static String webUrl(Activity a) {
        WebView w = AppRun.first(a.getWindow().getDecorView(), WebView.class);
        return w == null ? null : Shadows.shadowOf(w).getLastLoadedUrl();
    }


    static void waitForWebText(Activity a, String s) {
        AppRun.waitFor("page text " + s + " on " + a.getClass().getSimpleName(), () -> webData(a).contains(s));
    }

    /** Opens the screen that from started last (fails when none). */
    static <T extends Activity> T next(Activity from) throws Exception {
        Intent i = AppRun.nextStarted(from);
        if (i == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        return AppRun.open(i);
    }

    /** Waits until from starts a screen (after a server answer) and returns its intent. */
    static Intent waitForStart(Activity from) {
        Intent[] got = new Intent[1];
        AppRun.waitFor(from.getClass().getSimpleName() + " to start a screen", () -> (got[0] = AppRun.nextStarted(from)) != null);
        return got[0];
    }

    /** The More tab (我的) of the main screen, logged in with the given account. */
    static Activity more(String phone, String password) throws Exception {
        Activity main = home();
        Activity login = AppRun.login(phone, password);
        AppRun.waitFor("login", () -> cn.bribetec.mby.common.LoginManager.isLoggedIn(login)
                && cn.bribetec.mby.data.UserSession.getInstance().getToken(false) != null);
        click(main, "我的");
        waitForText(main, "我的钱包");
        return main;
    }

    /** The app's main screen with its home page loaded: started from the launcher, behind Welcome's config check. */
    static Activity home() throws Exception {
        launch();
        Activity main = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        waitForText(main, "精选推荐");
        return main;
    }

    /** Starts the app from the launcher until Welcome has the server's config (and refuses to enter without config.dat). */
    static void launch() throws Exception {
        AppRun.launch();
    }
}
