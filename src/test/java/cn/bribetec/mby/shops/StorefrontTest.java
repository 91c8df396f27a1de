/*
 * Reaches a shop's storefront through the member shop centre's web bridge, then checks the product
 * grid, the supplier filter, both sort buttons, the contact dialog and in-shop search against the
 * stub server's seeded goods. A single test runs these steps in order on one storefront, because
 * each filter or sort acts on what the grid last showed. order() judges sorting by where two names
 * fall in the grid's visible text.
 */
package cn.bribetec.mby.shops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.dialog.ShopServiceDialog;
import cn.bribetec.mby.frames.ShopCenterSearchActivity;
import cn.bribetec.mby.frames.ShopCenterSearchResultActivity;

/** A shop's storefront ('seller_index', 'seller_product_list', 'shop_information'; supplier filter, sorts) and searching in it ('seller_search_list'). */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StorefrontTest {

    @Test
    public void browseMyShopsStorefrontFilterSortAndSearch() throws Exception {
        Activity centre = ShopsKit.openCentre();
        // Calls shopHomePage on the page's ShopHome bridge object with shop id 1, as the centre's
        // web page would. The next line takes the screen this starts.
        ShopsKit.bridge(centre.findViewById(R.id.wv_shop_webview), "ShopHome", "shopHomePage", "{\"shopid\":\"1\"}");
        Activity home = AppRun.open(AppRun.nextStarted(centre));
        View grid = home.findViewById(R.id.gv_product_shop_home_page);
        // Supplier names and products arrive separately, so each is awaited on its own.
        AppRun.waitForText(home, "锦绣印染");
        AppRun.waitFor("products", () -> AppRun.visibleText(grid).contains("涤纶网眼布"));
        assertEquals("杭州四季青面料档口", ((TextView) home.findViewById(R.id.tv_shop_name)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_shop_home_image).getVisibility());
        assertFalse("a product of another shop is listed", AppRun.visibleText(grid).contains("精梳棉汗布"));

        // Tapping a supplier in the supplier strip narrows the grid to that supplier's goods. One
        // product drops out and another stays.
        ShopsKit.tap(ShopsKit.findText(home.findViewById(R.id.ll_shop_supply_company), "锦绣印染"));
        AppRun.waitFor("supplier filter", () -> !AppRun.visibleText(grid).contains("涤纶网眼布"));
        assertTrue(AppRun.visibleText(grid).contains("涤棉斜纹布"));

        // The comprehensive sort clears the supplier filter, bringing the hidden product back.
        ShopsKit.tap(home.findViewById(R.id.tv_sort_comprehensive));
        AppRun.waitFor("all products again", () -> AppRun.visibleText(grid).contains("涤纶网眼布"));
        // The first price tap sorts ascending and a second tap reverses it. Each wait checks two
        // products' relative order instead of the whole grid.
        ShopsKit.tap(home.findViewById(R.id.tv_sort_price));
        AppRun.waitFor("price ascending", () -> order(grid, "涤纶网眼布", "有机棉卫衣布"));
        ShopsKit.tap(home.findViewById(R.id.tv_sort_price));
        AppRun.waitFor("price descending", () -> order(grid, "有机棉卫衣布", "涤纶网眼布"));

        ShopsKit.tap(home.findViewById(R.id.tv_shop_contact));
        AppRun.waitFor("shop service dialog", () -> ShadowDialog.getLatestDialog() instanceof ShopServiceDialog);
        Dialog service = ShadowDialog.getLatestDialog();
        // In shop mode the contact button carries the last listed number.
        assertTrue(AppRun.visibleText(service.getWindow().getDecorView()).contains("13900000002"));
        service.dismiss();

        ShopsKit.tap(home.findViewById(R.id.iv_shop_center_search));
        Intent next = AppRun.nextStarted(home);
        assertEquals(ShopCenterSearchActivity.class.getName(), next.getComponent().getClassName());
        Activity search = AppRun.open(next);
        ((EditText) search.findViewById(R.id.et_shop_center_search)).setText("卫衣");
        ShopsKit.tap(search.findViewById(R.id.tv_go_to_search_result));
        next = AppRun.nextStarted(search);
        assertEquals(ShopCenterSearchResultActivity.class.getName(), next.getComponent().getClassName());
        Activity result = AppRun.open(next);
        AppRun.waitForText(result, "有机棉卫衣布");
        // The search for the keyword returns only matching goods, so a product without it is
        // absent.
        assertFalse(AppRun.visibleText(result.getWindow().getDecorView()).contains("全棉府绸"));
    }

    /** a shows before b in the grid. */
    private static boolean order(View grid, String a, String b) {
        String t = AppRun.visibleText(grid);
        // Both names must be present. The first occurrence of each decides, so "a" at index 10 and
        // "b" at index 40 returns true.
        return t.contains(a) && t.contains(b) && t.indexOf(a) < t.indexOf(b);
    }
}
