/*
 * Robolectric UI tests of the orders screen, with orders placed on the stub server through
 * CartSteps and CartTest. The static helpers find the OrdersFragment page that the pager currently
 * shows. They search the activity's fragments and those fragments' child fragments, then read that
 * page's row text or status labels. Each test opens OrdersActivity with a status extra. It then
 * polls with AppRun.waitFor until the expected rows appear, and only after that asserts on them.
 */
package cn.bribetec.mby.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.frames.OrdersActivity;
import cn.bribetec.mby.frames.ProfileCartActivity;
import cn.bribetec.mby.frames.fragments.OrdersFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OrdersTest {

    /** The order list of the page the pager shows. */
    static ListView shownList(FragmentActivity a) {
        // Top-level fragments are copied into a separate list that the loop below appends to, so
        // the fragment manager's own list is only read while it is being iterated.
        java.util.List<Fragment> all = new java.util.ArrayList<>(a.getSupportFragmentManager().getFragments());
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Only one level of child fragments is searched; pages nested any deeper would not be
            // found.
            all.addAll(f.getChildFragmentManager().getFragments()); // the 订单 tab's pages
        }
        for (Fragment f : all) {
            // Several OrdersFragment pages can exist at once, one per tab. The user-visible hint
            // picks the page on screen, and a page whose view is not yet created is skipped.
            if (f instanceof OrdersFragment && f.getUserVisibleHint() && f.getView() != null) {
                // The cast relies on the fragment's root view being the pull-to-refresh wrapper;
                // getRefreshableView returns the ListView inside it.
                return ((PullToRefreshListView) f.getView()).getRefreshableView();
            }
        }
        // Null means no page is shown yet; every caller treats that as an empty list.
        return null;
    }

    static String shownRows(FragmentActivity a) {
        // Layout runs before reading so that the text comes from the list's laid-out rows.
        CartSteps.layout(a);
        ListView list = shownList(a);
        // An empty string makes the callers' contains checks false, so the waits keep polling
        // instead of failing on null.
        return list == null ? "" : AppRun.visibleText(list);
    }

    /** Statuses of the rows on the shown page. */
    static java.util.List<String> statuses(FragmentActivity a) {
        java.util.List<String> out = new java.util.ArrayList<>();
        ListView list = shownList(a);
        // Only the list's attached children are read, which are the rows on screen rather than
        // every adapter item. A null list yields an empty result.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView s = list.getChildAt(i).findViewById(R.id.tv_orders_right2);
            // Children without the status view are skipped rather than failing the lookup.
            if (s != null) {
                out.add(s.getText().toString());
            }
        }
        return out;
    }

    static View shownRow(FragmentActivity a, String marker) {
        CartSteps.layout(a);
        return CartSteps.row(a, shownList(a), marker);
    }

    static OrdersActivity openOrders(int status) throws Exception {
        // The status number goes into BD_ORDER_STATUS; these tests pass 2 for 待付款 and 5 for 已取消.
        return AppRun.open(new Intent(RuntimeEnvironment.getApplication(), OrdersActivity.class).putExtra("BD_ORDER_STATUS", status));
    }

    /** My orders by status: the status picked on entry, then other tabs; each page lists only its status, 待审核 the new order. */
    @Test
    public void browseOrdersByStatus() throws Exception {
        CartSteps.startAndLogin();
        // The new order holds product 101 with quantity 11, so its row shows 数量：11.0米.
        CartSteps.placeOrder(CartTest.line(101, 11));
        OrdersActivity orders = openOrders(2); // 待付款
        AppRun.waitFor("the unpaid orders", () -> shownRows(orders).contains("数量：11.0米"));
        // This guards against the loop below passing on an empty page.
        assertFalse(statuses(orders).isEmpty());
        for (String s : statuses(orders)) {
            assertEquals("待付款", s);
        }

        CartTest.click(CartSteps.withText(orders.getWindow().getDecorView(), "已完成").get(0));
        // The wait ends only when rows exist and none is 待付款, which means the previous tab's rows
        // have been replaced.
        AppRun.waitFor("the completed orders", () -> !statuses(orders).isEmpty() && !statuses(orders).contains("待付款"));
        for (String s : statuses(orders)) {
            assertEquals("已完成", s);
        }
        assertTrue(shownRows(orders).contains("再来一单"));

        CartTest.click(CartSteps.withText(orders.getWindow().getDecorView(), "待审核").get(0));
        AppRun.waitFor("the new order awaiting review", () -> shownRows(orders).contains("数量：11.0米"));
        assertFalse(statuses(orders).contains("已完成")); // the seed's completed orders were reviewed
    }

    /** Buy a cancelled order again (its lines replace those in the cart), then delete it. */
    @Test
    public void buyAgainAndDelete() throws Exception {
        CartSteps.startAndLogin();
        // The returned order id is used to cancel the order now and to look it up after deletion.
        long id = CartSteps.placeOrder(CartTest.line(104, 17), CartTest.line(106, 13));
        CartSteps.send(HttpModule.buildOrderCancel(id, "1"));
        // Product 104 is put in the cart with quantity 2 first, so after buying again the cart
        // line shows whether the order's 17 replaced it or was added to it.
        CartSteps.send(HttpModule.buildShoppingOperate(new cn.bribetec.mby.data.BaseData[]{CartTest.line(104, 2)}, 1));
        OrdersActivity orders = openOrders(5); // 已取消
        AppRun.waitFor("the cancelled order", () -> shownRows(orders).contains("数量：17.0米"));

        CartTest.click(shownRow(orders, "数量：17.0米").findViewById(R.id.tv_orders_again));
        AppRun.waitFor("the again question", () -> CartSteps.dialogWith(R.id.btn_right) != null);
        CartTest.click(CartSteps.dialogWith(R.id.btn_right).findViewById(R.id.btn_right)); // cover
        AppRun.waitFor("the cart", () -> {
            // nextStarted gives the intent that the orders screen launched; the wait succeeds once
            // it targets ProfileCartActivity.
            Intent next = AppRun.nextStarted(orders);
            return next != null && next.getComponent().getClassName().equals(ProfileCartActivity.class.getName());
        });
        // The value is 17 and not 19, so the order's line replaced the cart's earlier 2 instead of
        // being added to it.
        assertEquals(17.0, ((Number) CartTest.cartLine(104).get("number")).doubleValue(), 0);
        assertEquals(13.0, ((Number) CartTest.cartLine(106).get("number")).doubleValue(), 0);

        // The orders activity is still open after launching the cart, so the same cancelled row
        // can be tapped again.
        CartTest.click(shownRow(orders, "数量：17.0米").findViewById(R.id.tv_orders_delete));
        AppRun.waitFor("the delete question", () -> CartSteps.dialogWith(R.id.btn_right) != null);
        CartTest.click(CartSteps.dialogWith(R.id.btn_right).findViewById(R.id.btn_right));
        AppRun.waitFor("the delete", () -> "删除成功".equals(CartSteps.toast()));
        // The stub server no longer holds the order once the success toast has appeared.
        assertNull(CartSteps.order(id));
        AppRun.waitFor("the deleted order gone from the list", () -> !shownRows(orders).contains("数量：17.0米"));
        assertNotNull(orders);
    }
}
