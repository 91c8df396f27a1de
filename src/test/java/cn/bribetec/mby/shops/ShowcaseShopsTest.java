/*
 * Drives the showcase-shop flow against the stub server: MainActivity's entry leads to the shop
 * grid in LocalShopsActivity, then to one shop's page in LocalShopContentActivity, then to that
 * page's share action. Before opening each screen, the test checks the Intent that the previous
 * screen started. The screens share nothing but the stub server's store, whose log the share check
 * reads for the AppRun.PHONE user.
 */
package cn.bribetec.mby.shops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.dialog.ShareDialog;
import cn.bribetec.mby.frames.LocalShopContentActivity;
import cn.bribetec.mby.frames.LocalShopsActivity;
import cn.bribetec.mby.frames.MainActivity;
import stubserver.StubServer;

/** Browse showcase shops: home entry, the shop grid ('shop_display'), one shop's page ('shop_display_detail') and its share ('share'). */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShowcaseShopsTest {

    @Test
    public void browseShowcaseShopsOpenOneAndShareIt() throws Exception {
        ShopsKit.startApp();
        Activity main = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        AppRun.waitForText(main, "展示店铺");
        ShopsKit.tapText(main, "展示店铺");
        Intent next = AppRun.nextStarted(main);
        assertEquals(LocalShopsActivity.class.getName(), next.getComponent().getClassName());

        Activity shops = AppRun.open(next);
        AppRun.waitForText(shops, "柯桥精品面料店");
        String grid = AppRun.visibleText(shops.getWindow().getDecorView());
        assertTrue(grid, grid.contains("杭州四季青面料档口"));
        assertFalse("a shop not on display is listed", grid.contains("广州中大布行"));
        GridView gv = ((PullToRefreshGridView) shops.findViewById(R.id.gv_local_shop)).getRefreshableView();
        // The test doesn't fix the grid's row order. It taps row 0 when the first child holds the
        // target shop's text and row 1 otherwise. The shop tapped must carry id 2, as the next
        // asserts show.
        int row = ShopsKit.findText(gv.getChildAt(0), "柯桥") != null ? 0 : 1;
        ShopsKit.tapRow(gv, row);
        next = AppRun.nextStarted(shops);
        assertEquals(LocalShopContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2L, next.getLongExtra("STR_LOCAL_SHOP_ID", 0));

        Activity content = AppRun.open(next);
        WebView web = content.findViewById(R.id.wv_local_shop_webview);
        // The shop body reaches the WebView through loadDataWithBaseURL after a server reply, so
        // the test waits for the shadow to record a call before it reads the data.
        AppRun.waitFor("shop page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("现货充足，支持打样"));

        // The count is taken before the tap so the wait below needs exactly one new share entry.
        // For example, 4 before means the wait ends at 5.
        int shares = shareCount();
        ViewGroup bar = (ViewGroup) ((TitleBar) content.findViewById(R.id.tb_local_shop_content)).getTitleBar();
        // The share button is taken to be the title bar's last child.
        ShopsKit.tap(bar.getChildAt(bar.getChildCount() - 1));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ShareDialog && d.isShowing());
        AppRun.waitFor("share recorded", () -> shareCount() == shares + 1);
    }

    private static int shareCount() {
        // Counts the stub log entries whose 'what' is "share" and whose 'user' equals
        // AppRun.PHONE. Shares by other users or other kinds of entry are left out.
        return (int) StubServer.store().log().stream().filter(x -> "share".equals(x.get("what")) && AppRun.PHONE.equals(x.get("user"))).count();
    }
}
