/*
 * Tests of the lists opened from the home screen's 精选推荐 group: recommendations, the garment atlas
 * and a supplier's products. Cat.tapHomeItem counts rows after the group title to pick the nth
 * entry. Search icons are found as clickable layouts in the title bar, and each test checks the
 * result through the visible text.
 */
package cn.bribetec.mby.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.frames.AdvertiseProductActivity;
import cn.bribetec.mby.frames.GarmentsActivity;
import cn.bribetec.mby.frames.ProductActivity;
import cn.bribetec.mby.frames.SearchResultActivity;
import cn.bribetec.mby.frames.SupplyCompanyProductActivity;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h4000dp")
public class HomeListsTest {

    /** Home ▸ 新品推荐: its products; the search icon opens its tags and box, and searches the list; a tag searches all products. */
    @Test
    public void recommendationList() throws Exception {
        Activity main = Cat.main();
        // Entry 1 after the group title opens the 新品推荐 list.
        Cat.tapHomeItem(main, "精选推荐", 1);
        AdvertiseProductActivity list = Cat.next(main);
        Cat.waitText(list, "MB-1003");
        String shown = Cat.text(list);
        // The tag row (全棉, 卫衣) is hidden until the search icon is tapped.
        assertTrue(shown, shown.contains("新品推荐") && shown.indexOf("MB-1001") < shown.indexOf("MB-2001"));
        assertFalse(shown, shown.contains("全棉\n"));

        List<View> bar = Cat.barButtons(list, R.id.tb_category);
        // The search icon is the last button the screen adds to the title bar.
        View searchIcon = bar.get(bar.size() - 1);
        Cat.tap(searchIcon);
        assertTrue(Cat.text(list).contains("全棉\n卫衣\n"));
        AppRun.first(list.getWindow().getDecorView(), EditText.class).setText("卫衣");
        // With text in the box, a second tap on the icon runs the search instead of just toggling
        // the panel.
        Cat.tap(searchIcon);
        AppRun.waitFor("the search", () -> {
            AppRun.elapse(20);
            return !Cat.text(list).contains("MB-1001");
        });
        assertTrue(Cat.text(list).contains("MB-2002"));
        // After searching, the tag row is hidden again.
        assertFalse(Cat.text(list).contains("全棉\n"));

        Cat.tap(searchIcon);
        // A third tap reopens only the tags, in the order 全棉 then 卫衣.
        assertEquals("全棉\n卫衣\n", AppRun.visibleText(list.findViewById(R.id.ll_recommend_search)));
        Cat.tapText(list, "全棉");
        SearchResultActivity search = Cat.next(list);
        Cat.waitText(search, "MB-1002");
    }

    /** Home ▸ the atlas: its images; an image linked to a product opens the product, one linked to a supplier opens its list. */
    @Test
    public void garmentAtlas() throws Exception {
        Activity main = Cat.main();
        Cat.tapHomeItem(main, "精选推荐", 2);
        GarmentsActivity atlas = Cat.next(main);
        Cat.waitText(atlas, "春夏衬衫图册");
        AdapterView<?> grid = (AdapterView<?>) AppRun.first(atlas.findViewById(R.id.ll_garments_content), android.widget.GridView.class);
        // The atlas grid fills asynchronously; four images are expected from the stub data.
        AppRun.waitFor("images", () -> grid.getAdapter().getCount() == 4);

        Cat.tapItem(grid, 0);
        ProductActivity product = Cat.next(atlas);
        Cat.waitText(product, "MB-1001");
        // The second image links to a supplier. Only the started intent is checked and the screen
        // is not opened.
        Cat.tapItem(grid, 1);
        Intent supplier = AppRun.nextStarted(atlas);
        assertEquals(SupplyCompanyProductActivity.class.getName(), supplier.getComponent().getClassName());
        // STR_RECOMMEND_ID carries the supplier's id as a string.
        assertEquals("1", supplier.getStringExtra("STR_RECOMMEND_ID"));
    }

    /** Home ▸ a supplier: its products; the search icon opens a box that searches them; the box opens on a later visit too. */
    @Test
    public void supplierProducts() throws Exception {
        Activity main = Cat.main();
        Cat.tapHomeItem(main, "精选推荐", 4);
        SupplyCompanyProductActivity list = Cat.next(main);
        Cat.waitText(list, "MB-2003");
        String shown = Cat.text(list);
        assertTrue(shown, shown.contains("MB-1001") && shown.contains("MB-2001"));
        // The supplier's list holds MB-1001, MB-2001 and MB-2003 but not MB-1003 or MB-2002.
        assertFalse(shown, shown.contains("MB-1003") || shown.contains("MB-2002"));

        View searchIcon = Cat.barButtons(list, R.id.tb_supply_company_product).get(0);
        EditText box = AppRun.first(list.getWindow().getDecorView(), EditText.class);
        // The search box exists in the layout but is hidden until the icon is tapped.
        assertFalse(box.isShown());
        Cat.tap(searchIcon);
        assertTrue(box.isShown());
        box.setText("网眼");
        Cat.tap(searchIcon);
        AppRun.waitFor("the search", () -> {
            AppRun.elapse(20);
            return !Cat.text(list).contains("MB-1001");
        });
        // Searching 网眼 leaves MB-2003 and drops MB-1001.
        assertTrue(Cat.text(list).contains("MB-2003"));

        Cat.tap(searchIcon);
        list.finish();
        Cat.tapHomeItem(main, "精选推荐", 4);
        SupplyCompanyProductActivity again = Cat.next(main);
        Cat.tap(Cat.barButtons(again, R.id.tb_supply_company_product).get(0));
        assertTrue(AppRun.first(again.getWindow().getDecorView(), EditText.class).isShown());
    }
}
