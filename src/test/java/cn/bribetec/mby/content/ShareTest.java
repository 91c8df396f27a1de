/*
 * Opens a news page or a storefront, taps the share icon at the right end of its title bar, picks
 * a channel in the share dialog, and checks the chooser the screen started for a result. The
 * wrapped send intent's subject, type and text are checked per channel. For news shares, the stub
 * server's log must also gain one share entry for the seed phone per share.
 */
package cn.bribetec.mby.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.ShopCenterHomeActivity;
import stubserver.StubServer;

/** A news page shared: the share dialog's channels hand the page to Android's share sheet, and the share is told to the server. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShareTest {

    /**
     * Counts the share entries the stub server logged for the seed account's phone. Tests compare
     * this against a count taken before sharing, so entries from earlier steps do not matter.
     */
    private static long shares() {
        return StubServer.store().log().stream().filter(e -> "share".equals(e.get("what")) && AppRun.PHONE.equals(e.get("user"))).count();
    }

    private static Intent share(Activity news, String channel) {
        return share(news, R.id.tb_info_content, "春夏面料流行趋势", channel);
    }

    private static Intent share(Activity news, int titleBar, String subject, String channel) {
        ViewGroup bar = (ViewGroup) ((TitleBar) news.findViewById(titleBar)).getTitleBar();
        Ui.tap(bar.getChildAt(bar.getChildCount() - 1)); // the share icon
        Ui.click(Ui.dialog(), channel);
        // Takes the next activity the screen started for a result, so each call to share consumes
        // one start. The chooser must wrap an ACTION_SEND intent under EXTRA_INTENT.
        ShadowActivity.IntentForResult sent = shadowOf(news).getNextStartedActivityForResult();
        assertEquals(20112, sent.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, sent.intent.getAction());
        Intent send = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send;
    }

    @Test
    public void shareNewsPage() throws Exception {
        Activity main = Ui.home();
        Ui.loginSeed();
        Ui.click(main, "行业资讯");
        Activity news = Ui.next(main);
        Ui.waitForWebText(news, "全棉府绸与有机棉最受欢迎");
        // Taken once the page has loaded, so only the shares below are counted against it.
        long before = shares();
        String web = StubServer.baseUrl() + "/webapp/";

        Intent wechat = share(news, "微信好友");
        assertEquals("text/plain", wechat.getType());
        assertEquals("今年春夏，天然纤维面料继续走俏。\n" + web + "index_listdetail?title=zixun&id=1", wechat.getStringExtra(Intent.EXTRA_TEXT));
        // Polled with waitFor rather than asserted right away, and the count must reach exactly
        // one above the baseline.
        AppRun.waitFor("the share told to the server", () -> shares() == before + 1);

        Intent qq = share(news, "QQ");
        // The two channels differ only in the page path of the shared link: index_listdetail for
        // the first and spread_listdetail for QQ.
        assertEquals("今年春夏，天然纤维面料继续走俏。\n" + web + "spread_listdetail?title=zixun&id=1", qq.getStringExtra(Intent.EXTRA_TEXT));
        AppRun.waitFor("the second share told to the server", () -> shares() == before + 2);
    }

    /** A storefront shared to QQ: the share sheet gets the shop's name and its home page. */
    @Test
    public void shareStorefrontToQq() throws Exception {
        Ui.home();
        // The storefront is opened directly with shop id 1 instead of being navigated to. home()
        // runs first so the app is already launched.
        Activity shop = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ShopCenterHomeActivity.class)
                .putExtra("STR_LOCAL_SHOP_ID", "1"));
        AppRun.waitForText(shop, "杭州四季青面料档口");
        Intent qq = share(shop, R.id.tb_shop_center_home, "杭州四季青面料档口", "QQ");
        assertEquals("image/*", qq.getType()); // with the shop's picture
        assertEquals("店铺精选热卖中\n" + StubServer.baseUrl() + "/webapp/homePage?shopid=1", qq.getStringExtra(Intent.EXTRA_TEXT));
    }
}
