/*
 * Covers launch and the main screen. start() runs WelcomeActivity against the stub server until it
 * finishes or shows an alert, then opens MainActivity and waits for home content. From there the
 * tests drive the bottom tabs through tap(), which paces clicks past the app's 500 ms tap guard.
 * They also follow home items to the screens their link types select, check the exit dialog's
 * click-event upload, and check the splash under a shop deep link. The last test runs the address
 * service that MainActivity starts and checks the region database it fills. Each test calls
 * start() or startServer itself, so no state is shared between tests.
 */
package cn.bribetec.mby.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.RegionDatabase;
import cn.bribetec.mby.controls.ImageTextButton;
import cn.bribetec.mby.frames.ClassifyFragmentActivity;
import cn.bribetec.mby.frames.LocalShopContentActivity;
import cn.bribetec.mby.frames.LoginActivity;
import cn.bribetec.mby.frames.MainActivity;
import cn.bribetec.mby.frames.MbyActivityDetailActivity;
import cn.bribetec.mby.frames.SearchResultActivity;
import cn.bribetec.mby.frames.WelcomeActivity;
import cn.bribetec.mby.frames.fragments.CartFragment;
import cn.bribetec.mby.frames.fragments.HomeFragment;
import cn.bribetec.mby.frames.fragments.MoreFragment;
import cn.bribetec.mby.frames.fragments.TabOrdersFragment;
import cn.bribetec.mby.services.ChinaAddressService;
import stubserver.StubServer;

/** The start: Welcome (its server calls) then MainActivity, its tabs, the home page, exit. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {

    /** Runs Welcome as the launcher does (it loads the server's settings), then opens MainActivity behind its config check. */
    private static MainActivity start() throws Exception {
        AppRun.startServer();
        Activity welcome = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        // Each poll advances the clock by 500 ms so the splash's timed entry can run. The wait
        // ends when the splash finishes or shows an alert dialog.
        AppRun.waitFor("welcome", () -> {
            AppRun.elapse(500);
            return welcome.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        // The splash built in code shows its enter button once the server's settings arrived.
        assertTrue(AppRun.visibleText(welcome.getWindow().getDecorView()).contains(welcome.getString(R.string.str_enter_app)));
        // MainActivity is opened directly with welcome as the context, because the splash's own
        // entry refuses without config.dat, as the deep-link test below notes.
        MainActivity main = AppRun.open(new Intent(welcome, MainActivity.class));
        AppRun.waitForText(main, "精选推荐");
        return main;
    }

    /** A user's tap: AppUtils.tryAcquireClick refuses taps less than 500 ms (wall clock) apart. */
    private static void tap(Activity a, int id) throws InterruptedException {
        AppRun.pace();
        a.findViewById(id).performClick();
        // The condition is already true; the call is there to let waitFor run its work before tap
        // returns.
        AppRun.waitFor("tap", () -> true);
    }

    private static Class<?> currentTab(MainActivity main) {
        return main.getCurrentFragment().getClass();
    }

    @Test
    public void homeShowsGroupsAndTabsOpenWithLoginGate() throws Exception {
        MainActivity main = start();
        ViewGroup list = main.findViewById(R.id.rv_home);
        // The advert images arrive from the server after the groups.
        AppRun.waitFor("advert images", () -> {
            // Every visible advert image must hold a drawable, and at least one must be visible.
            // For example, two visible with only one loaded keeps the poll waiting.
            int n = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView iv = list.getChildAt(i).findViewById(R.id.iv_home_advert);
                if (iv != null && iv.getVisibility() == View.VISIBLE) {
                    if (iv.getDrawable() == null) return false;
                    n++;
                }
            }
            return n > 0;
        });
        assertTrue(((ImageTextButton) main.findViewById(R.id.tab_bottom_btn_home)).isSelected());
        assertEquals(HomeFragment.class, currentTab(main));

        // Category opens its own activity rather than switching a tab fragment.
        tap(main, R.id.tab_bottom_btn_category);
        assertEquals(ClassifyFragmentActivity.class.getName(), AppRun.nextStarted(main).getComponent().getClassName());

        // The order list needs a login: the gate opens LoginActivity, its result 101 opens the tab that asked.
        tap(main, R.id.tab_bottom_btn_cart);
        assertEquals(HomeFragment.class, currentTab(main));
        Intent toLogin = AppRun.nextStarted(main);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        Activity login = AppRun.login(AppRun.PHONE, AppRun.PASSWORD);
        AppRun.waitFor("login done", login::isFinishing);
        // The login screen was opened apart from main, so main did not start it. Its result code
        // is therefore handed to main by hand on the next line.
        assertEquals(101, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(toLogin, 101, null);
        AppRun.waitFor("orders tab", () -> currentTab(main) == TabOrdersFragment.class);
        assertTrue(main.findViewById(R.id.tab_bottom_btn_cart).isSelected());
        assertFalse(main.findViewById(R.id.tab_bottom_btn_home).isSelected());

        // tab_bottom_btn_order shows CartFragment, while tab_bottom_btn_cart showed
        // TabOrdersFragment above.
        tap(main, R.id.tab_bottom_btn_order);
        assertEquals(CartFragment.class, currentTab(main));
        tap(main, R.id.tab_bottom_btn_more);
        assertEquals(MoreFragment.class, currentTab(main));
        assertTrue(main.findViewById(R.id.tab_bottom_btn_more).isSelected());
        tap(main, R.id.tab_bottom_btn_home);
        assertEquals(HomeFragment.class, currentTab(main));
    }

    @Test
    public void homeItemsOpenTheScreenTheirLinkTypeNames() throws Exception {
        MainActivity main = start();
        // A hot search word (link type 15) and the second banner (link type 11, activity 1) from the seed's 'home'.
        clickItemWithWords(main, "全棉府绸");
        Intent search = AppRun.nextStarted(main);
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("全棉府绸", search.getStringExtra("SEARCH_KEY"));

        android.support.v7.widget.RecyclerView list = main.findViewById(R.id.rv_home);
        // clickItemWithWords left the list scrolled to its end, so it is brought back to the top
        // before the banner row is clicked.
        list.scrollToPosition(0);
        AppRun.waitFor("scrolled", () -> true);
        // The previous click came less than 500 ms ago, so the clicks are paced before the next
        // one.
        AppRun.pace();
        list.getChildAt(1).performClick(); // the second banner: link type 11, activity 1
        Intent activity = AppRun.nextStarted(main);
        assertEquals(MbyActivityDetailActivity.class.getName(), activity.getComponent().getClassName());
        assertEquals(1L, activity.getLongExtra("STR_MBY_ACTIVITY_ID", 0));
    }

    private static void clickItemWithWords(MainActivity main, String words) throws InterruptedException {
        android.support.v7.widget.RecyclerView list = main.findViewById(R.id.rv_home);
        // Scrolls to the last item so the row holding the words is laid out. Only children that
        // are laid out are searched, and finding none throws an AssertionError.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRun.waitFor("scrolled", () -> true);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_home_words);
            if (tv != null && words.contentEquals(tv.getText())) {
                AppRun.pace();
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no home item " + words);
    }

    @Test
    public void exitUploadsClickEventsOnceTenMinutesHavePassed() throws Exception {
        MainActivity main = start();
        tap(main, R.id.tab_bottom_btn_order);
        tap(main, R.id.tab_bottom_btn_home);
        tap(main, R.id.tab_bottom_btn_order);
        tap(main, R.id.tab_bottom_btn_home);
        // Uploads are counted before exit so the wait below needs a new one.
        int before = clickUploads().size();
        // The first stored click was ten minutes ago (AppUtils reads the wall clock in seconds).
        AppUtils.savePreference(main, "clickTimeStamp", "clickTimeStampKey",
                String.valueOf(System.currentTimeMillis() / 1000 - 601));

        // Back through onKeyDown brings up the exit confirmation instead of finishing at once.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        android.app.Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertTrue(AppRun.visibleText(tip.getWindow().getDecorView()).contains(main.getString(R.string.str_exit_confirm)));
        tip.findViewById(R.id.btn_right).performClick();
        AppRun.waitFor("click upload", () -> clickUploads().size() > before);
        assertTrue(main.isFinishing());
        // The latest upload's data is turned into text so the map form, such as {click_type=6,
        // times=2}, can be matched.
        String sent = String.valueOf(clickUploads().get(clickUploads().size() - 1).get("data"));
        assertTrue(sent, sent.contains("click_type=4") && sent.contains("click_type=6"));
        // Each tab was tapped twice; home was also counted when the app opened it at the start.
        assertTrue(sent, sent.contains("{click_type=6, times=2}") && sent.contains("{click_type=4, times=3}"));
    }

    private static List<Map<String, Object>> clickUploads() {
        return StubServer.store().log().stream().filter(e -> "click_event".equals(e.get("what")))
                .collect(java.util.stream.Collectors.toList());
    }

    /** A shop link opens the shop over the splash; the splash's timed entry waits until the user comes back to it. */
    @Test
    public void linkedPageStaysInFrontOfTheTimedEntry() throws Exception {
        AppRun.startServer();
        // A view link carrying localshopid=1 is aimed at the splash, as a browser would send it.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://mbyshop.cn/?localshopid=1"),
                RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        org.robolectric.android.controller.ActivityController<WelcomeActivity> splash =
                org.robolectric.Robolectric.buildActivity(WelcomeActivity.class, link).setup();
        WelcomeActivity welcome = splash.get();
        // The link starts the shop screen as soon as the splash is set up.
        assertEquals(LocalShopContentActivity.class.getName(), AppRun.nextStarted(welcome).getComponent().getClassName());
        // Pausing and stopping the splash puts it in the background, as the shop screen on top
        // would.
        splash.pause().stop();
        String enter = welcome.getString(R.string.str_enter_app);
        AppRun.waitFor("the server's settings", () -> AppRun.visibleText(welcome.getWindow().getDecorView()).contains(enter));
        // Even with 5000 ms more elapsed, there is no alert and no finish, so the timed entry held
        // back while the splash was stopped.
        AppRun.elapse(5000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(welcome.isFinishing());
        // Back from the shop: the entry runs (and, as the app ships no config.dat, refuses).
        splash.restart().resume();
        // The entry runs on resume, so its outcome is checked straight away.
        assertTrue(welcome.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void addressServiceFillsRegionDatabase() throws Exception {
        MainActivity main = start();
        // MainActivity asks for the address service on open. The test takes that intent and builds
        // and starts the service itself.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(ChinaAddressService.class.getName(), service.getComponent().getClassName());
        ChinaAddressService filler = org.robolectric.Robolectric.buildService(ChinaAddressService.class, service)
                .create().startCommand(0, 1).get();
        // The service stopping itself marks the end of its fill.
        AppRun.waitFor("regions filled", () -> shadowOf(filler).isStoppedBySelf());
        RegionDatabase db = new RegionDatabase(main);
        // The seeded region data yields 34 provinces, and the city lookup must return districts.
        assertEquals(34, db.getAllProvinces().size());
        assertFalse(db.getDistrictsByCityName("广州市").isEmpty());
        // Releases the database the test opened.
        db.release();
    }
}
