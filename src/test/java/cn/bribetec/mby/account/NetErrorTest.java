/*
 * Checks the network-error page on two paths: a launcher start with no active network, and a login
 * whose server address does not answer. The first test turns the shadow ConnectivityManager's
 * active network off and back on, clicking reload in each state. It then hands the 8001 result
 * back to the welcome screen with receiveResult so the start can continue. The second test
 * redirects AppConfig's base URLs and restores them in finally, so the static URLs do not stay
 * redirected for later tests.
 */
package cn.bribetec.mby.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.frames.NetErrorActivity;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NetErrorTest {

    /** Starting offline opens the error page; reload stays while offline, returns 8001 once online, and the start goes on. */
    @Test
    public void offlineStartRecovers() throws Exception {
        AppRun.startServer();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so the same object can be restored later; if it is null, the
        // test builds a connected Wi-Fi info instead.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity welcome = AppRun.open(launch);
        Intent it = AppRun.nextStarted(welcome);
        assertEquals(NetErrorActivity.class.getName(), it.getComponent().getClassName());

        Activity error = AppRun.open(it);
        LoginTest.click(error.findViewById(R.id.tv_net_reload));
        // While offline, the reload click must leave the error page open.
        assertFalse(error.isFinishing());
        shadowOf(cm).setActiveNetworkInfo(online != null ? online
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LoginTest.click(error.findViewById(R.id.tv_net_reload));
        assertTrue(error.isFinishing());
        assertEquals(8001, shadowOf(error).getResultCode());

        shadowOf(welcome).receiveResult(it, 8001, null);
        // Each poll moves the clock 500 ms so that delayed start steps can fire; any alert dialog
        // ends the wait, so the check does not depend on the dialog's text.
        AppRun.waitFor("the start goes on to the config check", () -> {
            AppRun.elapse(500);
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
    }

    /** Logging in while the server cannot be reached opens the error page and stays logged out. */
    @Test
    public void loginWithServerUnreachable() throws Exception {
        AppRun.startServer();
        // Every base URL now points at a loopback port; the login request below has to fail to
        // connect for the error page to open.
        AppConfig.setBaseUrls("http://127.0.0.1:9");
        try {
            Activity login = LoginTest.login(AppRun.PHONE, AppRun.PASSWORD, false);
            AppRun.waitFor("error page", () -> {
                // nextStarted can be null before the request has failed, hence the null check
                // inside the wait.
                Intent next = AppRun.nextStarted(login);
                return next != null && NetErrorActivity.class.getName().equals(next.getComponent().getClassName());
            });
            assertFalse(LoginManager.isLoggedIn(login));
        } finally {
            // Reloads the app's configured URLs even when an assertion above threw.
            AppConfig.loadUrls(RuntimeEnvironment.getApplication());
        }
    }
}
