/*
 * Logs in with the seed account and opens the wallet from the More tab. It checks a coupon's
 * detail dialog, then switches to the red packet records and opens a used record's note and a
 * record's detail dialog, closing each dialog before the next tap.
 */
package cn.bribetec.mby.content;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WalletTest {

    /** More ▸ 我的钱包: coupons and their details; red packet records, a record's details and its note. */
    @Test
    public void viewCouponsAndRedPackets() throws Exception {
        Activity main = Ui.more(AppRun.PHONE, AppRun.PASSWORD);
        Ui.click(main, "我的钱包");
        Activity wallet = Ui.next(main);
        Ui.waitForText(wallet, "满1000减50");
        assertTrue(Ui.text(wallet).contains("新客红包"));

        Ui.click(wallet, "满1000减50");
        // The validity text arrives after a server answer, so it is waited for. The terms come as
        // HTML in the dialog's web view.
        Ui.waitForDialogText("2024-03-01——2024-12-31");
        assertTrue(Ui.webData(Ui.dialog()).contains("单笔订单满1000元可用"));
        Ui.click(Ui.dialog(), "关闭");

        Ui.click(wallet, "已提现");
        Ui.waitForText(wallet, "签到红包");
        String t = Ui.text(wallet);
        assertTrue(t, t.contains("开春红包") && t.contains("2024-03-02") && t.contains("30") && t.contains("已使用"));

        Ui.click(wallet, "已使用");
        assertTrue(AppRun.visibleText(Ui.dialog()).contains("订单抵扣"));
        Ui.click(Ui.dialog(), "关闭");
        Ui.click(wallet, "签到红包");
        Ui.waitForDialogText("2024-03-08——2024-04-08");
        assertTrue(Ui.webData(Ui.dialog()).contains("签到奖励红包"));
    }
}
