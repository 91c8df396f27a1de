/*
 * Hosts older fragments in a bare test activity and opens older category screens from their
 * intents, checking each against the stub server's data. The slide menu lists categories, starts
 * the category screen with the tapped id and shows the about page. The category screen lists
 * products and its drawer switches the category. The classify fragment's hot tag grid and the
 * category list's popup picker each start a classify search, and the picker's rows fold and open
 * again. The helpers walk view trees for text and grids and find popups through the shadow window
 * manager.
 */
package cn.bribetec.mby.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.CategoryPickView;
import cn.bribetec.mby.controls.CategoryPickView2;
import cn.bribetec.mby.frames.CategoryActivity;
import cn.bribetec.mby.frames.ClassifyActivity;
import cn.bribetec.mby.frames.fragments.AboutFragment;
import cn.bribetec.mby.frames.fragments.CategoryListFragment;
import cn.bribetec.mby.frames.fragments.CategorySubFragment;
import cn.bribetec.mby.frames.fragments.ClassifyFragment;
import cn.bribetec.mby.frames.fragments.SlideFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

/** The older category screens open and work when started, with the server answering. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OldCategoryScreensTest {

    /** Hosts a fragment as the app's fragment activities do; its container is the slide's. */
    public static class Host extends UMBaseFragmentActivity {
        /**
         * Builds a bare FrameLayout carrying the slide container's id and hands it to setView with
         * that id, so showFragment has a place for fragments. initFragments stays empty, so
         * nothing is shown until a test asks for it.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.fl_slide);
            setView(frame, R.id.fl_slide);
        }

        @Override
        public void initFragments() {
        }
    }

    private static Host host() throws Exception {
        // Calls ProductPrintTest.start before building the host, which setup() takes through
        // create, start and resume.
        ProductPrintTest.start();
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    private static String text(Activity a) {
        // Reads the whole window's visible text without laying it out first, unlike Ui.text.
        return AppRun.visibleText(a.getWindow().getDecorView());
    }

    @Test
    public void slideMenuOpensCategoryScreen() throws Exception {
        Host host = host();
        host.showFragment(SlideFragment.class);
        // The fragment must be both current and resumed before data is sent to it.
        AppRun.waitFor("the slide", () -> host.getCurrentFragment() instanceof SlideFragment
                && host.getCurrentFragment().isResumed());
        // After this message the category names are asserted at once, with no wait.
        host.sendDataToFragment(SlideFragment.class, "SLIDE_OPENED");
        assertTrue(text(host), text(host).contains("梭织面料") && text(host).contains("针织面料"));

        // A category entry opens the category screen for it.
        ViewGroup content = (ViewGroup) host.getCurrentFragment().findChildView(R.id.ll_slide_content);
        View knit = findText(content, "针织面料");
        AppRun.pace();
        knit.performClick();
        Intent intent = AppRun.nextStarted(host);
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
        // The knit entry must carry category id 2; 0 is the default for a missing extra and fails
        // the assert.
        assertEquals(2L, intent.getLongExtra("CATEGORY_ID", 0));

        // The about entry shows the about page.
        AppRun.pace();
        // The wait checks that the app's version string shows, which marks the about page.
        host.getCurrentFragment().findChildView(R.id.tv_slide_about).performClick();
        AppRun.waitFor("the about page", () -> host.getCurrentFragment() instanceof AboutFragment
                && text(host).contains(host.getString(R.string.app_version)));

        // The category screen lists the category's products ('product_search').
        Activity category = AppRun.open(intent);
        AppRun.waitForText(category, "精梳棉汗布");
        assertTrue(text(category).contains("针织面料"));

        // Its drawer lists the top categories; picking one switches the screen to it.
        AppRun.pace();
        category.findViewById(R.id.tbtn_tb_right).performClick();
        // The drawer slides in as frames are drawn (Robolectric draws none): run the frames' scroll step.
        View drawer = category.findViewById(R.id.dl_category);
        // Each round moves the clock 16 ms, about one frame, and runs the drawer's scroll step
        // until the drawer's text appears.
        AppRun.waitFor("the drawer's categories", () -> {
            AppRun.elapse(16);
            drawer.computeScroll();
            return text(category).contains("梭织面料");
        });
        // The label found sits two levels under the row that takes the click, so its grandparent
        // is tapped.
        View woven = findText((ViewGroup) category.findViewById(R.id.fl_category_slide), "梭织面料");
        AppRun.pace();
        ((View) woven.getParent().getParent()).performClick();
        AppRun.waitForText(category, "全棉府绸");
    }

    @Test
    public void classifyFragmentShowsTagPages() throws Exception {
        Host host = host();
        host.showFragment(ClassifyFragment.class);
        // 'tag_cat_recommend' gives the tabs; 'recommend_tags' the first tab's page.
        AppRun.waitForText(host, "热门标签");
        GridView hot = null;
        // Keeps the last grid in tree order as the hot tag grid.
        for (GridView g : grids(host.getWindow().getDecorView(), new java.util.ArrayList<>())) {
            hot = g;
        }
        assertNotNull(hot);
        GridView grid = hot;
        AppRun.waitFor("the hot tags", () -> grid.getCount() > 0);
        AppRun.pace();
        // Passes no view, only position 0 and id 0, to the grid's item click listener.
        grid.performItemClick(null, 0, 0);
        Intent intent = AppRun.nextStarted(host);
        assertEquals(ClassifyActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getSerializableExtra("CS_SEARCH"));
    }

    @Test
    public void categoryListPicksTags() throws Exception {
        Host host = host();
        host.showFragment(CategoryListFragment.class);
        // 'tag_cat_index' arrives, then the picker opens with one CategoryPickView2 row per top tag.
        AppRun.waitFor("the picker", () -> popupWith(host, R.id.tv_pick_OK) != null);
        View popup = popupWith(host, R.id.tv_pick_OK);
        ViewGroup rows = (ViewGroup) popup.findViewById(R.id.ll_pick_container);
        // At least two rows are needed, because row 1 is checked for its type.
        assertTrue(rows.getChildCount() > 1);
        assertTrue(rows.getChildAt(1) instanceof CategoryPickView2);
        AppRun.pace();
        popup.findViewById(R.id.tv_pick_OK).performClick();
        Intent intent = AppRun.nextStarted(host);
        assertEquals(ClassifyActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getSerializableExtra("MCateStatus"));

        // CategorySubFragment shows one top tag with CategoryPickView. Its parent's code that made it
        // is gone: the parent's index and status are handed over here, as that code would have.
        CategoryListFragment list = (CategoryListFragment) host.getCurrentFragment();
        CategorySubFragment sub = new CategorySubFragment();
        // Reads cateIndex and cateStatus from the list fragment by reflection and passes them to
        // setData before the fragment is added.
        sub.setData(ReflectionHelpers.getField(list, "cateIndex"), ReflectionHelpers.getField(list, "cateStatus"));
        // commitNow adds the fragment synchronously, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(R.id.fl_slide, sub).commitNow();
        ViewGroup pick = (ViewGroup) sub.getView().findViewById(R.id.ll_pick_container_cate);
        assertTrue(pick.getChildAt(0) instanceof CategoryPickView);
    }

    /** A picker row, and the component row, that a tap on another row folded opens again on its own next tap. */
    @Test
    public void foldedPickRowsOpenAgain() throws Exception {
        Host host = host();
        host.showFragment(CategoryListFragment.class);
        AppRun.waitFor("the picker", () -> popupWith(host, R.id.tv_pick_OK) != null);
        View popup = popupWith(host, R.id.tv_pick_OK);
        ViewGroup rows = (ViewGroup) popup.findViewById(R.id.ll_pick_container);
        View component = ((ViewGroup) popup.findViewById(R.id.ll_pick_component)).getChildAt(0);
        // Opens row 0, opens row 1 (which folds row 0), then taps row 0 again, after which row 0's
        // grid must be visible.
        tap(rows.getChildAt(0));
        tap(rows.getChildAt(1));
        tap(rows.getChildAt(0));
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.grid_pick_content).getVisibility());
        // The same sequence for the component row, with row 1 doing the folding.
        tap(component);
        tap(rows.getChildAt(1));
        tap(component);
        assertEquals(View.VISIBLE, component.findViewById(R.id.grid_pick_content).getVisibility());
    }

    /**
     * Unlike Ui.tap, no looper step follows the click, so the visibility checks see only what the
     * click did directly.
     */
    private static void tap(View v) {
        AppRun.pace();
        v.performClick();
    }

    /** The window (a popup) that the activity shows over itself holding the view id, or null. */
    private static View popupWith(Activity a, int id) {
        // Checks each view the shadow window manager has added, skipping the activity's own decor
        // view.
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        for (View v : wm.getViews()) {
            if (v != a.getWindow().getDecorView() && v.findViewById(id) != null) {
                return v;
            }
        }
        return null;
    }

    private static View findText(ViewGroup g, String s) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // contentEquals compares the CharSequence text as it is. Unlike Ui.find, this search
            // does not check visibility.
            if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) {
                return v;
            }
            if (v instanceof ViewGroup) {
                View found = findText((ViewGroup) v, s);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects grids depth first into out and does not look inside a grid it has found.
     */
    private static java.util.List<GridView> grids(View v, java.util.List<GridView> out) {
        if (v instanceof GridView) {
            out.add((GridView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                grids(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }
}
