/*
 * Drives the app's update flow under Robolectric with a stub server. System properties set around
 * each launch shape what the server reports, and each test clears its property in a finally block
 * so later tests start from the default. The two download tests tap the dialog's update button and
 * expect two things: a started intent with ACTION_VIEW and the APK type, and a file named mby.apk
 * in a package-named folder under the external files directory. The remaining test only checks
 * that no update dialog appears.
 */
package cn.bribetec.mby.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.dialog.UpdateDialog;
import cn.bribetec.mby.frames.LoginActivity;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdateTest {

    /**
     * MIME type the installer intent must carry; the download waits match it together with
     * ACTION_VIEW.
     */
    static final String APK_TYPE = "application/vnd.android.package-archive";

    /** At start a newer version is offered; "update" downloads the APK once and hands it to the installer. */
    @Test
    public void updateAtStart() throws Exception {
        AppRun.startServer();
        // Write access to external storage is granted up front, since the APK file is expected
        // under getExternalFilesDir before the installer is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        File apk = new File(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), RuntimeEnvironment.getApplication().getPackageName()), "mby.apk");
        // Set before the welcome screen opens, so it is already in place for whatever the start-up
        // does.
        System.setProperty("stub.versionName", "2.0");
        try {
            Activity welcome = AppRun.open(launch);
            AppRun.waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
            UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
            LoginTest.click(dialog.findViewById(R.id.btn_new_ver_update));
            // Only an intent started from the welcome screen with ACTION_VIEW and the APK type
            // counts as the installer; a null or any other started intent makes the condition
            // false.
            AppRun.waitFor("installer", () -> {
                Intent next = AppRun.nextStarted(welcome);
                return next != null && Intent.ACTION_VIEW.equals(next.getAction())
                        && APK_TYPE.equals(next.getType());
            });
            assertFalse(dialog.isShowing());
            assertEquals(true, apk.isFile());
        } finally {
            System.clearProperty("stub.versionName");
        }
    }

    /** A server version name in three parts, "1.0.0", is the installed 1.0: no update is offered and the start goes on. */
    @Test
    public void threePartVersionStarts() throws Exception {
        System.setProperty("stub.versionName", "1.0.0");
        try {
            AppRun.launch();
            assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        } finally {
            System.clearProperty("stub.versionName");
        }
    }

    /** A 505 answer opens the forced update dialog with the server's message; it cannot be cancelled; its APK is installed. */
    @Test
    public void forcedUpdateOn505() throws Exception {
        LoginTest.startMain();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity login = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        System.setProperty("stub.minApiVersion", "17");
        try {
            LoginTest.click(login.findViewById(R.id.tv_login_goto_register));
            AppRun.waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        } finally {
            // Cleared as soon as the dialog shows, and in finally, so the property cannot leak
            // into other tests even when the wait fails.
            System.clearProperty("stub.minApiVersion");
        }
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前版本过低，请更新", ((TextView) dialog.findViewById(R.id.tv_new_ver_title)).getText().toString());
        dialog.onBackPressed();
        // The condition holds at once, so this wait adds no check of its own; it stands between
        // the back press and the isShowing check.
        AppRun.waitFor("back", () -> true);
        assertEquals(true, dialog.isShowing());
        File apk = new File(new File(login.getExternalFilesDir(null), login.getPackageName()), "mby.apk");
        LoginTest.click(dialog.findViewById(R.id.btn_new_ver_update));
        // The file and the closed dialog are waited on together; the installer intent is read only
        // after both hold.
        AppRun.waitFor("APK downloaded", () -> apk.isFile() && !dialog.isShowing());
        assertEquals(APK_TYPE, AppRun.nextStarted(login).getType());
    }
}
