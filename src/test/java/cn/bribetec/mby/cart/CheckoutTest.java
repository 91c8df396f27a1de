package cn.bribetec.mby.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.PickerView;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.frames.AddressActivity;
import cn.bribetec.mby.frames.NewShopOrderActivity;
import cn.bribetec.mby.frames.OrdersActivity;
import cn.bribetec.mby.frames.ProfileCartActivity;
import cn.bribetec.mby.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CheckoutTest {

    /**
     * From the cart with two lines selected (first x2, second x4), settles and opens the order screen.
     * Each test takes its own pair, so no earlier unpaid order of the same lines asks "order again?".
     */
    static NewShopOrderActivity checkout(long first, String firstCode, long second, String secondCode) throws Exception {
        CartSteps.startAndLogin();
        CartSteps.emptyCart();
        CartSteps.send(HttpModule.buildShoppingOperate(new BaseData[]{CartTest.line(first, 2), CartTest.line(second, 4)}, 1));
        ProfileCartActivity cart = CartTest.openCart(secondCode);
        CartTest.click(CartTest.row(cart, firstCode).findViewById(R.id.cb_single_select));
        CartTest.click(CartTest.row(cart, secondCode).findViewById(R.id.cb_single_select));
        CartTest.click(cart.findViewById(R.id.tv_opb_right_1st));
        Intent next = AppRun.nextStarted(cart);
        assertEquals(NewShopOrderActivity.class.getName(), next.getComponent().getClassName());
        NewShopOrderActivity order = AppRun.open(next);
        AppRun.waitForText(order, "合计：");
        return order;
    }

    static void pick(int picker, int ok, String item) throws Exception {
        View pop = CartSteps.popup().getContentView();
        ((PickerView) pop.findViewById(picker)).setSelected(item);
        CartTest.click(pop.findViewById(ok));
    }

    static void positive() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.elapse(0);
    }

    /** Fills the order screen: pickup, a date and time, in-app payment, the address chosen in the address list. */
    static void fill(NewShopOrderActivity order) throws Exception {
        CartTest.click(order.findViewById(R.id.et_deli_style_id));
        pick(R.id.pv_delivery_types, R.id.btn_opts_ok, "上门自提");
        CartTest.click(order.findViewById(R.id.tv_delivery_date));
        positive(); // the date
        positive(); // the time
        CartTest.click(order.findViewById(R.id.tv_pre_pay_select));
        pick(R.id.pv_prepay_types, R.id.btn_prepay_ok, "APP内微信、支付宝支付");

        CartTest.click(order.findViewById(R.id.rl_order_cfg_addr_mgr));
        Intent toAddresses = AppRun.nextStarted(order);
        assertEquals(AddressActivity.class.getName(), toAddresses.getComponent().getClassName());
        AddressActivity addresses = AppRun.open(toAddresses);
        AppRun.waitForText(addresses, "文三路100号");
        ListView list = (ListView) addresses.findViewById(R.id.lv_addr_mgr);
        CartSteps.layout(addresses);
        AppRun.pace();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(201, shadowOf(addresses).getResultCode());
        shadowOf(order).receiveResult(toAddresses, 201, shadowOf(addresses).getResultIntent());
    }

    static List<Map<String, Object>> newOrders(int before) {
        return new ArrayList<>(CartSteps.orders().subList(0, CartSteps.orders().size() - before));
    }

    /** Check out two cart lines for pickup, submit, pay now with Alipay: the stand-in answers unpaid. */
    @Test
    public void checkOutAndPayAlipay() throws Exception {
        NewShopOrderActivity order = checkout(101, "MB-1001", 105, "MB-2002");
        // 101: 18.50 x 2 + sample-cut fee 5.00 x 2; 105: 48.00 x 4
        assertTrue(CartSteps.text(order), CartSteps.text(order).contains("合计：¥239.00"));
        assertTrue(CartSteps.text(order).contains("1 杭州四季青面料档口"));
        fill(order);
        String screen = CartSteps.text(order);
        assertTrue(screen, screen.contains("上门自提"));
        assertTrue(screen, screen.contains("杭州市上城区四季青面料市场A区101")); // the pickup shop's address
        assertTrue(screen, screen.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d.*"));
        assertTrue(screen, screen.contains("张三"));

        int before = CartSteps.orders().size();
        CartTest.click(order.findViewById(R.id.btn_preorder_cfm_ok));
        AppRun.waitFor("the prepay question", () -> CartSteps.dialogWith(R.id.btn_left) != null);
        List<Map<String, Object>> made = newOrders(before);
        assertEquals(1, made.size());
        Map<String, Object> o = made.get(0);
        assertEquals(2, ((List<?>) o.get("orderdetail")).size());
        assertEquals(1L, ((Number) o.get("deliverType")).longValue());
        assertEquals(1L, ((Number) o.get("paytype")).longValue());
        assertEquals(301, shadowOf(order).getResultCode());
        assertTrue(CartTest.cartLine(101) == null && CartTest.cartLine(105) == null);

        // pay now: the merged payment, Alipay; the stand-in never pays
        CartTest.click(CartSteps.dialogWith(R.id.btn_left).findViewById(R.id.btn_left));
        AppRun.waitFor("the pay popup", () -> CartSteps.popup() != null && CartSteps.popup().getContentView().findViewById(R.id.cb_order_pay_zfb) != null);
        View pay = CartSteps.popup().getContentView();
        assertTrue(AppRun.visibleText(pay), AppRun.visibleText(pay).contains("239.00"));
        CartTest.click(pay.findViewById(R.id.cb_order_pay_zfb));
        CartTest.click(pay.findViewById(R.id.btn_order_pay_ok));
        AppRun.waitFor("the Alipay answer", () -> "支付失败".equals(CartSteps.toast()));
        assertTrue(order.isFinishing());
        Intent list = AppRun.nextStarted(order);
        assertEquals(OrdersActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(6L, ((Number) o.get("type")).longValue()); // still waiting for payment
    }

    /** Pay now with WeChat: the stand-in answers cancelled on the app's result screen and nothing is polled; a paid result (the test's own) is polled until the server is told. */
    @Test
    public void payWithWeChatAndPoll() throws Exception {
        NewShopOrderActivity order = checkout(103, "MB-1003", 106, "MB-2003");
        fill(order);
        int before = CartSteps.orders().size();
        CartTest.click(order.findViewById(R.id.btn_preorder_cfm_ok));
        AppRun.waitFor("the prepay question", () -> CartSteps.dialogWith(R.id.btn_left) != null);
        long id = ((Number) newOrders(before).get(0).get("orderid")).longValue();
        CartTest.click(CartSteps.dialogWith(R.id.btn_left).findViewById(R.id.btn_left));
        AppRun.waitFor("the pay popup", () -> CartSteps.popup() != null && CartSteps.popup().getContentView().findViewById(R.id.cb_order_pay_wx) != null);
        View pay = CartSteps.popup().getContentView();
        int sent = WXAPIFactory.getSentRequests().size();
        CartTest.click(pay.findViewById(R.id.cb_order_pay_wx));
        CartTest.click(pay.findViewById(R.id.btn_order_pay_ok));
        AppRun.waitFor("the WeChat request", () -> WXAPIFactory.getSentRequests().size() > sent);
        PayReq req = (PayReq) WXAPIFactory.getSentRequests().get(sent);
        assertEquals("wx" + id, req.prepayId);
        assertFalse(req.sign.isEmpty());

        // the stand-in's answer reaches WeChat's result screen: cancelled, so no poll and the screen stays
        Intent cancelled = AppRun.nextStarted(order);
        assertEquals(WXPayEntryActivity.class.getName(), cancelled.getComponent().getClassName());
        assertEquals(-2, cancelled.getIntExtra("errCode", 0));
        assertTrue(AppRun.open(cancelled).isFinishing());
        AppRun.elapse(3000);
        assertFalse("订单尚未支付".equals(CartSteps.toast()) || order.isFinishing());

        // WeChat's result screen says paid, but the server was not told: three polls, then the screen says so
        Intent paid = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtra("errCode", 0);
        AppRun.open(paid);
        AppRun.waitFor("the polls", () -> {
            AppRun.elapse(500);
            return "订单尚未支付".equals(CartSteps.toast());
        });
        assertFalse(order.isFinishing());
        assertEquals(6L, ((Number) CartSteps.order(id).get("type")).longValue());

        // once the payment reaches the server, the next result is confirmed and the order list opens
        StubServer.store().markPaid(id);
        AppRun.open(paid);
        AppRun.waitFor("the confirmed payment", () -> {
            AppRun.elapse(500);
            return order.isFinishing();
        });
        assertEquals(OrdersActivity.class.getName(), AppRun.nextStarted(order).getComponent().getClassName());
        assertEquals(8L, ((Number) CartSteps.order(id).get("type")).longValue());
    }

    /** Submitting without a delivery type, a date or a prepay choice is refused, and nothing is sent. */
    @Test
    public void checkoutRefusals() throws Exception {
        NewShopOrderActivity order = checkout(102, "MB-1002", 104, "MB-2001");
        int before = CartSteps.orders().size();
        View submit = order.findViewById(R.id.btn_preorder_cfm_ok);
        CartTest.click(submit);
        assertEquals("请选择送货方式", CartSteps.toast());
        CartTest.click(order.findViewById(R.id.et_deli_style_id));
        pick(R.id.pv_delivery_types, R.id.btn_opts_ok, "快递发货");
        CartTest.click(submit);
        assertEquals("请选择送货日期", CartSteps.toast());
        CartTest.click(order.findViewById(R.id.tv_delivery_date));
        positive();
        positive();
        CartTest.click(submit);
        assertEquals("请选择预付款方式", CartSteps.toast());
        assertFalse(order.findViewById(R.id.ll_delivery_address1).isShown()); // no pickup address for delivery by courier
        AppRun.elapse(500);
        assertEquals(before, CartSteps.orders().size());
    }
}
