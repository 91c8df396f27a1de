/*
 * Exercises search from the home screen: hot-word taps, the advanced form and its criteria popup,
 * empty and unmatched keywords, and QQ sharing of a result list. Each test waits for the home's
 * 精选推荐 section and opens SearchActivity. It then checks the SearchResultActivity that screen
 * starts, using the product codes in its text. The Cat and AppRun helpers find views, type, tap
 * and fetch started activities.
 */
package cn.bribetec.mby.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.frames.SearchActivity;
import cn.bribetec.mby.frames.SearchResultActivity;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h4000dp")
public class SearchTest {

    /** Home ▸ search: a hot word lists its products; the advanced form lists what fits it, and the criteria popup shows it. */
    @Test
    public void hotWordAndAdvancedForm() throws Exception {
        Activity main = Cat.main();
        Cat.waitText(main, "精选推荐");
        Cat.tap(main.findViewById(R.id.tv_home_search));
        SearchActivity search = Cat.next(main);
        Cat.tapText(search, "卫衣布");
        SearchResultActivity hot = Cat.next(search);
        Cat.waitText(hot, "MB-2002");
        // The hot word filters: MB-2002 is listed and MB-1001 is not.
        assertFalse(Cat.text(hot).contains("MB-1001"));

        // The advanced form starts hidden; its name field shows only after tv_advance_search is
        // tapped.
        assertFalse(search.findViewById(R.id.et_product_name).isShown());
        Cat.tap(search.findViewById(R.id.tv_advance_search));
        ((TextView) search.findViewById(R.id.et_product_name)).setText("府绸");
        ((TextView) search.findViewById(R.id.et_product_price_max)).setText("20");
        // Name 府绸 with a maximum price of 20 selects MB-1001 and MB-1002 and leaves out MB-1003
        // and MB-2002; prices are shown per metre.
        Cat.tap(search.findViewById(R.id.tv_search_ok));
        SearchResultActivity advanced = Cat.next(search);
        Cat.waitText(advanced, "MB-1002");
        String shown = Cat.text(advanced);
        assertTrue(shown, shown.contains("MB-1001") && shown.contains("¥18.50/米"));
        assertFalse(shown, shown.contains("MB-1003") || shown.contains("MB-2002"));

        java.util.List<View> buttons = Cat.barButtons(advanced, R.id.tb_search_result);
        // The criteria button is the last title-bar button; its popup reopens the form filled with
        // the values the search ran with.
        View criteria = buttons.get(buttons.size() - 1);
        Cat.tap(criteria);
        View popup = Cat.popup().getContentView();
        assertEquals("府绸", ((TextView) popup.findViewById(R.id.et_product_name)).getText().toString());
        assertEquals("20", ((TextView) popup.findViewById(R.id.et_product_price_max)).getText().toString());
    }

    /** The advanced form opens on a later visit too; an empty keyword searches everything; a keyword nothing fits says so. */
    @Test
    public void formOnReturnEmptyAndUnknownKeywords() throws Exception {
        Activity main = Cat.main();
        Cat.waitText(main, "精选推荐");
        Cat.tap(main.findViewById(R.id.tv_home_search));
        SearchActivity first = Cat.next(main);
        Cat.tap(first.findViewById(R.id.tv_advance_search));
        assertTrue(first.findViewById(R.id.et_product_name).isShown());
        // Finishing the first search screen makes the second visit a fresh activity. That activity
        // must again begin with the form hidden and open it on tap.
        first.finish();

        Cat.tap(main.findViewById(R.id.tv_home_search));
        SearchActivity search = Cat.next(main);
        assertFalse(search.findViewById(R.id.et_product_name).isShown());
        Cat.tap(search.findViewById(R.id.tv_advance_search));
        assertTrue(search.findViewById(R.id.et_product_name).isShown());

        // Tapping 搜索 with no keyword runs an unfiltered search, so codes from both ranges, MB-1001
        // and MB-2003, appear.
        Cat.tapText(search, "搜索");
        SearchResultActivity all = Cat.next(search);
        Cat.waitText(all, "MB-2003");
        assertTrue(Cat.text(all).contains("MB-1001"));

        // Cat.search types into the first EditText of the search screen and submits it.
        Cat.search(AppRun.first(search.getWindow().getDecorView(), EditText.class), "丝绸");
        SearchResultActivity none = Cat.next(search);
        // An unmatched keyword still opens a result screen; the outcome is reported by toast, not
        // by a list.
        AppRun.waitFor("the answer", () -> "没有搜索到相关商品".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(Cat.text(none).contains("MB-1001"));
    }

    /** A search for "100%棉" shared to QQ: the link carries the key whole. */
    @Test
    public void shareKeywordWithPercent() throws Exception {
        Activity main = Cat.main();
        Cat.waitText(main, "精选推荐");
        Cat.tap(main.findViewById(R.id.tv_home_search));
        SearchActivity search = Cat.next(main);
        Cat.search(AppRun.first(search.getWindow().getDecorView(), EditText.class), "100%棉");
        SearchResultActivity result = Cat.next(search);
        Cat.tap(Cat.barButtons(result, R.id.tb_search_result).get(0));
        Cat.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_qq));
        // The share chooser is started for a result, so it is read from Robolectric's for-result
        // queue, not the plain started queue.
        Intent send = shadowOf(result).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // 33 is the length of "spread_listsearch?advanced=0&msg=", so the substring starts right
        // after msg= and runs to the end of that line.
        String msg = text.substring(text.indexOf("spread_listsearch?advanced=0&msg=") + 33).split("\n")[0];
        // Decoding gives back {"key":"100%棉"} only if the link encoded the % itself; a raw % would
        // not decode to the same key.
        assertEquals("{\"key\":\"100%棉\"}", java.net.URLDecoder.decode(msg, "utf-8"));
    }
}
