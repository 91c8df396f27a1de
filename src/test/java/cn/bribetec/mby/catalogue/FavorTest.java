/*
 * Tests of the favourites list reached through More ▸ 我的收藏, run logged in with the seed account
 * against the stub server. The first test stars a product through the app and unstars it again.
 * The second edits the stored favourites directly through reflection, then pulls the list to
 * refresh it.
 */
package cn.bribetec.mby.catalogue;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.GridView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.FavorActivity;
import cn.bribetec.mby.frames.MainActivity;
import cn.bribetec.mby.frames.ProductActivity;
import cn.bribetec.mby.frames.SearchResultActivity;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h4000dp")
public class FavorTest {

    /** A product starred on its page shows in More ▸ 我的收藏 and opens from there; unstarred, it leaves the list. */
    @Test
    public void starredProductsListed() throws Exception {
        Cat.server();
        AppRun.loginSeed();
        MainActivity main = Cat.main();
        Cat.waitText(main, "全棉府绸");
        Cat.tapText(main, "全棉府绸");
        SearchResultActivity list = Cat.next(main);
        Cat.waitText(list, "MB-1002");
        // Grid position 1 is the item that opens the MB-1002 product page.
        Cat.tapItem(AppRun.first(list.findViewById(R.id.gv_search), GridView.class), 1);
        ProductActivity product = Cat.next(list);
        Cat.waitText(product, "MB-1002");
        // The product may already be starred in the seed data, so the star is tapped only when it
        // is off. Either way the test then continues with it starred.
        if (!ProductTest.favoured(product)) {
            Cat.tap(((TitleBar) product.findViewById(R.id.tb_product)).getRightView());
            ProductTest.toast("操作成功");
        }

        // The main screen stays alive behind the opened screens, so its More tab can still be
        // tapped.
        Cat.tap(main.findViewById(R.id.tab_bottom_btn_more));
        Cat.tap(main.findViewById(R.id.item_more_favor));
        FavorActivity favours = Cat.next(main);
        Cat.waitText(favours, "MB-1002");
        Cat.tapItem(AppRun.first(favours.findViewById(R.id.gv_favor), GridView.class), 0);
        ProductActivity again = Cat.next(favours);
        Cat.waitText(again, "MB-1002");

        // A second tap on the title bar's star unstars the product.
        Cat.tap(((TitleBar) again.findViewById(R.id.tb_product)).getRightView());
        ProductTest.toast("操作成功");
        Cat.tap(main.findViewById(R.id.item_more_favor));
        FavorActivity after = Cat.next(main);
        AppRun.waitFor("the list", () -> {
            AppRun.elapse(20);
            // An empty favourites list shows only the toast, so the wait accepts either some
            // product codes or that toast.
            return Cat.text(after).contains("MB-") || "暂无收藏的商品".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        });
        assertFalse(Cat.text(after).contains("MB-1002"));
    }

    /** A pull on the open list after the last favourite went (here: removed on the server) empties the list. */
    @Test
    @SuppressWarnings("unchecked")
    public void pullAfterLastFavouriteGoneEmptiesList() throws Exception {
        Cat.server();
        AppRun.loginSeed();
        // The private accounts map of the stub store is reached by reflection to change favourites
        // without going through the app.
        java.lang.reflect.Field accounts = stubserver.Store.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        List<Object> favs = (List<Object>) ((Map<String, Map<String, Object>>) accounts.get(StubServer.store())).get(AppRun.PHONE).get("_favs");
        // Product id 102 is the one shown as MB-1002.
        favs.add(102L);
        MainActivity main = Cat.main();
        Cat.tap(main.findViewById(R.id.tab_bottom_btn_more));
        Cat.tap(main.findViewById(R.id.item_more_favor));
        FavorActivity favours = Cat.next(main);
        Cat.waitText(favours, "MB-1002");
        // Clearing after the list has loaded acts as a removal on the server that the open screen
        // has not yet seen.
        favs.clear();

        AppRun.pullDown(favours.findViewById(R.id.gv_favor));
        // The pull-to-refresh reload returns nothing, and the screen reports this only through the
        // toast.
        ProductTest.toast("暂无收藏的商品");
        AppRun.elapse(20);
        assertFalse(Cat.text(favours).contains("MB-1002"));
    }
}
