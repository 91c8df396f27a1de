/*
 * Drives a complete log-out through the UI: a remembered login through LoginTest.loginSeed, then
 * Main's More tab, the settings screen and its confirm dialog, and finally checks what the log-out
 * leaves behind. The login has to happen before startMain so that Main opens with a session and
 * the More tab opens directly rather than through the login gate. After confirming, the test
 * checks the stored prefs and the session token. It then checks that the cart tab sends the user
 * to LoginActivity again and that a freshly opened settings screen hides its log-out entry.
 */
package cn.bribetec.mby.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.frames.LoginActivity;
import cn.bribetec.mby.frames.MainActivity;
import cn.bribetec.mby.frames.SettingActivity;
import cn.bribetec.mby.frames.fragments.MoreFragment;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LogoutTest {

    /** More ▸ settings ▸ log out ▸ confirm: the session is cleared, the login screen opens, gated tabs ask again. */
    @Test
    public void logOut() throws Exception {
        // Logging in with remember-me on means the log-out has to actively reset SP_AUTO_LOGIN;
        // otherwise the later false check would pass trivially.
        LoginTest.loginSeed(true);
        MainActivity main = LoginTest.startMain();
        LoginTest.click(main.findViewById(R.id.tab_bottom_btn_more));
        AppRun.waitFor("More tab", () -> main.getSupportFragmentManager().findFragmentByTag(MoreFragment.class.getSimpleName()) != null);
        LoginTest.click(main.findViewById(R.id.uv_more_setting));
        Intent it = AppRun.nextStarted(main);
        assertEquals(SettingActivity.class.getName(), it.getComponent().getClassName());
        Activity setting = AppRun.open(it);

        LoginTest.click(setting.findViewById(R.id.tv_setting_logout));
        // The confirm dialog is read as the latest dialog ShadowDialog recorded, so it must be the
        // last dialog shown after the click.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(setting.getString(R.string.str_loginout_confirm), ((TextView) tip.findViewById(R.id.tv_tip)).getText().toString());
        LoginTest.click(tip.findViewById(R.id.btn_right));
        assertTrue(setting.isFinishing());
        assertEquals(LoginActivity.class.getName(), AppRun.nextStarted(setting).getComponent().getClassName());

        SharedPreferences sp = main.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE);
        assertFalse(LoginManager.isLoggedIn(main));
        // The default of true makes this pass only if the key is present and stored as false, not
        // merely missing.
        assertFalse(sp.getBoolean("SP_AUTO_LOGIN", true));
        // A null default likewise requires the key to have been written with the value "0".
        assertEquals("0", sp.getString("SP_NEW_SHOPID", null));
        assertNull(UserSession.getInstance().getToken(true));

        LoginTest.click(main.findViewById(R.id.tab_bottom_btn_cart));
        assertEquals(LoginActivity.class.getName(), AppRun.nextStarted(main).getComponent().getClassName());
        Activity settingAgain = AppRun.open(new Intent(main, SettingActivity.class));
        // Reopening settings while logged out checks that the screen itself reads the session
        // state to hide the entry.
        assertEquals(View.GONE, settingAgain.findViewById(R.id.tv_setting_logout).getVisibility());
    }
}
