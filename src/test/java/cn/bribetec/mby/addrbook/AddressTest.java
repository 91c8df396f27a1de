/*
 * Exercises the address screens end to end and supplies the shared driving helpers that
 * BookingTest imports statically. The helpers are of three kinds. Taps first wait out the app's
 * 500 ms tap guard and then idle the paused main looper. Layout passes on a fixed 720 by 1280
 * window make list rows exist as child views. Reflective reads of the stub server's store let a
 * test check or seed what the server holds. Each test starts the app through start or fromMore,
 * logs in with the seed account, and uses names with a time-based suffix so rows left in the
 * shared store by other tests do not match.
 */
package cn.bribetec.mby.addrbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.frames.AddressActivity;
import cn.bribetec.mby.frames.MainActivity;
import cn.bribetec.mby.frames.StoreListActivity;
import cn.bribetec.mby.services.ChinaAddressService;
import stubserver.StubServer;

/**
 * Manage delivery addresses (More tab), pick one at checkout, the region picker, the
 * pickup store list. Also holds the helpers the other tests of this package use.
 */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AddressTest {

    /** A user's tap: the app drops taps closer than 500 ms (wall clock) to the previous one. */
    static void tap(View v) {
        pause();
        // performClick returns false when the view has no click listener, so a tap on an inert
        // view fails here instead of doing nothing; idling the paused main looper then runs
        // whatever the click posted.
        assertTrue("tap " + v, v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's tap guard (AppUtils.lastClickTime, wall clock) lets the next tap through. */
    static void pause() {
        // 600 ms clears the 500 ms guard with 100 ms to spare.
        AppRun.elapse(600);
        AppRun.pace();
    }

    /** Lays the screen out so list rows exist, then taps row pos of list. */
    static void tapRow(Activity a, ListView list, int pos) {
        layout(a);
        // setSelection scrolls pos into the window and the second layout pass gives it a row view;
        // child indexes count from the first visible position, so pos 12 with first visible 10 is
        // child 2.
        list.setSelection(pos);
        layout(a);
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        pause();
        // performItemClick reaches the list's item listener as a touch would, with the row's id
        // taken from the adapter.
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Exact specs on a fixed 720 by 1280 window give the same layout on every run; a ListView
        // creates its row views only during layout, so without this pass there are no rows to find
        // or tap.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    static String text(Activity a) {
        layout(a);
        // Laid out first so visibleText sees the current rows.
        return AppRun.visibleText(a.getWindow().getDecorView());
    }

    /**
     * Starts the app from its launcher (Welcome loads 'global'; without config.dat it refuses to
     * go on, so the main screen is opened behind that check), logs in with the seed account.
     */
    static Activity start() throws Exception {
        Activity welcome = AppRun.launch();
        pause(); // the login button is a tap too
        AppRun.loginSeed();
        return AppRun.open(new Intent(welcome, MainActivity.class));
    }

    /** Starts the app, opens the More tab and taps item; returns the screen it starts. */
    static Activity fromMore(int item) throws Exception {
        Activity main = start();
        tap(main.findViewById(R.id.tab_bottom_btn_more));
        tap(main.findViewById(item));
        // Robolectric records started activities without launching them, so the next screen is
        // read from main's record and opened by the test.
        Intent next = AppRun.nextStarted(main);
        return AppRun.open(next);
    }

    /** A field of the server's store (package-private there), read to check what the app sent. */
    @SuppressWarnings("unchecked")
    static <T> T store(String field) {
        // Makes sure the stub server is up before its store is read.
        AppRun.startServer();
        try {
            // getDeclaredField finds only fields declared on the store's own class; a wrong name
            // or failed access is rethrown as an AssertionError so the test fails with the cause.
            java.lang.reflect.Field f = StubServer.store().getClass().getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(StubServer.store());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The seed account as the server holds it. */
    static Map<String, Object> account() {
        // The accounts map is keyed by AppRun.PHONE; the returned map is the server's own object,
        // not a copy.
        return AddressTest.<Map<String, Map<String, Object>>>store("accounts").get(AppRun.PHONE);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> serverAddresses() {
        // The account's address list is returned as the server holds it, so additions made here,
        // as in checkoutPicksAnAddress, are what the server serves.
        return (List<Map<String, Object>>) account().get("_addresses");
    }

    static Map<String, Object> serverAddress(String name) {
        // Matches on cusname and returns null when no address has that name, which is how the
        // delete step checks removal.
        return serverAddresses().stream().filter(x -> name.equals(x.get("cusname"))).findFirst().orElse(null);
    }

    /**
     * The area text is written straight into its field, bypassing the region picker.
     */
    static void fillForm(Activity a, String name, String phone, String area, String detail) {
        ((TextView) a.findViewById(R.id.et_name)).setText(name);
        ((TextView) a.findViewById(R.id.et_phone)).setText(phone);
        ((TextView) a.findViewById(R.id.tv_area)).setText(area);
        ((TextView) a.findViewById(R.id.et_detail)).setText(detail);
    }

    static int rowOf(ListView list, String name) {
        // Compares the adapter's AddressData names, so a row is found even when it is scrolled out
        // of view; -1 when absent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((cn.bribetec.mby.data.AddressData) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void manageAddresses() throws Exception {
        Activity a = fromMore(R.id.item_more_addr);
        assertEquals(AddressActivity.class, a.getClass());
        ListView list = a.findViewById(R.id.lv_addr_mgr);
        // The count is read only after the list has loaded, so before + 1 below means exactly one
        // new row.
        AppRun.waitFor("the address list", () -> list.getAdapter().getCount() > 0);
        int before = list.getAdapter().getCount();

        // add (operate 1)
        String name = "收货人" + System.nanoTime() % 100000;
        // The right toolbar button of the manager view opens an empty edit form; the same button
        // on the edit view saves.
        tap(a.findViewById(R.id.tb_addr_mgr).findViewById(R.id.tbtn_tb_right));
        fillForm(a, name, "13911112222", "浙江省 杭州市 西湖区", "天目山路1号");
        tap(a.findViewById(R.id.tb_addr_edit).findViewById(R.id.tbtn_tb_right));
        AppRun.waitFor("the new address in the list", () -> list.isShown() && list.getAdapter().getCount() == before + 1);
        assertTrue(text(a).contains("天目山路1号"));
        // The server keeps area and detail as one string joined by a single space.
        assertEquals("浙江省 杭州市 西湖区 天目山路1号", serverAddress(name).get("address"));

        // set default (operate 2)
        tapRow(a, list, rowOf(list, name));
        // Tapping a row opens a dialog holding the set-default, edit and delete actions used
        // below.
        Dialog d = ShadowDialog.getLatestDialog();
        tap(d.findViewById(R.id.tv_set_default));
        // isDefault is compared as a Long 1, the type the server store holds it in.
        AppRun.waitFor("the new default on the server", () -> Long.valueOf(1).equals(serverAddress(name).get("isDefault")));
        AppRun.waitFor("the list showing it as default", () -> {
            // Laid out on each check so the row view reflects the adapter's current data.
            layout(a);
            int row = rowOf(list, name);
            View v = list.getChildAt(row - list.getFirstVisiblePosition());
            return v != null && a.getString(R.string.str_addr_default)
                    .equals(((TextView) v.findViewById(R.id.tv_index)).getText().toString());
        });
        // Setting a default must leave exactly one default among all the account's addresses.
        assertEquals(1, serverAddresses().stream().filter(x -> Long.valueOf(1).equals(x.get("isDefault"))).count());

        // edit (operate 2)
        tapRow(a, list, rowOf(list, name));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit));
        ((TextView) a.findViewById(R.id.et_detail)).setText("天目山路2号");
        tap(a.findViewById(R.id.tb_addr_edit).findViewById(R.id.tbtn_tb_right));
        AppRun.waitFor("the edited address on the server", () -> String.valueOf(serverAddress(name).get("address")).endsWith("天目山路2号"));
        AppRun.waitFor("the edited address in the list", () -> list.isShown() && text(a).contains("天目山路2号"));

        // delete (operate 3) another, non-default address
        String other = "删除人" + System.nanoTime() % 100000;
        tap(a.findViewById(R.id.tb_addr_mgr).findViewById(R.id.tbtn_tb_right));
        fillForm(a, other, "13933334444", "浙江省 杭州市 上城区", "解放路9号");
        tap(a.findViewById(R.id.tb_addr_edit).findViewById(R.id.tbtn_tb_right));
        AppRun.waitFor("the second address in the list", () -> list.isShown() && rowOf(list, other) >= 0);
        tapRow(a, list, rowOf(list, other));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete));
        AppRun.waitFor("the address gone from the list", () -> rowOf(list, other) < 0);
        assertEquals(null, serverAddress(other));
        assertFalse(text(a).contains("解放路9号"));
    }

    @Test
    public void emptyRequiredFieldIsRefused() throws Exception {
        Activity a = fromMore(R.id.item_more_addr);
        // Recorded before any save; after both refusals the count must be unchanged.
        int before = serverAddresses().size();
        tap(a.findViewById(R.id.tb_addr_mgr).findViewById(R.id.tbtn_tb_right));
        View save = a.findViewById(R.id.tb_addr_edit).findViewById(R.id.tbtn_tb_right);

        // the area is only ever picked: a form whose area was never picked is refused
        ((TextView) a.findViewById(R.id.et_name)).setText("赵收货");
        ((TextView) a.findViewById(R.id.et_phone)).setText("13911112222");
        ((TextView) a.findViewById(R.id.et_detail)).setText("文一路1号");
        tap(save);
        // A refused save shows a toast naming the missing field and leaves the form open, so the
        // same save button is tapped again below.
        assertEquals(a.getString(R.string.STR_ADDR_AREA_TIP), ShadowToast.getTextOfLatestToast());

        // Now only the name is empty, so the name tip is expected.
        fillForm(a, "", "13911112222", "浙江省 杭州市 西湖区", "文一路1号");
        tap(save);
        assertEquals(a.getString(R.string.STR_ADDR_NAME_TIP), ShadowToast.getTextOfLatestToast());
        // Gives any request the refused saves might have sent a second to reach the server before
        // the count is compared.
        AppRun.elapse(1000);
        assertEquals(before, serverAddresses().size());
    }

    /** The root views of the windows now shown (activities, dialogs, popups), newest last. */
    @SuppressWarnings("unchecked")
    static List<View> windows() throws Exception {
        Class<?> g = Class.forName("android.view.WindowManagerGlobal");
        // WindowManagerGlobal is a hidden framework class, so both its singleton and its mViews
        // list are reached by reflection.
        Object global = g.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = g.getDeclaredField("mViews");
        f.setAccessible(true);
        // Copied so the returned list does not change as windows open or close.
        return new java.util.ArrayList<>((List<View>) f.get(global));
    }

    /** A finger dragging a picker wheel up by steps rows, then lifting. */
    static void drag(View wheel, int steps) {
        // Each move lifts the finger 5000 pixels; for 10 steps y goes from 100000 down to 50000
        // before the release.
        float y = 100000;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 0; i < steps; i++) {
            y -= 5000;
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        // Idles so anything the release posted runs before the caller reads the area text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void regionPickerListsComeFromTheDatabase() throws Exception {
        Activity a = fromMore(R.id.item_more_addr);
        // MainActivity started the region service; it fills the database from assets/regions.json
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChinaAddressService.class.getName(), started.getComponent().getClassName());
        ChinaAddressService service = Robolectric.buildService(ChinaAddressService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        // Stopping itself is the only completion signal the test has for the region load.
        AppRun.waitFor("the region database filled", () -> shadowOf(service).isStoppedBySelf());

        tap(a.findViewById(R.id.tb_addr_mgr).findViewById(R.id.tbtn_tb_right));
        TextView area = a.findViewById(R.id.tv_area);
        tap(area);
        // The picker opens in a popup window, which is the newest root view.
        View popup = windows().get(windows().size() - 1);
        View province = popup.findViewById(R.id.pv_province);
        View city = popup.findViewById(R.id.pv_city);
        View district = popup.findViewById(R.id.pv_district);
        // The drags only make sense once the wheels have height, so layout is awaited first.
        AppRun.waitFor("the picker laid out", () -> province.getHeight() > 0);
        assertTrue(city.isShown() && city.getHeight() > 0 && district.isShown() && district.getHeight() > 0);

        drag(province, 10);
        // Each drag updates the area field at once, and the levels below the dragged wheel change
        // with it.
        assertEquals("浙江省 杭州市 上城区", area.getText().toString());
        drag(city, 5);
        assertEquals("浙江省 绍兴市 越城区", area.getText().toString());
        drag(district, 1);
        assertEquals("浙江省 绍兴市 柯桥区", area.getText().toString());
    }

    @Test
    public void pickupStoreListReturnsTheStoreId() throws Exception {
        // nothing in the app starts the store list; checkout screens handle its result 501
        Activity main = start();
        Activity stores = AppRun.open(new Intent(main, StoreListActivity.class));
        ListView cities = stores.findViewById(R.id.lv_store_city);
        // Row 1 of the city list is the one tapped next; its adapter item is the city name string.
        assertEquals("绍兴", cities.getAdapter().getItem(1));
        tapRow(stores, cities, 1);
        AppRun.waitFor("the stores of the city", () -> stores.findViewById(R.id.lv_store_addr) != null
                && stores.findViewById(R.id.lv_store_addr).isShown());
        ListView addrs = stores.findViewById(R.id.lv_store_addr);
        assertTrue(text(stores).contains("绍兴市柯桥区轻纺城自提点"));
        tapRow(stores, addrs, 0);
        // Picking a store finishes the list at once with result 501; the store's id and address
        // travel as extras.
        assertTrue(stores.isFinishing());
        assertEquals(501, shadowOf(stores).getResultCode());
        assertEquals(2L, shadowOf(stores).getResultIntent().getLongExtra("STORE_SELECT_ID", 0));
        assertEquals("绍兴市柯桥区轻纺城自提点", shadowOf(stores).getResultIntent().getStringExtra("STORE_SELECT_ADDR"));
    }

    /** Puts products into the seed account's sample basket on the server (added from product pages). */
    @SuppressWarnings("unchecked")
    static void basket(long... proids) {
        // The account's sample list is changed in place while holding its own lock, so the clear
        // and the refill form one step for any code that also synchronizes on that list.
        List<Map<String, Object>> b = (List<Map<String, Object>>) account().get("_samples");
        synchronized (b) {
            b.removeIf(x -> true);
            for (long id : proids) {
                Map<String, Object> x = new java.util.LinkedHashMap<>();
                x.put("proid", id);
                // Each entry gets one unit, as a double, and an empty remark.
                x.put("number", 1.0);
                x.put("remark", "");
                b.add(x);
            }
        }
    }

    /** The row of a list whose text contains s (the list must be laid out). */
    static View rowWith(Activity a, ListView list, String s) {
        // Unlike BookingTest.row, it checks only the rows now laid out and never scrolls; null
        // when none holds s.
        layout(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.visibleText(list.getChildAt(i)).contains(s)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void checkoutPicksAnAddress() throws Exception {
        String name = "提货人" + System.nanoTime() % 100000;
        Map<String, Object> extra = new java.util.LinkedHashMap<>();
        // Ids start at 900000 and vary with the clock, so repeated runs against one store add
        // addresses with different ids.
        extra.put("addressid", 900000L + System.nanoTime() % 100000);
        extra.put("cusname", name);
        extra.put("tel", "13955556666");
        extra.put("email", "");
        extra.put("address", "广东省 广州市 海珠区 新港路8号");
        extra.put("isDefault", 0L);
        // Added straight to the server's list, so the picker loads it without going through the
        // form.
        serverAddresses().add(extra);
        // Product 101 in the basket gives the samples screen a row to select and check out.
        basket(101);

        Activity samples = fromMore(R.id.item_more_samples);
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                samples.findViewById(R.id.lv_samples)).getRefreshableView();
        AppRun.waitFor("the sample basket", () -> rowWith(samples, list, "全棉府绸") != null);
        tap(rowWith(samples, list, "全棉府绸").findViewById(R.id.cb_single_select));
        tap(samples.findViewById(R.id.tv_opb_right_2nd));
        Activity confirm = AppRun.open(AppRun.nextStarted(samples));

        tap(confirm.findViewById(R.id.rl_order_cfg_addr_mgr));
        Intent pick = AppRun.nextStarted(confirm);
        // The confirm screen opens the address list in picking mode, where rows show no edit
        // control.
        assertTrue(pick.getBooleanExtra("ADDRESS_NOEDIT", false));
        Activity addr = AppRun.open(pick);
        ListView addrs = addr.findViewById(R.id.lv_addr_mgr);
        assertEquals(View.GONE, rowWith(addr, addrs, name).findViewById(R.id.tv_edit).getVisibility());
        tapRow(addr, addrs, rowOf(addrs, name));
        // Picking a row finishes the list with result 201; the test hands that result to the
        // confirm screen itself, because each activity here is opened separately.
        assertTrue(addr.isFinishing());
        assertEquals(201, shadowOf(addr).getResultCode());
        shadowOf(confirm).receiveResult(pick, 201, shadowOf(addr).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String block = AppRun.visibleText(confirm.findViewById(R.id.ll_order_cfm_addr));
        assertTrue(block, block.contains(name) && block.contains("新港路8号"));
    }
}
