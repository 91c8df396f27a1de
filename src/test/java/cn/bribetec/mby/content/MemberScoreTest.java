/*
 * Checks 会员权益 in More for the seed account: the benefit screen's level, score and rights, the
 * score details and rules pages opened as web URLs, and the behaviour when the server cannot be
 * reached.
 */
package cn.bribetec.mby.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.frames.NetErrorActivity;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MemberScoreTest {

    /** More ▸ 会员权益: level, score and rights; then the score details page and the score rules page. */
    @Test
    public void seeLevelScoreAndRules() throws Exception {
        Activity main = Ui.more(AppRun.PHONE, AppRun.PASSWORD);
        Ui.click(main, "会员权益");
        Activity benefit = Ui.next(main);
        Ui.waitForText(benefit, "下单享9.8折");
        String t = Ui.text(benefit);
        assertTrue(t, t.contains("再获得720积分即可升级为金牌会员") && t.contains("1280") && t.contains("800") && t.contains("480"));

        Ui.click(benefit, "积分明细");
        Activity details = Ui.next(benefit);
        String web = StubServer.baseUrl() + "/webapp/";
        // The details URL carries the customer id; the page text is checked by fetching that same
        // URL from the stub server.
        assertEquals(web + "temp_integral_details?cusid=1001", Ui.webUrl(details));
        assertTrue(AppRun.fetch(Ui.webUrl(details)).contains("可用积分：980"));

        Ui.click(details, "积分规则");
        Activity rules = Ui.next(details);
        assertEquals(web + "temp_integral_rules", Ui.webUrl(rules));
        assertTrue(AppRun.fetch(Ui.webUrl(rules)).contains("每消费1元积1分"));
    }

    /** With the server out of reach the score never comes: 积分明细 then does nothing (the screen stays). */
    @Test
    public void scoreDetailsTappedWithServerUnreachable() throws Exception {
        Activity main = Ui.more(AppRun.PHONE, AppRun.PASSWORD);
        // The unreachable address is set only after login, so the login itself still used the stub
        // server.
        AppConfig.setBaseUrls("http://127.0.0.1:9");
        try {
            Ui.click(main, "会员权益");
            Activity benefit = Ui.next(main);
            Intent error = Ui.waitForStart(benefit);
            // The failed load opens NetErrorActivity over the benefit screen.
            assertEquals(NetErrorActivity.class.getName(), error.getComponent().getClassName());

            Ui.click(benefit, "积分明细");
            // Without a loaded score, 积分明细 starts nothing and the benefit screen stays open.
            assertNull(AppRun.nextStarted(benefit));
            assertFalse(benefit.isFinishing());
        } finally {
            // Restores the configured server URLs even when an assertion fails, so later tests
            // reach the stub server again.
            AppConfig.loadUrls(RuntimeEnvironment.getApplication());
        }
    }
}
