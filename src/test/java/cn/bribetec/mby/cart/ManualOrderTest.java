/*
 * Exercises the hand-entered order screen: adding a typed-in product to the cart, ordering one at
 * once and calling the chosen shop. It also checks the refusals of incomplete input, the case
 * where the shop list cannot be loaded, and leaving the shop choice to customer service. Each test
 * logs in and opens the screen either from the cart or directly. Results are checked both on
 * screen and in the server's cart and account data. Tests that change the account's bound shop
 * send a rebind to shop 1 at the end, since the other tests expect that shop.
 */
package cn.bribetec.mby.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.PickerView;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.frames.ManualActivity;
import cn.bribetec.mby.frames.NetErrorActivity;
import cn.bribetec.mby.frames.NewShopOrderActivity;
import cn.bribetec.mby.frames.ProfileCartActivity;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ManualOrderTest {

    /**
     * Returns the first server cart line whose definedid equals the given code, or null when none
     * does. Calling equals on the argument keeps lines without that key from failing, so the
     * argument itself must not be null.
     */
    static Map<String, Object> manualLine(String definedId) {
        for (Map<String, Object> ln : CartSteps.cart()) {
            if (definedId.equals(ln.get("definedid"))) {
                return ln;
            }
        }
        return null;
    }

    /**
     * Sets all four product fields at once, so each call replaces whatever the previous one typed.
     * An empty string leaves that field blank, which the refusal test uses to check the fields one
     * by one.
     */
    static void fill(Activity a, String code, String name, String price, String count) {
        ((EditText) a.findViewById(R.id.et_product_code)).setText(code);
        ((EditText) a.findViewById(R.id.et_product_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_product_price)).setText(price);
        ((EditText) a.findViewById(R.id.et_product_count)).setText(count);
    }

    /** From the cart's "手工单": pick the shop, add a hand-entered product to the cart, order one now, call the shop. */
    @Test
    public void manualOrder() throws Exception {
        CartSteps.startAndLogin();
        // An empty cart makes the reload after returning show only the hand-entered line.
        CartSteps.emptyCart();
        ProfileCartActivity cart = CartTest.openCart("手工单");
        CartTest.click(CartSteps.withText(cart.getWindow().getDecorView(), "手工单").get(0));
        Intent next = AppRun.nextStarted(cart);
        assertEquals(ManualActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is only recorded, so the screen is built from it explicitly.
        ManualActivity manual = AppRun.open(next);
        AppRun.waitForText(manual, "请选择门店"); // the server offers several shops

        CartTest.click(manual.findViewById(R.id.tv_manual_shop_name_select));
        View pop = CartSteps.popup().getContentView();
        ((PickerView) pop.findViewById(R.id.pv_delivery_types)).setSelected("2 柯桥精品面料店");
        CartTest.click(pop.findViewById(R.id.btn_opts_ok));
        // Confirming the picker sends the choice to the server. Waiting on the account's _bind
        // value makes sure the binding was stored before the shop's contacts are checked.
        AppRun.waitFor("the bound shop", () -> ((Number) CartSteps.account().get("_bind")).longValue() == 2);
        AppRun.waitForText(manual, "门店客服");
        assertTrue(CartSteps.text(manual).contains("2 柯桥精品面料店"));

        fill(manual, "HM-501", "手工格子布", "16.5", "3");
        // Ticking this box is what gives the line the 公斤 unit asserted below.
        CartTest.click(manual.findViewById(R.id.cb_kg_selected));
        CartTest.click(manual.findViewById(R.id.tv_add_to_cart));
        // Adding to the cart is asynchronous, so the test polls the server's cart until the line
        // appears.
        AppRun.waitFor("the hand-entered line", () -> manualLine("HM-501") != null);
        Map<String, Object> ln = manualLine("HM-501");
        assertEquals("手工格子布", ln.get("proname"));
        assertEquals(16.5, ((Number) ln.get("price")).doubleValue(), 0);
        assertEquals(3.0, ((Number) ln.get("number")).doubleValue(), 0);
        assertEquals("公斤", ln.get("unit_name"));
        AppRun.waitFor("the add to be confirmed", () -> "操作成功".equals(CartSteps.toast()));

        // the service label lists the chosen shop's contacts; tapping the number asks for the call
        // permission, and the grant dials it
        CartTest.click(manual.findViewById(R.id.tv_custom_service));
        AppRun.waitFor("the service dialog", () -> CartSteps.dialogWith(R.id.btn_contanct_shop_tel) != null);
        View tel = CartSteps.dialogWith(R.id.btn_contanct_shop_tel).findViewById(R.id.btn_contanct_shop_tel);
        assertEquals("13900000003", ((android.widget.TextView) tel).getText().toString());
        CartTest.click(tel);
        // The dial goes through the call permission first. The request carries code 10111 and
        // shows up as a started permission intent, which is taken off the queue here so that the
        // next started intent is the call itself.
        assertEquals(10111, shadowOf(manual).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppRun.nextStarted(manual).getAction()); // not a call yet
        OrderDetailTest.answerPermissions(manual, true);
        Intent call = AppRun.nextStarted(manual);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000003", call.getDataString());

        // order now goes to checkout with the one hand-entered line
        fill(manual, "HM-502", "手工斜纹布", "20", "1.5");
        CartTest.click(manual.findViewById(R.id.btn_buy_now));
        Intent confirm = AppRun.nextStarted(manual);
        assertEquals(NewShopOrderActivity.class.getName(), confirm.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<OptionData> lines = (ArrayList<OptionData>) confirm.getSerializableExtra("ORDER_PRECONFIRM");
        assertEquals(1, lines.size());
        assertEquals("HM-502", lines.get(0).getDefinedId());
        assertEquals(1.5, lines.get(0).getNumber(), 0);
        assertEquals(1, lines.get(0).getProtype());

        // back: the cart learns something was added (702) and reloads with the new line
        CartTest.click(((cn.bribetec.mby.controls.TitleBar) manual.findViewById(R.id.tb_manual)).getLeftView());
        assertEquals(702, shadowOf(manual).getResultCode());
        shadowOf(cart).receiveResult(next, 702, null);
        AppRun.waitForText(cart, "手工格子布");

        // put the seed account back on its first shop for the other tests
        CartSteps.send(cn.bribetec.mby.common.HttpModule.buildChangeBindShop("1"));
    }

    /** Empty or invalid required fields, and no shop picked among several, are refused and nothing is sent. */
    @Test
    public void manualOrderRefusals() throws Exception {
        CartSteps.startAndLogin();
        // Opened directly, without going through the cart.
        ManualActivity manual = AppRun.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ManualActivity.class));
        AppRun.waitForText(manual, "请选择门店");
        // The cart size is noted so the end can prove that no refused attempt reached the server.
        int before = CartSteps.cart().size();
        View add = manual.findViewById(R.id.tv_add_to_cart);

        // Every field is valid here, so the refusal can only come from the missing shop choice.
        fill(manual, "HM-600", "手工平纹布", "10", "2");
        CartTest.click(add);
        assertEquals("请选择门店", CartSteps.toast());

        CartTest.click(manual.findViewById(R.id.tv_manual_shop_name_select));
        // Confirming the picker without changing it binds whatever it shows first; the 门店客服 label
        // then confirms a shop is bound.
        CartTest.click(CartSteps.popup().getContentView().findViewById(R.id.btn_opts_ok));
        AppRun.waitForText(manual, "门店客服");

        // With a shop bound, name, price and count are each left empty in turn, and each refusal
        // names the blank field.
        fill(manual, "HM-600", "", "10", "2");
        CartTest.click(add);
        assertEquals("请输入商品名称", CartSteps.toast());
        fill(manual, "HM-600", "手工平纹布", "", "2");
        CartTest.click(add);
        assertEquals("请输入商品单价", CartSteps.toast());
        fill(manual, "HM-600", "手工平纹布", "10", "");
        CartTest.click(add);
        assertEquals("请输入购买数量", CartSteps.toast());
        fill(manual, "HM-600", "手工平纹布", "10", "1.2");
        CartTest.click(manual.findViewById(R.id.btn_buy_now));
        assertEquals("数量最多保留一位小数", CartSteps.toast());
        // A refused order-now starts no screen at all.
        assertNull(AppRun.nextStarted(manual));
        // Half a second lets any request that was queued anyway reach the server before the cart
        // size is compared.
        AppRun.elapse(500);
        assertEquals(before, CartSteps.cart().size());
        assertNotNull(manual);
    }

    /** With the shop list unreachable, a product is still added to the cart (no shop to pick from). */
    @Test
    public void addWithShopListUnreachable() throws Exception {
        CartSteps.startAndLogin();
        ManualActivity manual;
        // Pointing every base URL at port 9 on the loopback address makes the shop list request
        // fail, which opens the network-error screen.
        AppConfig.setBaseUrls("http://127.0.0.1:9");
        try {
            manual = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ManualActivity.class));
            AppRun.waitFor("the net-error page", () -> {
                Intent next = AppRun.nextStarted(manual);
                return next != null && next.getComponent().getClassName().equals(NetErrorActivity.class.getName());
            });
        } finally {
            // The URLs are restored from the app's configuration whether or not the wait succeeds,
            // so the add below and later tests reach the test server again.
            AppConfig.loadUrls(RuntimeEnvironment.getApplication());
        }
        fill(manual, "HM-700", "手工平纹布", "10", "2");
        CartTest.click(manual.findViewById(R.id.tv_add_to_cart));
        // With no shop list there is no picker to satisfy, and the line is still added.
        AppRun.waitFor("the hand-entered line", () -> manualLine("HM-700") != null);
    }

    /** The picker's last choice asks customer service to pick the shop: the service label then lists the platform's hotline. */
    @Test
    public void letServicePickTheShop() throws Exception {
        CartSteps.startAndLogin();
        ManualActivity manual = AppRun.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ManualActivity.class));
        AppRun.waitForText(manual, "请选择门店");
        CartTest.click(manual.findViewById(R.id.tv_manual_shop_name_select));
        View pop = CartSteps.popup().getContentView();
        ((PickerView) pop.findViewById(R.id.pv_delivery_types)).setSelected("不清楚选择什么店铺，请客服帮我");
        CartTest.click(pop.findViewById(R.id.btn_opts_ok));
        try {
            // The last picker entry leaves the account bound to shop 0.
            AppRun.waitFor("no bound shop", () -> ((Number) CartSteps.account().get("_bind")).longValue() == 0);
            AppRun.waitForText(manual, "专属客服");
            AppRun.settle(1500); // the contacts of "shop 0" arrive after the label
            CartTest.click(manual.findViewById(R.id.tv_custom_service));
            AppRun.waitFor("the service dialog", () -> CartSteps.dialogWith(R.id.shop_content) != null);
            String shown = AppRun.visibleText(CartSteps.dialogWith(R.id.shop_content).getWindow().getDecorView());
            assertTrue(shown, shown.contains("400-800-1234"));
        } finally {
            // Rebinds shop 1 even when an assertion fails, so the other tests keep their shop.
            CartSteps.send(cn.bribetec.mby.common.HttpModule.buildChangeBindShop("1"));
        }
    }
}
