/*
 * Robolectric tests of tag picking and product listing against the stub server. Each test enters
 * through Cat.main and moves between screens with Cat.next, which waits for the started intent and
 * opens it. Assertions then read the concatenated visible text of a screen. The h4000dp qualifier
 * gives a very tall screen, so rows lower in the lists are laid out and their text can be read.
 */
package cn.bribetec.mby.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.frames.ClassifyActivity;
import cn.bribetec.mby.frames.ClassifyFragmentActivity;
import cn.bribetec.mby.frames.MainActivity;
import cn.bribetec.mby.frames.fragments.ClassifyReviSubFragment;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h4000dp")
public class ClassifyTest {

    @Before
    public void setUp() {
        // Points the app at the stub server before each test.
        Cat.server();
    }

    /** Category tab: pick 成分 ▸ 棉 ▸ 精梳棉, press done; the list shows the products under that tag only. */
    @Test
    public void pickTagsAndListTheirProducts() throws Exception {
        Activity main = Cat.main();
        Cat.tap(main.findViewById(R.id.tab_bottom_btn_category));
        ClassifyFragmentActivity tags = Cat.next(main);
        // Two tab buttons in the tools bar show that both tag groups have loaded.
        AppRun.waitFor("tabs", () -> ((LinearLayout) tags.findViewById(R.id.tools)).getChildCount() == 2);
        Cat.waitText(tags, "棉");

        // Fragment 0 is the first tab's page, which holds the primary and secondary tag lists.
        Fragment page = ((FragmentActivity) tags).getSupportFragmentManager().getFragments().get(0);
        assertTrue(page instanceof ClassifyReviSubFragment);
        // Picking primary item 0 (棉) fills the secondary list, which then shows 精梳棉.
        Cat.tapItem((AdapterView<?>) page.getView().findViewById(R.id.ip_listView), 0);
        assertTrue(Cat.text(tags).contains("精梳棉"));
        Cat.tapItem((AdapterView<?>) page.getView().findViewById(R.id.ip_sub_listView), 0);
        LinearLayout chips = (LinearLayout) tags.findViewById(R.id.linear_buttonlist);
        // visibleText ends each visible text with a newline, so exactly one chip shows.
        assertEquals("精梳棉\n", AppRun.visibleText(chips));

        Cat.tap(tags.findViewById(R.id.btn_select));
        ClassifyActivity list = Cat.next(tags);
        Cat.waitText(list, "MB-2001");
        String shown = Cat.text(list);
        // MB-1001, MB-1002 and MB-2001 carry the 精梳棉 tag in the stub data; MB-2002 and MB-1003
        // must be absent.
        assertTrue(shown, shown.contains("MB-1001") && shown.contains("MB-1002"));
        assertFalse(shown, shown.contains("MB-2002") || shown.contains("MB-1003"));
    }

    /** Home ▸ the tag 精梳棉: its products; sort by price high to low; then the title's search box narrows them. */
    @Test
    public void listATagsProductsSortedAndSearched() throws Exception {
        Activity main = Cat.main();
        Cat.waitText(main, "精梳棉");
        Cat.tapText(main, "精梳棉");
        ClassifyActivity list = Cat.next(main);
        Cat.waitText(list, "MB-1002");
        // The tag's list excludes MB-2002 from the start.
        assertFalse(Cat.text(list).contains("MB-2002"));

        Cat.tap(list.findViewById(R.id.is_classify_sort_sell));
        Cat.tap(Cat.popup().getContentView().findViewById(R.id.price_high_low));
        AppRun.waitFor("price high to low", () -> {
            AppRun.elapse(20);
            String t = Cat.text(list);
            // Order is checked by text position: MB-2001 appearing before MB-1001 shows the higher
            // price sorted first.
            return t.contains("MB-1001") && t.indexOf("MB-2001") < t.indexOf("MB-1001");
        });
        String shown = Cat.text(list);
        assertTrue(shown, shown.contains("价格从高到低"));

        // 府绸 keeps MB-1001 and MB-1002 but drops MB-2001.
        Cat.search(AppRun.first(list.getWindow().getDecorView(), EditText.class), "府绸");
        AppRun.waitFor("the search", () -> {
            AppRun.elapse(20);
            String t = Cat.text(list);
            return !t.contains("MB-2001") && t.contains("MB-1001");
        });
        shown = Cat.text(list);
        assertTrue(shown, shown.contains("MB-1001") && shown.contains("MB-1002"));

        Cat.search(AppRun.first(list.getWindow().getDecorView(), EditText.class), "丝绸");
        // With no match the screen only shows a toast. String.valueOf turns a missing toast into
        // "null", so the comparison stays false instead of throwing.
        AppRun.waitFor("no products", () -> "暂无商品".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(Cat.text(list).contains("MB-1001"));
    }

    /** A chip's tap drops its pick, reset drops them all (the other tab's too), and done then lists every product. */
    @Test
    public void chipsAndResetDropPicks() throws Exception {
        Activity main = Cat.main();
        Cat.tap(main.findViewById(R.id.tab_bottom_btn_category));
        ClassifyFragmentActivity tags = Cat.next(main);
        Cat.waitText(tags, "涤纶");
        AdapterView<?> grid = (AdapterView<?>) ((FragmentActivity) tags).getSupportFragmentManager().getFragments().get(0)
                .getView().findViewById(R.id.ip_listView);
        // Items 0 and 1 add chips in tap order: 棉 then 涤纶.
        Cat.tapItem(grid, 0);
        Cat.tapItem(grid, 1);
        LinearLayout chips = (LinearLayout) tags.findViewById(R.id.linear_buttonlist);
        assertEquals("棉\n涤纶\n", AppRun.visibleText(chips));

        Cat.tapText(chips, "棉");
        assertEquals("涤纶\n", AppRun.visibleText(chips));
        // Fragment 1 is the second tab; its item 1 adds the chip 外套 after 涤纶.
        AdapterView<?> otherTab = (AdapterView<?>) ((FragmentActivity) tags).getSupportFragmentManager().getFragments().get(1)
                .getView().findViewById(R.id.ip_listView);
        Cat.tapItem(otherTab, 1);
        assertEquals("涤纶\n外套\n", AppRun.visibleText(chips));
        Cat.tapText(tags, "重置");
        // Reset empties the chip row, including the pick from the second tab.
        assertEquals("", AppRun.visibleText(chips));

        Cat.tap(tags.findViewById(R.id.btn_select));
        ClassifyActivity list = Cat.next(tags);
        // With no picks, done lists every product, from MB-1001 through MB-2003.
        Cat.waitText(list, "MB-2003");
        assertTrue(Cat.text(list).contains("MB-1001"));
    }
}
