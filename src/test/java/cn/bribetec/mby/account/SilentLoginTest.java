/*
 * Checks that the app logs the seed account in again without showing the login screen: at start
 * when the password was remembered, and when a request fails on an expired token. The token-expiry
 * tests first log in through LoginTest.loginSeed and then replace the token with "expired", so
 * that saveQq's profile save is sent with a token the stub server rejects. With remember-me on,
 * the save still reaches the server and the token changes. Without it, the login screen opens and
 * the session ends logged out.
 */
package cn.bribetec.mby.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.frames.LoginActivity;
import cn.bribetec.mby.frames.PersonActivity;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SilentLoginTest {

    /** A remembered account is logged in again silently when the app starts. */
    @Test
    public void atStartWhenRemembered() throws Exception {
        LoginTest.loginSeed(true);
        // The token from the first login; startMain must produce a different one, which shows that
        // a new login ran rather than the old token being kept.
        String before = UserSession.getInstance().getToken(false);
        LoginTest.startMain();
        AppRun.waitFor("a fresh token", () -> UserSession.getInstance().getToken(false) != null
                && !before.equals(UserSession.getInstance().getToken(false)));
    }

    /** A 401 inside DataRequester logs in again and resends the request once; the change is saved. */
    @Test
    public void expiredTokenIsRenewedAndTheRequestResent() throws Exception {
        LoginTest.loginSeed(true);
        UserSession.getInstance().setToken("expired");
        // A new QQ value on each run, so the server check below cannot match an earlier run.
        PersonActivity person = saveQq("q" + System.nanoTime());
        String qq = ((EditText) person.findViewById(R.id.et_person_qq2)).getText().toString();
        AppRun.waitFor("saved", () -> person.getString(R.string.OPERATE_SUCCESS).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(qq, LoginTest.serverAccount(AppRun.PHONE).get("qq"));
        // The session must now hold the renewed token, not the one set above.
        assertNotEquals("expired", UserSession.getInstance().getToken(false));
    }

    /** Without a remembered password the silent login fails (402) and the login screen opens. */
    @Test
    public void failedSilentLoginOpensLogin() throws Exception {
        LoginTest.loginSeed(false);
        UserSession.getInstance().setToken("expired");
        PersonActivity person = saveQq("q" + System.nanoTime());
        AppRun.waitFor("login screen", () -> {
            Intent next = AppRun.nextStarted(person);
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(LoginManager.isLoggedIn(person));
    }

    static PersonActivity saveQq(String qq) throws Exception {
        PersonActivity person = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), PersonActivity.class));
        ((EditText) person.findViewById(R.id.et_person_qq2)).setText(qq);
        // The title bar's right view is the save action that sends the profile to the server.
        LoginTest.click(((TitleBar) person.findViewById(R.id.tb_person)).getRightView());
        return person;
    }
}
