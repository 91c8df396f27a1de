package cn.bribetec.mby.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.DataSync;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.data.DeliveryCityData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.frames.LoginActivity;
import cn.bribetec.mby.frames.MainActivity;
import cn.bribetec.mby.frames.fragments.MoreFragment;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginTest {

    /** The More tab asks for login; logging in with remember-me returns 101 and opens the More tab. */
    @Test
    public void loginFromGateOpensTheTab() throws Exception {
        MainActivity main = startMain();
        click(main.findViewById(R.id.tab_bottom_btn_more));
        Intent gate = AppRun.nextStarted(main);
        assertEquals(LoginActivity.class.getName(), gate.getComponent().getClassName());

        Activity login = AppRun.open(gate);
        ((TextView) login.findViewById(R.id.et_login_account)).setText(AppRun.PHONE);
        ((TextView) login.findViewById(R.id.et_login_pwd)).setText(AppRun.PASSWORD);
        click(login.findViewById(R.id.cb_record_pwd));
        click(login.findViewById(R.id.btn_login));
        AppRun.waitFor("login screen closes", login::isFinishing);
        assertEquals(101, shadowOf(login).getResultCode());

        SharedPreferences sp = main.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE);
        assertTrue(LoginManager.isLoggedIn(main));
        assertTrue(sp.getBoolean("SP_AUTO_LOGIN", false));
        AppRun.waitFor("password remembered", () -> AppRun.PASSWORD.equals(DataSync.loadConfigObject().optString(AppRun.PHONE)));
        assertEquals(java.util.List.of("绍兴市柯桥区轻纺城自提点"), DeliveryCityData.getInstance().getAddressNames(main)); // the account's last pickup city

        shadowOf(main).receiveResult(gate, 101, null);
        AppRun.waitFor("More tab", () -> main.getSupportFragmentManager().findFragmentByTag(MoreFragment.class.getSimpleName()) != null);
        AppRun.waitForText(main, AppRun.PHONE);
    }

    /** Runs the app from its launcher up to Welcome's config check (no config.dat ships), then opens Main behind it. */
    static MainActivity startMain() throws Exception {
        Activity welcome = AppRun.launch();
        MainActivity main = AppRun.open(new Intent(welcome, MainActivity.class));
        AppRun.elapse(1000);
        return main;
    }

    /** Logs in with the seed account through the login screen (remember-me as given) and waits for it to close. */
    static Activity loginSeed(boolean remember) throws Exception {
        Activity login = login(AppRun.PHONE, AppRun.PASSWORD, remember);
        AppRun.waitFor("login screen closes", login::isFinishing);
        if (remember) {
            AppRun.waitFor("password remembered", () -> AppRun.PASSWORD.equals(DataSync.loadConfigObject().optString(AppRun.PHONE)));
        }
        return login;
    }

    /** Opens the login screen, fills it and clicks login; returns the login screen. */
    static Activity login(String phone, String password, boolean remember) throws Exception {
        AppRun.startServer();
        Activity login = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((TextView) login.findViewById(R.id.et_login_account)).setText(phone);
        ((TextView) login.findViewById(R.id.et_login_pwd)).setText(password);
        if (remember) {
            click(login.findViewById(R.id.cb_record_pwd));
        }
        click(login.findViewById(R.id.btn_login));
        return login;
    }

    /** An account as the replacement server holds it. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> serverAccount(String phone) throws Exception {
        java.lang.reflect.Field f = stubserver.Store.class.getDeclaredField("accounts");
        f.setAccessible(true);
        return ((Map<String, Map<String, Object>>) f.get(stubserver.StubServer.store())).get(phone);
    }

    /** Clicks a view as a user would: AppUtils.tryAcquireClick drops clicks less than 500 ms (wall clock) apart. */
    static void click(View v) throws InterruptedException {
        AppRun.pace();
        v.performClick();
        AppRun.waitFor("click", () -> true);
    }

    /** A wrong password shows the server's message and leaves the user logged out. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        UserSession.getInstance().clear();
        Activity login = login(AppRun.PHONE, "000000", false);
        AppRun.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(LoginManager.isLoggedIn(login));
    }
}
