/*
 * Runs the forgot-password flow end to end against the stub server. A fresh account is registered
 * straight into the server's store, then the login screen's find-password link opens
 * PwdModifyActivity, whose pager steps are located with RegisterTest's helpers. The SMS code is
 * read from the server's log, a mismatched confirmation is refused with a toast, and the matching
 * one closes the screen. Finally the new password is used to log in, which passes only if the
 * server stored it.
 */
package cn.bribetec.mby.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.DataSync;
import cn.bribetec.mby.frames.LoginActivity;
import cn.bribetec.mby.frames.PwdModifyActivity;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PasswordResetTest {

    /** Forgot password: SMS code (type 2), new password (mismatch refused); then the new password logs in. */
    @Test
    public void resetThenLogIn() throws Exception {
        AppRun.startServer();
        // The phone is 137 followed by the low eight digits of nanoTime; for example,
        // 12345678901234 gives 13778901234, so repeated runs rarely reuse an existing account.
        String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
        // Store.register is not public, so it is reached by reflection; the third argument is an
        // empty map of extra fields.
        java.lang.reflect.Method reg = stubserver.Store.class.getDeclaredMethod("register", String.class, String.class, java.util.Map.class);
        reg.setAccessible(true);
        // Holding the store's monitor keeps this registration from interleaving with any code that
        // synchronizes on the same store.
        synchronized (StubServer.store()) {
            reg.invoke(StubServer.store(), phone, "e10adc3949ba59abbe56e057f20f883e", new LinkedHashMap<String, Object>());
        }

        Activity login = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((TextView) login.findViewById(R.id.et_login_account)).setText(phone);
        // The phone typed into the login field is expected to carry over into the reset screen's
        // first step, as checked below.
        LoginTest.click(login.findViewById(R.id.tv_login_find_pwd));
        Intent it = AppRun.nextStarted(login);
        assertEquals(PwdModifyActivity.class.getName(), it.getComponent().getClassName());
        Activity reset = AppRun.open(it);
        ViewGroup pager = reset.findViewById(R.id.vp_pwd_modify);
        // The pages may not be attached yet when the screen opens, so the wait polls until the
        // page holding the phone field exists.
        AppRun.waitFor("steps", () -> RegisterTest.page(pager, R.id.et_verify_phone) != null);

        View verify = RegisterTest.page(pager, R.id.et_verify_phone);
        assertEquals(phone, ((TextView) verify.findViewById(R.id.et_verify_phone)).getText().toString());
        LoginTest.click(verify.findViewById(R.id.tv_verify_get_code));
        AppRun.waitFor("the SMS", () -> RegisterTest.sms(phone) != null);
        // Next is clicked only once the code is also in DataSync's cache under the phone number.
        AppRun.waitFor("the code kept on the device", () -> DataSync.loadCacheObject().has(phone));
        ((TextView) verify.findViewById(R.id.et_verify_code)).setText(RegisterTest.sms(phone));
        LoginTest.click(verify.findViewById(R.id.btn_reg_next_step));
        assertEquals(1, RegisterTest.currentItem(pager));

        AppRun.waitFor("password step", () -> RegisterTest.page(pager, R.id.et_reg_pwd_set) != null);
        View pwd = RegisterTest.page(pager, R.id.et_reg_pwd_set);
        ((TextView) pwd.findViewById(R.id.et_reg_pwd_set)).setText("abc888");
        ((TextView) pwd.findViewById(R.id.et_reg_pwd_confirm)).setText("abc889");
        LoginTest.click(pwd.findViewById(R.id.btn_reg_next_step));
        // The mismatch, abc888 against abc889, must not advance, and the toast is the sign checked
        // here.
        assertEquals(reset.getString(R.string.str_reg_pwd_wrong), ShadowToast.getTextOfLatestToast());
        ((TextView) pwd.findViewById(R.id.et_reg_pwd_confirm)).setText("abc888");
        LoginTest.click(pwd.findViewById(R.id.btn_reg_next_step));
        AppRun.waitFor("reset screen closes", reset::isFinishing);
        assertEquals(reset.getString(R.string.PWD_MODIFY_SUCCESS), ShadowToast.getTextOfLatestToast());

        // LoginTest.login opens a new login screen without remember-me, so only the resulting
        // session is checked.
        Activity again = LoginTest.login(phone, "abc888", false);
        AppRun.waitFor("logged in with the new password", again::isFinishing);
        assertTrue(cn.bribetec.mby.common.LoginManager.isLoggedIn(again));
    }
}
