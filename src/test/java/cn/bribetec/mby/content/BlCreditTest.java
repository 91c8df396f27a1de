/*
 * Checks where 白条 in More leads for two customers. The seeded account, which has credit, goes to
 * the web-page module at the server's 白条 login URL. A customer registered during the test, without
 * credit, gets the introduction screen instead.
 */
package cn.bribetec.mby.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.frames.BlIntroduceActivity;
import com.quabevik.libmarsview.MarsActivity;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BlCreditTest {

    /** More ▸ 白条 for a customer with credit: the server's login page for 白条 opens in the web-page module. */
    @Test
    public void openCreditFromMore() throws Exception {
        Activity main = Ui.more(AppRun.PHONE, AppRun.PASSWORD);
        Ui.click(main, "白条");
        Intent i = Ui.waitForStart(main);
        assertEquals(MarsActivity.class.getName(), i.getComponent().getClassName());
        String url = StubServer.baseUrl() + "/webapp/bl_login?cusid=1001";
        // The URL arrives in the "url" extra, with the customer id as cusid.
        assertEquals(url, i.getStringExtra("url"));
        Activity mars = AppRun.open(i);
        WebView web = AppRun.first(mars.getWindow().getDecorView(), WebView.class);
        // The module's web view must actually load that URL, not only receive it.
        assertEquals(url, Shadows.shadowOf(web).getLastLoadedUrl());
    }

    /** A customer without credit gets 白条's introduction instead. */
    @Test
    public void customerWithoutCreditReadsIntroduction() throws Exception {
        AppRun.startServer();
        // A phone number that is new on each run: with a 13-digit millisecond clock, substring(5)
        // keeps the last eight digits, giving 139 plus eight digits.
        String phone = "139" + String.valueOf(System.currentTimeMillis()).substring(5);
        boolean[] done = new boolean[1];
        // Registers through the app's own request builder and requester. A data error or failure
        // throws, and success sets the flag that waitFor polls.
        new DataRequester(HttpModule.buildRegister(phone, "654321", "李四", "新客服装厂", "杭州", phone,
                new ArrayList<>(), new ArrayList<>()), new ApiClient.ApiCallback() {
            @Override public void onSuccess(int code, String msg, Object o) { done[0] = true; }
            @Override public void onDataError(int code, String msg) { throw new AssertionError(msg); }
            @Override public void onFailure(int code) { throw new AssertionError("register " + code); }
        }).fetchAndLog();
        AppRun.waitFor("a new account", () -> done[0]);

        Activity main = Ui.more(phone, "654321");
        Ui.click(main, "白条");
        Activity intro = Ui.next(main);
        assertTrue(intro instanceof BlIntroduceActivity);
        Ui.waitForWebText(intro, "先采购，后付款");
    }
}
