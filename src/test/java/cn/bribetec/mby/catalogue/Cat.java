package cn.bribetec.mby.catalogue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.frames.MainActivity;
import stubserver.StubServer;

/** Helpers of the catalogue tests. */
final class Cat {

    private Cat() {
    }

    /** Starts the replacement server (any port given by -Dstub.port) and points the app at it. */
    static void server() {
        AppRun.startServer();
        AppConfig.setBaseUrls(StubServer.baseUrl());
    }

    /** Starts the app from its launcher (Welcome loads the server's 'global' config) and opens the main screen behind its config check. */
    static MainActivity main() throws Exception {
        server();
        Activity welcome = AppRun.launch();
        Intent next = AppRun.nextStarted(welcome);
        return AppRun.open(next != null ? next : new Intent(welcome, MainActivity.class));
    }

    /** A user's tap: the app ignores taps closer than 500 ms apart (AppUtils.tryAcquireClick). */
    static void tap(View v) {
        pause();
        v.performClick();
        AppRun.waitFor("tap", () -> true);
    }

    /** Taps the row or button that shows text (the nearest clickable view holding it). */
    static void tapText(Activity a, String text) {
        tapText(a.getWindow().getDecorView(), text);
    }

    static void tapText(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no view shows " + text + "; the screen shows:\n" + AppRun.visibleText(root));
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        tap(v);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }


    /** Every view under v with an id. */
    static java.util.List<View> all(View v, int id) {
        java.util.List<View> out = new java.util.ArrayList<>();
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.addAll(all(((android.view.ViewGroup) v).getChildAt(i), id));
            }
        }
        return out;
    }

    /** Types text into a box and presses the keyboard's search key. */
    static void search(android.widget.EditText box, String text) {
        box.setText(text);
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        AppRun.waitFor("search", () -> true);
    }

    /** The buttons a screen adds to its title bar, in the order it adds them. */
    static java.util.List<View> barButtons(Activity a, int titleBarId) {
        android.view.ViewGroup bar = (android.view.ViewGroup) ((cn.bribetec.mby.controls.TitleBar) a.findViewById(titleBarId)).getTitleBar();
        java.util.List<View> out = new java.util.ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.LinearLayout && bar.getChildAt(i).hasOnClickListeners()) {
                out.add(bar.getChildAt(i));
            }
        }
        return out;
    }

    /** Taps the n-th home item after the group title (n = 1 is the group's first item). */
    static void tapHomeItem(Activity main, String groupTitle, int n) {
        waitText(main, groupTitle);
        android.view.ViewGroup rv = main.findViewById(cn.bribetec.mby.R.id.rv_home);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (AppRun.visibleText(rv.getChildAt(i)).equals(groupTitle + "\n")) {
                tap(rv.getChildAt(i + n));
                return;
            }
        }
        throw new AssertionError("no home group " + groupTitle);
    }

    /** A tap on an adapter row. */
    static void tapItem(AdapterView<?> list, int position) {
        pause();
        list.performItemClick(null, position, position);
        AppRun.waitFor("tap", () -> true);
    }

    static void pause() {
        AppRun.pace();
    }

    /** Waits until the screen shows s, letting frames pass so that lists lay out new rows. */
    static void waitText(Activity a, String s) {
        try {
            AppRun.waitFor("text " + s, () -> {
                AppRun.elapse(20);
                return text(a).contains(s);
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the screen shows:\n" + text(a) + dump(a.getWindow().getDecorView(), ""));
        }
    }

    static String dump(android.view.View v, String ind) {
        StringBuilder b = new StringBuilder(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "") + "\n");
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  "));
        return b.toString();
    }

    static String text(Activity a) {
        return AppRun.visibleText(a.getWindow().getDecorView());
    }

    /** Waits for the next screen a started and opens it. */
    static <T extends Activity> T next(Activity a) throws Exception {
        Intent[] got = new Intent[1];
        AppRun.waitFor("a screen started from " + a.getClass().getSimpleName(), () -> (got[0] = AppRun.nextStarted(a)) != null);
        return AppRun.open(got[0]);
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
