/*
 * Opens order screens directly with the intent extras that each one reads, and checks that each
 * shows the product line's text. The pre-confirm and confirm screens get a one-line OptionData
 * list. The detail screen gets an OrderData parsed from the stub server's stored order, and the
 * modify fragment is then shown on it by hand.
 */
package cn.bribetec.mby.cart;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.OrderData;
import cn.bribetec.mby.frames.OrderConfirmActivity;
import cn.bribetec.mby.frames.OrderDetailActivity;
import cn.bribetec.mby.frames.OrderPreConfirmActivity;
import cn.bribetec.mby.frames.fragments.OrderModifyFragment;
import stubserver.Json;

/** Screens nothing reaches from the start: each opens with the extras it reads (no route to them is added). */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UnreachedOrderScreensTest {

    /**
     * Builds a fresh single-line list each call: product 104, quantity 8, with the name, code,
     * price 35 and unit the screens display.
     */
    static ArrayList<OptionData> lines() {
        OptionData ln = CartTest.line(104, 8);
        ln.setProName("精梳棉汗布");
        ln.setDefinedId("MB-2001");
        ln.setPrice(35);
        ln.setKnitUnitName("米");
        ArrayList<OptionData> list = new ArrayList<>();
        list.add(ln);
        return list;
    }

    @Test
    public void theyOpen() throws Exception {
        CartSteps.startAndLogin();

        OrderPreConfirmActivity pre = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), OrderPreConfirmActivity.class)
                .putExtra("ORDER_PRECONFIRM", lines()));
        AppRun.waitForText(pre, "精梳棉汗布");

        // The confirm screen reads the shop, delivery date, an empty delivery text and two integer
        // type extras alongside the lines.
        OrderConfirmActivity confirm = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), OrderConfirmActivity.class)
                .putExtra("ORDER_CONFIRM", lines()).putExtra("ORDER_DEFSHOP", "2").putExtra("ORDER_DDDATE", "2030-01-01 10:00")
                .putExtra("ORDER_DELIVERY", "").putExtra("ORDER_DELIVERY_TI", 2).putExtra("ORDER_PREPAY_TI", 1));
        AppRun.waitForText(confirm, "精梳棉汗布");

        long id = CartSteps.placeOrder(CartTest.line(104, 8));
        // The stored order is written to JSON and parsed back into OrderData, the type the detail
        // screen reads from BD_ORDER_DATA.
        OrderData order = new OrderData(new JSONObject(Json.write(CartSteps.order(id))));
        OrderDetailActivity detail = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
                .putExtra("BD_ORDER_DATA", order));
        Bundle modify = new Bundle();
        modify.putBoolean("ORDER_CAN_MODIFY", true);
        modify.putSerializable("ORDER_DATA", order);
        // ORDER_CAN_MODIFY true and the order are passed in the bundle that showFragmentWithData
        // hands to the modify fragment.
        detail.showFragmentWithData(OrderModifyFragment.class, modify);
        // The wait needs both the fragment switch and its rendered text, since the fragment is
        // attached before its rows show.
        AppRun.waitFor("the modify page", () -> detail.getCurrentFragment() instanceof OrderModifyFragment
                && CartSteps.text(detail).contains("MB-2001"));
        assertTrue(detail.getCurrentFragment().isVisible());
    }
}
