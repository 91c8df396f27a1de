package cn.bribetec.mby.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import cn.bribetec.mby.controls.TitleBar;

/**
 * Per-activity setup run from onCreate: a translucent status bar from KitKat on, which TitleBar's
 * status-bar-tall spacer fills.
 */
public class ActivityHelper {

    public static void setup(Activity activity) {
        if (hasTranslucentStatusBar()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static boolean hasTranslucentStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static int getStatusBarHeight(Context context) {
        return TitleBar.getStatusBarHeight(context);
    }
}
