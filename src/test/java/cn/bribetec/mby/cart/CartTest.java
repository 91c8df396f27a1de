/*
 * Exercises the cart screen, ProfileCartActivity, against the server store. Each test logs in,
 * empties the seed cart and seeds lines through the same shopping-operate request the app sends,
 * with operate 1 adding lines. It then opens the cart and uses row checkboxes, the options popup
 * and the bottom bar. Totals are checked in the screen text and changes in the store through
 * CartSteps.cart(), which copies the cart under the store's lock. line, click, cartLine, openCart
 * and row are reused by CheckoutTest's checkout flow.
 */
package cn.bribetec.mby.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.frames.ProfileCartActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CartTest {

    /**
     * Builds a catalogue line (protype 0) with only a product id and a count; the server fills in
     * name, price and code, so product 103 shows as MB-1003, 106 as MB-2003 and 104 as MB-2001.
     */
    static OptionData line(long proid, double number) {
        OptionData d = new OptionData();
        d.setProtype(0);
        d.setProId(proid);
        d.setNumber(number);
        return d;
    }

    /**
     * pace() runs before the click, and elapse(0) afterwards runs the tasks the click posted, so
     * toasts, popups and started intents can be checked right after the call.
     */
    static void click(View v) throws InterruptedException {
        AppRun.pace();
        v.performClick();
        AppRun.elapse(0);
    }

    /**
     * Only protype-0 lines match, so hand-entered lines never count; this returns null once the
     * line has left the cart.
     */
    static Map<String, Object> cartLine(long proid) {
        for (Map<String, Object> ln : CartSteps.cart()) {
            if (CartSteps.num(ln.get("proid")).longValue() == proid && CartSteps.num(ln.get("protype")).intValue() == 0) {
                return ln;
            }
        }
        return null;
    }

    /**
     * The cart loads its lines from the server after opening, so the wait is on a text that only a
     * loaded row contains.
     */
    static ProfileCartActivity openCart(String waitFor) throws Exception {
        ProfileCartActivity cart = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ProfileCartActivity.class));
        AppRun.waitForText(cart, waitFor);
        return cart;
    }

    static ListView list(Activity cart) {
        // lv_cart is a pull-to-refresh wrapper, and its rows live in the inner ListView.
        return ((PullToRefreshListView) cart.findViewById(R.id.lv_cart)).getRefreshableView();
    }

    /**
     * Rows are found by the product code shown in them, and a missing row fails at once with the
     * code in the message.
     */
    static View row(Activity cart, String definedId) {
        View row = CartSteps.row(cart, list(cart), definedId);
        assertNotNull("cart row " + definedId, row);
        return row;
    }

    /** View the cart, select lines (totals follow), change a line's options, move one to favourites, delete one. */
    @Test
    public void viewAndEditCart() throws Exception {
        CartSteps.startAndLogin();
        CartSteps.emptyCart();
        // The cart is seeded with 101 x4, 103 x2 and 106 x10, and nothing is selected yet, so the
        // totals below count only the rows ticked here.
        CartSteps.send(HttpModule.buildShoppingOperate(new BaseData[]{line(101, 4), line(103, 2), line(106, 10)}, 1));
        ProfileCartActivity cart = openCart("涤纶网眼布");
        assertTrue(CartSteps.text(cart).contains("涤棉斜纹布"));

        // 103: 22.00 x 2 plus the sample-cut fee 5.00 x 2 (2 is below the configured 3) = 54.00
        click(row(cart, "MB-1003").findViewById(R.id.cb_single_select));
        assertTrue(CartSteps.text(cart), CartSteps.text(cart).contains("合计：¥54.00"));
        assertTrue(CartSteps.text(cart).contains("已选1件"));
        // 106: 15.00 x 10 = 150.00, no fee
        click(row(cart, "MB-2003").findViewById(R.id.cb_single_select));
        assertTrue(CartSteps.text(cart), CartSteps.text(cart).contains("合计：¥204.00"));

        // options of 106: the large-cargo count 30 takes the large-cargo tier (3 x 15.00 from 25 up)
        click(row(cart, "MB-2003").findViewById(R.id.btn_product_opts));
        AppRun.waitFor("the options popup", () -> CartSteps.popup() != null && CartSteps.popup().isShowing());
        View pop = CartSteps.popup().getContentView();
        ((EditText) pop.findViewById(R.id.et_large_cargo_count)).setText("30");
        click(pop.findViewById(R.id.btn_opts_ok));
        AppRun.waitFor("the changed line", () -> cartLine(106) != null && ((Number) cartLine(106).get("number")).doubleValue() == 30);
        // The check is on the store and not only the screen, which proves the popup's change was
        // sent, not just shown.
        assertEquals(2L, ((Number) cartLine(106).get("zz_type")).longValue());
        AppRun.waitForText(cart, "数量：30.0公斤");
        // the total still covers the two selected lines only (101 stays unselected): 54.00 + 45.00 x 30
        assertTrue(CartSteps.text(cart), CartSteps.text(cart).contains("合计：¥1404.00"));
        assertTrue(CartSteps.text(cart).contains("已选2件"));

        // edit mode: move 103 to favourites, then delete 106
        click(CartSteps.withText(cart.getWindow().getDecorView(), "编辑").get(0));
        assertTrue(CartSteps.text(cart).contains("移入收藏"));
        click(row(cart, "MB-2003").findViewById(R.id.cb_single_select)); // leave only 103 selected
        // In edit mode this button moves the ticked lines to favourites.
        click(cart.findViewById(R.id.btn_opb_define2));
        AppRun.waitFor("103 moved to favourites", () -> cartLine(103) == null);
        // _favs holds product ids as Long values, so contains needs 103L; an int 103 would box to
        // Integer and never match.
        assertTrue(((List<?>) CartSteps.account().get("_favs")).contains(103L));
        AppRun.waitFor("the reloaded cart", () -> !CartSteps.text(cart).contains("涤棉斜纹布") && CartSteps.text(cart).contains("涤纶网眼布"));
        String reloaded = AppRun.visibleText(row(cart, "MB-2003")); // the server prices the line by its large-cargo range too
        assertTrue(reloaded, reloaded.contains("¥45.00") && reloaded.contains("数量：30.0公斤"));

        click(row(cart, "MB-2003").findViewById(R.id.cb_single_select));
        // In edit mode the second right button deletes the ticked lines.
        click(cart.findViewById(R.id.tv_opb_right_2nd));
        AppRun.waitFor("106 deleted", () -> cartLine(106) == null);
        AppRun.waitFor("the reloaded cart", () -> !CartSteps.text(cart).contains("涤纶网眼布") && CartSteps.text(cart).contains("全棉府绸"));
        // 103 must still be absent after the reload, because it went to favourites.
        assertNull(cartLine(103));
        assertFalse(CartSteps.text(cart).contains("已选1件"));
    }

    /** Two hand-entered lines (both without a product id): changing one's options leaves the other listed. */
    @Test
    public void editedHandLineKeepsTheOther() throws Exception {
        CartSteps.startAndLogin();
        CartSteps.emptyCart();
        // Both lines are hand-entered (protype 1) with no product id, so only their defined ids
        // tell them apart.
        OptionData first = new OptionData(), second = new OptionData();
        first.setProtype(1);
        first.setDefinedId("HAND-81");
        first.setNumber(2);
        second.setProtype(1);
        second.setDefinedId("HAND-82");
        second.setNumber(2);
        CartSteps.send(HttpModule.buildShoppingOperate(new BaseData[]{first, second}, 1));
        ProfileCartActivity cart = openCart("HAND-81");

        click(row(cart, "HAND-81").findViewById(R.id.btn_product_opts));
        AppRun.waitFor("the options popup", () -> CartSteps.popup() != null && CartSteps.popup().isShowing());
        View pop = CartSteps.popup().getContentView();
        ((EditText) pop.findViewById(R.id.et_product_count)).setText("3");
        click(pop.findViewById(R.id.btn_opts_ok));
        ListView list = list(cart);
        // getHeaderViewsCount() skips the header rows, so this reads the first data row; the
        // edited line comes back at the top with count 3.
        AppRun.waitFor("the changed line on top", () -> ((OptionData) list.getItemAtPosition(list.getHeaderViewsCount())).getNumber() == 3);
        // The list changed, so it is laid out again before reading its text, and rows not yet
        // built cannot hide HAND-82.
        CartSteps.layout(cart);
        String shown = CartSteps.text(cart);
        assertTrue(shown, shown.contains("HAND-81") && shown.contains("HAND-82"));
    }

    /** Settling with nothing selected, moving a hand-entered line to favourites and out-of-range option counts are refused. */
    @Test
    public void cartRefusals() throws Exception {
        CartSteps.startAndLogin();
        CartSteps.emptyCart();
        OptionData manual = new OptionData();
        manual.setProtype(1);
        manual.setDefinedId("HAND-77");
        manual.setProName("手工条纹布");
        manual.setPrice(12);
        manual.setKnitUnitName("米");
        manual.setNumber(2);
        CartSteps.send(HttpModule.buildShoppingOperate(new BaseData[]{manual, line(104, 5)}, 1));
        ProfileCartActivity cart = openCart("手工条纹布");

        // tv_opb_right_1st settles the cart; with nothing ticked it shows a toast and starts no
        // screen.
        click(cart.findViewById(R.id.tv_opb_right_1st));
        assertEquals("请选择商品", CartSteps.toast());
        assertNull(AppRun.nextStarted(cart));

        click(row(cart, "HAND-77").findViewById(R.id.cb_single_select));
        click(CartSteps.withText(cart.getWindow().getDecorView(), "编辑").get(0));
        int before = CartSteps.cart().size();
        click(cart.findViewById(R.id.btn_opb_define2));
        assertEquals("手工单商品不能移入收藏", CartSteps.toast());
        // Half a second passes so that any request wrongly sent would already have changed the
        // store before the count is compared.
        AppRun.elapse(500);
        assertEquals(before, CartSteps.cart().size());

        click(row(cart, "MB-2001").findViewById(R.id.btn_product_opts));
        AppRun.waitFor("the options popup", () -> CartSteps.popup() != null && CartSteps.popup().isShowing());
        View pop = CartSteps.popup().getContentView();
        ((EditText) pop.findViewById(R.id.et_product_count)).setText("2.5");
        click(pop.findViewById(R.id.btn_opts_ok));
        assertEquals("剪样数量超出限制", CartSteps.toast());
        ((EditText) pop.findViewById(R.id.et_large_cargo_count)).setText("10"); // large cargo starts at 25
        click(pop.findViewById(R.id.btn_opts_ok));
        assertEquals("数量不在允许的范围内", CartSteps.toast());
        assertTrue(CartSteps.popup().isShowing());
        AppRun.elapse(500);
        assertEquals(5.0, ((Number) cartLine(104).get("number")).doubleValue(), 0);
    }
}
