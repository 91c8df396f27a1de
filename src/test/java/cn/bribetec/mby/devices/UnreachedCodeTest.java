/*
 * Starts two app pieces directly in Robolectric and checks what they do. One test hosts a
 * MarsFragment in a bare FragmentActivity with a "url" argument pointing at the local server and
 * checks its web view loaded that URL. The other logs in, installs CrashHandler as the default
 * uncaught-exception handler, and invokes its handleException with an exception. It then expects
 * exactly one crash log under the package-named external storage directory, holding the exception
 * and a versionName line, and the user logged out. The previous default handler is restored
 * afterwards so later tests in the same JVM do not inherit it.
 */
package cn.bribetec.mby.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.quabevik.libmarsview.MarsFragment;
import com.quabevik.libmarsview.webview.MarsWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.CrashHandler;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.LoginManager;
import stubserver.StubServer;

/** MarsFragment and CrashHandler, which nothing in a release build reaches, work when started. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UnreachedCodeTest {

    @Test
    public void marsFragmentLoadsItsPage() throws Exception {
        AppRun.startServer();
        String url = StubServer.baseUrl() + "/webapp/temp_integral_rules";
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MarsFragment fragment = new MarsFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        // commitNow runs the transaction at once, so getView is non-null on the next line even
        // though the looper is paused.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        MarsWebView web = (MarsWebView) fragment.getView().findViewById(R.id.mars_web_view_content);
        assertNotNull(web);
        // The web view must have loaded exactly the URL passed in the "url" argument.
        assertEquals(url, web.getUrl());
    }

    @Test
    public void crashHandlerRecordsACrashAndLogsOut() throws Exception {
        // Logging in first is what lets the final check prove that the handler logged the user
        // out.
        AppRun.loginSeed();
        // A phone with its storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Kept so the finally block can put the original handler back whatever the assertions do.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Debug builds install it when the app starts (MBYApplication.onCreate).
            CrashHandler handler = CrashHandler.getInstance();
            handler.init(RuntimeEnvironment.getApplication());
            // init installs the handler itself as the thread default.
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
            // What it does with a crash before it ends the process (which a test cannot let it do).
            boolean handled = ReflectionHelpers.callInstanceMethod(handler, "handleException",
                    ReflectionHelpers.ClassParameter.from(Throwable.class, new IllegalStateException("boom")));
            // handleException reports true for the exception it was given.
            assertTrue(handled);
            File dir = new File(Environment.getExternalStorageDirectory(),
                    RuntimeEnvironment.getApplication().getPackageName());
            // Only crash-*.log files count; expecting exactly one means the directory must hold no
            // earlier crash log.
            File[] logs = dir.listFiles((d, n) -> n.startsWith("crash-") && n.endsWith(".log"));
            assertNotNull(logs);
            assertEquals(1, logs.length);
            String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
            // The whole log becomes the failure message so a mismatch shows what was written.
            assertTrue(log, log.contains("java.lang.IllegalStateException: boom") && log.contains("versionName="));
            assertFalse(LoginManager.isLoggedIn(RuntimeEnvironment.getApplication()));
        } finally {
            // Restoring here keeps the handler from outliving this test even when an assertion
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
