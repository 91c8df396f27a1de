/*
 * Drives the main screen's bottom bar against the test server. While logged in it seeds one cart
 * line and one placed order, then logs out so that the 下单 tab has to pass through the login
 * screen. The login answer is handed back by hand. After that the cart tab is checked for its row,
 * its total and its two buttons, and the 订单 tab for the placed order.
 */
package cn.bribetec.mby.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.frames.LoginActivity;
import cn.bribetec.mby.frames.MainActivity;
import cn.bribetec.mby.frames.ManualActivity;
import cn.bribetec.mby.frames.NewShopOrderActivity;
import cn.bribetec.mby.frames.fragments.CartFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainTabsTest {

    /** The bottom bar's 下单 tab is the cart (with the manual-order button), also after its login gate; its 订单 tab lists my orders. */
    @Test
    public void cartAndOrderTabs() throws Exception {
        CartSteps.startAndLogin();
        // Emptying the cart first leaves the six-unit line as its only content, so the total
        // checked later counts nothing else.
        CartSteps.emptyCart();
        CartSteps.send(HttpModule.buildShoppingOperate(new BaseData[]{CartTest.line(102, 6)}, 1));
        long id = CartSteps.placeOrder(CartTest.line(105, 31));
        // Logging out here is what makes the tab tap start the login screen instead of showing the
        // cart.
        LoginManager.clearLoginState(RuntimeEnvironment.getApplication(), true);
        MainActivity main = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

        // Logged out, 下单 asks for a login first; its result 101 opens the tab with the server's lines.
        CartTest.click(main.findViewById(R.id.tab_bottom_btn_order));
        Intent toLogin = AppRun.nextStarted(main);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The session is restored before the result arrives, so the cart that the tab loads
        // belongs to the logged-in account.
        AppRun.loginSeed();
        // Robolectric only records the started login screen, so its result is delivered to the
        // main screen against the very intent it launched.
        shadowOf(main).receiveResult(toLogin, 101, null);
        AppRun.waitFor("the cart tab", () -> main.getCurrentFragment() instanceof CartFragment
                && CartSteps.text(main).contains("MB-1002"));
        View tab = main.getCurrentFragment().getView();
        ListView list = ((PullToRefreshListView) tab.findViewById(R.id.lv_cart)).getRefreshableView();
        CartTest.click(CartSteps.row(main, list, "MB-1002").findViewById(R.id.cb_single_select));
        assertTrue(CartSteps.text(main), CartSteps.text(main).contains("合计：¥111.00")); // 18.50 x 6
        CartTest.click(tab.findViewById(R.id.tv_opb_right_1st));
        assertEquals(NewShopOrderActivity.class.getName(), AppRun.nextStarted(main).getComponent().getClassName());
        CartTest.click((View) CartSteps.withText(tab, "手工单").get(0).getParent()); // icon and label in one button
        assertEquals(ManualActivity.class.getName(), AppRun.nextStarted(main).getComponent().getClassName());

        // The button with this id leads to the orders tab, where the 31-unit order placed at the
        // start is expected as a 待付款 row.
        CartTest.click(main.findViewById(R.id.tab_bottom_btn_cart));
        AppRun.waitFor("the orders tab", () -> OrdersTest.shownRows(main).contains("数量：31.0米"));
        assertTrue(OrdersTest.shownRows(main).contains("待付款"));
        assertTrue(CartSteps.order(id) != null);
    }
}
