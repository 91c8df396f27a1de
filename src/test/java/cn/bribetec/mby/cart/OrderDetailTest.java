/*
 * Covers the order detail screen reached from the all-orders list. It tests contacting the shop
 * under the call permission, paying with 白条, bank details and cancelling, and a cancel that finds
 * the order already gone. It also tests receipt and ratings, and refreshes that pick up changes
 * made on the server. openDetail opens the list, taps the row showing a marker text and builds the
 * detail from the intent that tap started; operate checks the main action button and taps it.
 * Server state is set up through CartSteps or by editing the StubServer store directly, and
 * results are read back from that store by order id.
 */
package cn.bribetec.mby.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.OrderRateView;
import cn.bribetec.mby.frames.OrderDetailActivity;
import cn.bribetec.mby.frames.OrdersActivity;
import com.quabevik.libmarsview.MarsActivity;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OrderDetailTest {

    /** From my orders (all), taps the order whose row shows marker and opens its detail. */
    static OrderDetailActivity openDetail(String marker) throws Exception {
        // Index 0 opens the list with every order, so the marker is found whatever the order's
        // state.
        OrdersActivity orders = OrdersTest.openOrders(0);
        AppRun.waitFor("the order row", () -> OrdersTest.shownRows(orders).contains(marker));
        ListView list = OrdersTest.shownList(orders);
        View row = OrdersTest.shownRow(orders, marker);
        AppRun.pace();
        // Clicking through the list's item click, with the row's real position, runs the same
        // handler that a tap on the row would.
        list.performItemClick(row, list.getPositionForView(row), 0);
        AppRun.waitFor("the detail", () -> {
            // Peeking leaves the intent queued, so nextStarted below still gets it to build the
            // detail.
            Intent next = shadowOf(orders).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(OrderDetailActivity.class.getName());
        });
        OrderDetailActivity detail = AppRun.open(AppRun.nextStarted(orders));
        // Waiting for the marker on the detail itself means its data has loaded before the caller
        // inspects it.
        AppRun.waitForText(detail, marker);
        return detail;
    }

    static void operate(OrderDetailActivity detail, String label) throws InterruptedException {
        // Checks the label and visibility before tapping, so a test whose order is in the wrong
        // state fails here rather than triggering another action.
        TextView op = detail.findViewById(R.id.tv_order_operate);
        assertEquals(label, op.getText().toString());
        assertTrue(op.isShown());
        CartTest.click(op);
    }

    /** The user's answer to the screen's last permission request, handed back as the system does. */
    static void answerPermissions(Activity a, boolean grant) {
        // Answers the most recent request only.
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        // Each requested permission gets one result, and all results are the same: two permissions
        // denied give {DENIED, DENIED}.
        int[] results = new int[ask.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting also marks the permissions as held by the application, so the screen's
            // later permission checks pass.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Sending the answer through dispatchActivityResult with the requestPermissions prefix
        // delivers it to the activity's permission callback under the original request code.
        ReflectionHelpers.callInstanceMethod(a, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, ask.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer),
                ClassParameter.from(String.class, "answer"));
    }

    static long type(long id) {
        // Reads the order's type from the server store; the order must exist there.
        return ((Number) CartSteps.order(id).get("type")).longValue();
    }

    /** Order detail: lines and costs, contact the shop (QR and dial), pay with 白条 after the pay-type check. */
    @Test
    public void detailContactAndPay() throws Exception {
        CartSteps.startAndLogin();
        long id = CartSteps.placeOrder(CartTest.line(102, 9));
        OrderDetailActivity detail = openDetail("数量：9.0米");
        String screen = CartSteps.text(detail);
        assertTrue(screen, screen.contains("订单号：" + id));
        assertTrue(screen, screen.contains("待付款"));
        assertTrue(screen, screen.contains("¥166.50")); // 18.50 x 9
        assertTrue(screen, screen.contains("张三"));

        CartTest.click(detail.findViewById(R.id.tv_order_shop_service));
        AppRun.waitFor("the shop's contacts", () -> CartSteps.dialogWith(R.id.btn_contanct_shop_tel) != null);
        TextView tel = CartSteps.dialogWith(R.id.btn_contanct_shop_tel).findViewById(R.id.btn_contanct_shop_tel);
        assertEquals("13900000002", tel.getText().toString());
        // Denies the request the screen made when it opened, so tapping the number has to ask
        // again.
        answerPermissions(detail, false); // the call permission was refused at start
        CartTest.click(tel);
        // Without it the pick asks again; the grant places the call.
        assertEquals(10111, shadowOf(detail).getLastRequestedPermission().requestCode & 0xffff);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppRun.nextStarted(detail).getAction()); // not a call yet
        answerPermissions(detail, true);
        assertEquals("tel:13900000002", AppRun.nextStarted(detail).getDataString());

        operate(detail, "去付款");
        View pay = CartSteps.popup().getContentView();
        assertTrue(pay.findViewById(R.id.cb_order_pay_bl).isShown()); // the account has 白条
        // The pay button stays disabled until a pay type is ticked.
        assertFalse(pay.findViewById(R.id.btn_order_pay_ok).isEnabled());
        CartTest.click(pay.findViewById(R.id.cb_order_pay_bl));
        CartTest.click(pay.findViewById(R.id.btn_order_pay_ok));
        // A one-slot array lets the lambda keep the intent it finds. The loop drains every started
        // intent and keeps the MarsActivity one, since other intents may be queued before it.
        Intent[] mars = new Intent[1];
        AppRun.waitFor("the 白条 page", () -> {
            for (Intent next = AppRun.nextStarted(detail); next != null; next = AppRun.nextStarted(detail)) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(MarsActivity.class.getName())) {
                    mars[0] = next;
                }
            }
            return mars[0] != null;
        });
        String url = mars[0].getStringExtra("url");
        assertTrue(url, url.contains("bl_login") && url.contains("orderid=" + id));
        // Choosing 白条 is expected to leave the order with type 6 on the server.
        assertEquals(6L, type(id));
    }

    /** An order not paid in the app shows the bank details; cancelling asks for a reason from the config and sends it. */
    @Test
    public void bankDetailsAndCancel() throws Exception {
        CartSteps.startAndLogin();
        long id = CartSteps.placeOrder(3, CartTest.line(106, 21)); // to be paid at the shop
        OrderDetailActivity detail = openDetail("数量：21.0米");
        AppRun.settle(1500); // the bank details load with the screen

        operate(detail, "付尾款");
        // The 付尾款 button opens the bank details popup. It is closed before cancelling, so the next
        // popup found is the reason list.
        View bank = CartSteps.popup().getContentView();
        assertTrue(AppRun.visibleText(bank), AppRun.visibleText(bank).contains("6222 0000 0000 0000"));
        CartSteps.popup().dismiss();

        // The second action button cancels; its popup offers the reasons, and btn_bankcard_close
        // sends the chosen one.
        CartTest.click(detail.findViewById(R.id.tv_order_operate1));
        View pop = CartSteps.popup().getContentView();
        List<TextView> reason = CartSteps.withText(pop, "信息填写错误");
        ((RadioButton) reason.get(0)).performClick();
        CartTest.click(pop.findViewById(R.id.btn_bankcard_close));
        // After the cancel the store holds type 12 for the order, and the 信息填写错误 reason arrives as
        // "2".
        AppRun.waitFor("the cancel", () -> type(id) == 12);
        assertEquals("2", CartSteps.order(id).get("_reason"));
        AppRun.waitForText(detail, "已取消");
        // A cancelled order no longer offers the cancel button.
        assertFalse(detail.findViewById(R.id.tv_order_operate1).isShown());
    }

    /** Cancelling an order that is already gone on the server (210) closes the detail with result 602. */
    @Test
    public void cancelGoneOrderCloses() throws Exception {
        CartSteps.startAndLogin();
        long id = CartSteps.placeOrder(CartTest.line(103, 23));
        OrderDetailActivity detail = openDetail("数量：23.0米");
        // Cancelling on the server first means the screen's own cancel finds the order gone.
        CartSteps.send(HttpModule.buildOrderCancel(id, "1")); // cancelled elsewhere meanwhile
        CartTest.click(detail.findViewById(R.id.tv_order_operate1));
        View pop = CartSteps.popup().getContentView();
        ((RadioButton) CartSteps.withText(pop, "不想买了").get(0)).performClick();
        CartTest.click(pop.findViewById(R.id.btn_bankcard_close));
        AppRun.waitFor("the detail to close", detail::isFinishing);
        assertEquals("订单已不存在或已取消", CartSteps.toast());
        // Result 602 must carry this order's id under BD_ORDER_ID; a missing extra reads as 0 and
        // fails the comparison.
        assertEquals(602, shadowOf(detail).getResultCode());
        assertEquals(id, shadowOf(detail).getResultIntent().getLongExtra("BD_ORDER_ID", 0));
    }

    static void tapStars(View root, int id, int stars) {
        // Taps the child at position stars - 1, so stars must lie between 1 and the rating view's
        // child count; for example, 4 taps index 3.
        ViewGroup srv = root.findViewById(id);
        srv.getChildAt(stars - 1).performClick();
    }

    /** A shipped order: confirm receipt, rate the order and one product, later rate the other product. */
    @Test
    public void receiveAndRate() throws Exception {
        CartSteps.startAndLogin();
        // Two lines, so the order and one product can be rated first and the other product later.
        long id = CartSteps.placeOrder(CartTest.line(101, 25), CartTest.line(103, 26));
        // Paid and shipped are set directly in the store, so the detail opens with the receipt
        // button.
        StubServer.store().markPaid(id);
        StubServer.store().markShipped(id);
        OrderDetailActivity detail = openDetail("数量：25.0米");

        operate(detail, "确认收货");
        // Type 11 is what the store holds once receipt is confirmed.
        AppRun.waitFor("the receipt", () -> type(id) == 11);
        AppRun.waitFor("the rate button", () -> "评价订单".contentEquals(((TextView) detail.findViewById(R.id.tv_order_operate)).getText()));

        operate(detail, "评价订单");
        AppRun.waitFor("the rate page", () -> CartSteps.text(detail).contains("提交评价"));
        View rate = detail.getWindow().getDecorView();
        // Submitting before any star is tapped is refused with a toast.
        CartTest.click(rate.findViewById(R.id.tv_order_rate));
        assertEquals("请为配送和服务打分", CartSteps.toast());
        tapStars(rate, R.id.srv_delivery, 4);
        tapStars(rate, R.id.srv_service, 5);
        List<OrderRateView> rows = rows(rate);
        assertEquals(2, rows.size());
        tapStars(rows.get(0), R.id.srv_item_rate, 1); // one star still counts
        ((EditText) rows.get(0).findViewById(R.id.et_item_order_rate)).setText("颜色偏暗");
        CartTest.click(rate.findViewById(R.id.tv_order_rate));
        AppRun.waitFor("the order rating", () -> ((Number) CartSteps.order(id).get("commentType")).intValue() == 1);
        Map<String, Object> scores = (Map<String, Object>) CartSteps.order(id).get("_scores");
        assertEquals(4, ((Number) scores.get("delivery")).intValue());
        assertEquals(5, ((Number) scores.get("service")).intValue());
        // The later wait on the second line's rating reads from this same list rather than
        // fetching the order again.
        List<Map<String, Object>> lines = (List<Map<String, Object>>) CartSteps.order(id).get("orderdetail");
        assertEquals(1, ((Number) lines.get(0).get("_score")).intValue());
        assertEquals("颜色偏暗", lines.get(0).get("_remark"));
        // Only the first line was rated, so the second keeps commentType 0 and the detail later
        // offers 评价商品 for it.
        assertEquals(0, ((Number) lines.get(1).get("commentType")).intValue());

        AppRun.waitFor("the detail again with the product button", () ->
                "评价商品".contentEquals(((TextView) detail.findViewById(R.id.tv_order_operate)).getText())
                        && detail.findViewById(R.id.tv_order_operate).isShown());
        operate(detail, "评价商品");
        // The product page shows a single row, for the line still unrated.
        AppRun.waitFor("the product rate page", () -> rows(detail.getWindow().getDecorView()).size() == 1 && CartSteps.text(detail).contains("提交评价"));
        rate = detail.getWindow().getDecorView();
        assertFalse(rate.findViewById(R.id.ll_order_rate).isShown()); // the order itself is rated
        OrderRateView last = rows(rate).get(0);
        tapStars(last, R.id.srv_item_rate, 3);
        ((EditText) last.findViewById(R.id.et_item_order_rate)).setText("手感不错");
        CartTest.click(rate.findViewById(R.id.tv_order_rate));
        AppRun.waitFor("the product rating", () -> ((Number) lines.get(1).get("commentType")).intValue() == 1);
        assertEquals(3, ((Number) lines.get(1).get("_score")).intValue());
        // With every line rated, the main action button disappears.
        AppRun.waitFor("no more to rate", () -> !detail.findViewById(R.id.tv_order_operate).isShown());
    }

    /** A paid order waiting for dispatch shows no buttons; once it is shipped, a pull shows the receipt button. */
    @Test
    public void shippedOrderGetsItsButtonOnPull() throws Exception {
        CartSteps.startAndLogin();
        long id = CartSteps.placeOrder(CartTest.line(104, 27));
        StubServer.store().markPaid(id);
        OrderDetailActivity detail = openDetail("数量：27.0米");
        // Paid but not shipped, the order shows no operation bar at all.
        assertFalse(detail.findViewById(R.id.ll_order_detail_operate).isShown());
        StubServer.store().markShipped(id);
        // The shipping exists only in the store, so only a pull to refresh can bring it to the
        // screen.
        AppRun.pullDown(detail.findViewById(R.id.ptr_sv_order_detail));
        AppRun.waitFor("the receipt button", () -> detail.findViewById(R.id.tv_order_operate).isShown());
        assertEquals("确认收货", ((TextView) detail.findViewById(R.id.tv_order_operate)).getText().toString());
    }

    /** A pull that brings the order a new line shows that line's own options. */
    @Test
    @SuppressWarnings("unchecked")
    public void lineAddedOnPullShowsItsOwnOptions() throws Exception {
        CartSteps.startAndLogin();
        long id = CartSteps.placeOrder(CartTest.line(102, 29));
        OrderDetailActivity detail = openDetail("数量：29.0米");
        List<Map<String, Object>> lines = (List<Map<String, Object>>) CartSteps.order(id).get("orderdetail");
        // A copy of the first line with 31 units is appended straight to the order's line list in
        // the store.
        Map<String, Object> added = new java.util.HashMap<>(lines.get(0));
        added.put("number", 31.0);
        lines.add(added); // the shop adds a line
        AppRun.pullDown(detail.findViewById(R.id.ptr_sv_order_detail));
        AppRun.waitForText(detail, "数量：31.0米");
        ViewGroup rows = detail.findViewById(R.id.ll_order_detail_inner);
        // The second row's option popup must show that row's count, 31.0, and not the first row's
        // 29.0.
        CartTest.click(rows.getChildAt(1).findViewById(R.id.tv_product_option));
        EditText count = CartSteps.popup().getContentView().findViewById(R.id.et_product_count);
        assertEquals("31.0", count.getText().toString());
    }

    /** A payment poll still queued when the detail closes is dropped with the screen. */
    @Test
    public void pollQueuedAtCloseIsDropped() throws Exception {
        CartSteps.startAndLogin();
        CartSteps.placeOrder(CartTest.line(105, 28));
        OrderDetailActivity shown = openDetail("数量：28.0米");
        // A second detail screen is built from the same intent, so that it can be driven through
        // its lifecycle to destruction.
        ActivityController<OrderDetailActivity> closing = Robolectric.buildActivity(OrderDetailActivity.class, shown.getIntent()).setup();
        AppRun.waitForText(closing.get(), "数量：28.0米");
        // The pay-success broadcast queues a payment poll. elapse(0) runs only what is due now,
        // which leaves the poll pending.
        closing.get().sendBroadcast(new Intent("ACTION_PAY_SUCCESS"));
        AppRun.elapse(0);
        // The screen is destroyed while the poll is pending, and then two seconds are let pass.
        // The test has no assertion and passes if nothing throws.
        closing.pause().stop().destroy();
        AppRun.elapse(2000);
    }

    /**
     * Collects the shown rating rows in layout order, so index 0 is the first row on screen.
     */
    static List<OrderRateView> rows(View root) {
        List<OrderRateView> out = new java.util.ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<OrderRateView> out) {
        // A shown rating view is taken without looking inside it; any other view group is searched
        // depth first.
        if (v instanceof OrderRateView && v.isShown()) {
            out.add((OrderRateView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
