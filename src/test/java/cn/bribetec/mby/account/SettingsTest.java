/*
 * Exercises the settings screen and the two legal pages against the stub server, opening each
 * screen directly by intent. The update test runs the version check twice. The first run uses the
 * server's default version and expects an up-to-date toast. The second sets a higher version name
 * through a system property and follows the update dialog through the APK download, a permission
 * request and the install intent. The property is cleared in finally so that later tests see the
 * default version again. The legal pages are checked by the HTML passed to their WebView.
 */
package cn.bribetec.mby.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.dialog.UpdateDialog;
import cn.bribetec.mby.frames.LoginActivity;
import cn.bribetec.mby.frames.PrivacyActivity;
import cn.bribetec.mby.frames.ServiceAgreeActivity;
import cn.bribetec.mby.frames.SettingActivity;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {

    /** Settings ▸ About shows the version; Settings ▸ clear cache confirms. */
    @Test
    public void aboutAndClearCache() throws Exception {
        AppRun.startServer();
        Activity setting = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        LoginTest.click(setting.findViewById(R.id.item_setting_cache));
        // The toast is read right after the click with no wait, so it must already be shown when
        // the click returns.
        assertEquals(setting.getString(R.string.CACHE_CLEAR_SUCCESS), ShadowToast.getTextOfLatestToast());
        LoginTest.click(setting.findViewById(R.id.item_setting_about));
        AppRun.waitForText(setting, "版本：1.0");
    }

    /** Settings ▸ version: up to date says so; a newer server version offers the update, the APK lands in the app's folder and is installed. */
    @Test
    public void checkForUpdate() throws Exception {
        AppRun.startServer();
        Activity setting = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        LoginTest.click(setting.findViewById(R.id.item_setting_version));
        AppRun.waitFor("up to date", () -> setting.getString(R.string.str_no_new_ver).equals(ShadowToast.getTextOfLatestToast()));

        // The download target is mby.apk inside a folder named after the package, under the app's
        // external files directory.
        File apk = new File(new File(setting.getExternalFilesDir(null), setting.getPackageName()), "mby.apk");
        // Set before the click so the server reports 2.0, a higher version than the 1.0 that About
        // shows.
        System.setProperty("stub.versionName", "2.0");
        try {
            LoginTest.click(setting.findViewById(R.id.item_setting_version));
            AppRun.waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
            UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
            assertEquals(setting.getString(R.string.str_new_ver_title),
                    ((android.widget.TextView) dialog.findViewById(R.id.tv_new_ver_title)).getText().toString());
            LoginTest.click(dialog.findViewById(R.id.btn_new_ver_update));
            // Waits for both the file and the dialog closing, so the download has finished before
            // the permission step is checked.
            AppRun.waitFor("APK downloaded", () -> apk.isFile() && !dialog.isShowing());
            // Without write access the install step asks for it; once granted the APK goes to the installer.
            assertEquals(1002, shadowOf(setting).getLastRequestedPermission().requestCode);
            // The grant is delivered by calling the activity's callback directly with the same
            // request code it asked with.
            setting.onRequestPermissionsResult(1002, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // The started intent must carry the APK MIME type that UpdateTest defines.
            assertEquals(UpdateTest.APK_TYPE, AppRun.nextStarted(setting).getType());
        } finally {
            System.clearProperty("stub.versionName");
        }
        // Checked after the property is cleared: the downloaded file must hold data, not merely
        // exist.
        assertTrue(apk.length() > 0);
    }

    /** The user agreement and the privacy policy (from the login screen) show the server's HTML. */
    @Test
    public void agreementAndPrivacy() throws Exception {
        AppRun.startServer();
        Activity login = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        LoginTest.click(login.findViewById(R.id.tv_reg_protocol));
        Intent it = AppRun.nextStarted(login);
        assertEquals(ServiceAgreeActivity.class.getName(), it.getComponent().getClassName());
        assertPage(AppRun.open(it), "使用本应用即表示同意本协议");
        LoginTest.click(login.findViewById(R.id.tv_reg_privacy));
        it = AppRun.nextStarted(login);
        assertEquals(PrivacyActivity.class.getName(), it.getComponent().getClassName());
        assertPage(AppRun.open(it), "我们仅为提供服务收集必要的信息");
    }

    static void assertPage(Activity a, String text) {
        WebView web = a.findViewById(R.id.wv_news_webview);
        // Polls the shadow WebView's last loadDataWithBaseURL call, which stays null until the
        // page has loaded any data.
        AppRun.waitFor("page " + text, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text));
    }
}
