package cn.bribetec.mby.shops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;


import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.R;
import cn.bribetec.mby.frames.MainActivity;
import cn.bribetec.mby.frames.MbyShopWebActivity;

/** What the shop tests do as a user would: tap a view found by its text, tap a list row, read a page. */
final class ShopsKit {

    private ShopsKit() {
    }

    /**
     * Starts the app from its launcher as AppHost does: Welcome fetches the server's 'global' settings, then
     * refuses to enter for want of config.dat, so the run goes on behind that check. Logs the seed account in.
     */
    static void startApp() throws Exception {
        AppRun.launch();
        AppRun.loginSeed();
    }

    /** The first visible TextView under root whose text contains s, or null. */
    static TextView findText(View root, String s) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), s);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Taps v (or the nearest clickable view holding it) after the app's 500 ms double-tap guard. */
    static void tap(View v) {
        pause();
        View c = v;
        while (!c.isClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        c.performClick();
        AppRun.elapse(10);
    }

    /** Taps the view showing text s on screen a. */
    static void tapText(Activity a, String s) {
        TextView t = findText(a.getWindow().getDecorView(), s);
        if (t == null) {
            throw new AssertionError("no view shows " + s + " on\n" + AppRun.visibleText(a.getWindow().getDecorView()));
        }
        tap(t);
    }

    /** Taps row position of a list or grid as a finger would. */
    static void tapRow(AdapterView<?> list, int position) {
        pause();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppRun.elapse(10);
    }

    /** Waits for a toast with text s. */
    static void waitForToast(String s) {
        AppRun.waitFor("toast " + s, () -> s.equals(ShadowToast.getTextOfLatestToast()));
    }


    private static void pause() {
        AppRun.pace();
    }

    /** Starts the app, opens the More tab and its member shop centre entry; returns the web shop screen. */
    static Activity openCentre() throws Exception {
        ShopsKit.startApp();
        Activity main = AppRun.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class));
        ShopsKit.tap(main.findViewById(R.id.tab_bottom_btn_more));
        View entry = main.findViewById(R.id.ll_more_member_shop_center);
        AppRun.waitFor("member shop centre entry", () -> entry.isShown());
        ShopsKit.tap(entry);
        AppRun.waitFor("access_key", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = AppRun.nextStarted(main);
        assertEquals(MbyShopWebActivity.class.getName(), next.getComponent().getClassName());
        Activity centre = AppRun.open(next);
        WebView web = centre.findViewById(R.id.wv_shop_webview);
        assertEquals("http://127.0.0.1:18080/webshop/?username=13800138000&access_key=ak13800138000&app=android",
                shadowOf(web).getLastLoadedUrl());
        return centre;
    }

    /** Calls a JavaScript bridge of the web view as the page's script would. */
    static void bridge(WebView web, String name, String method, String arg) throws Exception {
        Object o = shadowOf(web).getJavascriptInterface(name);
        java.lang.reflect.Method m = o.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(o, arg);
        AppRun.elapse(10);
    }
}
