/*
 * Drives the booking screens with the helpers from AddressTest, plus list helpers that search
 * pull-to-refresh lists and grids by text, scrolling row by row. preBookGoods walks from the
 * booking activity through its varieties, colours and chosen colours, back to the detail screen,
 * then to confirmation and submission, and checks what reached the server's bookings list.
 * viewMyBookings seeds a booking into that list and reads it back through the booked tab. Screens
 * are opened from recorded intents; in preBookGoods the detail screen is kept as an
 * ActivityController so a returning intent can be delivered to that same instance.
 */
package cn.bribetec.mby.addrbook;

import static cn.bribetec.mby.addrbook.AddressTest.fromMore;
import static cn.bribetec.mby.addrbook.AddressTest.layout;
import static cn.bribetec.mby.addrbook.AddressTest.rowWith;
import static cn.bribetec.mby.addrbook.AddressTest.store;
import static cn.bribetec.mby.addrbook.AddressTest.tap;
import static cn.bribetec.mby.addrbook.AddressTest.tapRow;
import static cn.bribetec.mby.addrbook.AddressTest.text;
import static cn.bribetec.mby.addrbook.AddressTest.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.dialog.BookingDetailDialog;
import cn.bribetec.mby.frames.BookingActivity;
import cn.bribetec.mby.frames.UnBookingConfirmActivity;
import cn.bribetec.mby.frames.UnBookingDetailActivity;

/** Pre-book goods from a booking activity; view my bookings. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BookingTest {

    /** The list inside a pull-to-refresh view. */
    static AbsListView inner(Activity a, int id) {
        // The pull-to-refresh view wraps the real list or grid; the cast to AbsListView covers
        // both.
        return (AbsListView) ((PullToRefreshAdapterViewBase<?>) a.findViewById(id)).getRefreshableView();
    }

    /** The row of a list or grid whose text contains s, scrolled into view. */
    static View row(Activity a, AbsListView list, String s) {
        // Math.max keeps one pass on an empty list, so it is still laid out and null is returned;
        // from the second pass on, each position is selected so far rows get views.
        for (int p = 0; p < Math.max(1, list.getCount()); p++) {
            if (p > 0) {
                list.setSelection(p);
            }
            layout(a);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppRun.visibleText(list.getChildAt(i)).contains(s)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    static void tapItem(Activity a, AbsListView list, String s) {
        View r = row(a, list, s);
        AddressTest.pause();
        // Relies on row having found s; the position is read back from the row view and the id
        // passed is 0.
        list.performItemClick(r, list.getPositionForView(r), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void positive() {
        // Acts on whichever alert dialog is newest when called, so two calls in a row confirm two
        // successive dialogs.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The popup window shown last (its root). */
    static View popup() throws Exception {
        List<View> w = windows();
        // windows() lists roots newest last, so the last entry is the popup just opened.
        return w.get(w.size() - 1);
    }

    @Test
    public void preBookGoods() throws Exception {
        Activity booking = fromMore(R.id.item_more_booking);
        assertEquals(BookingActivity.class, booking.getClass());
        AbsListView activities = inner(booking, R.id.lv_un_booking);
        AppRun.waitFor("the booking activities", () -> row(booking, activities, "秋冬面料预订会") != null);
        tapItem(booking, activities, "秋冬面料预订会");

        // Built through a controller rather than AppRun.open so dc.newIntent can later deliver the
        // chosen colours to this same instance.
        ActivityController<UnBookingDetailActivity> dc = Robolectric.buildActivity(UnBookingDetailActivity.class,
                AppRun.nextStarted(booking)).setup();
        Activity detail = dc.get();
        AbsListView varieties = inner(detail, R.id.lv_un_booking_detail);
        AppRun.waitFor("the varieties", () -> row(detail, varieties, "MB-1001") != null);
        assertTrue(text(detail).contains("秋冬面料预订会"));
        tap(detail.findViewById(R.id.tv_activity_content_detail));
        // contentDialogShows also closes the description dialog again.
        assertTrue(contentDialogShows("秋冬面料提前预订"));
        tap(row(detail, varieties, "MB-1001").findViewById(R.id.btn_select_color));

        Activity colors = AppRun.open(AppRun.nextStarted(detail));
        AbsListView grid = inner(colors, R.id.gv_product_color);
        AppRun.waitFor("the colours of the variety", () -> row(colors, grid, "W01") != null);
        tap(row(colors, grid, "W01").findViewById(R.id.cb_single_select));
        tap(colors.findViewById(R.id.tv_product_color_add_cart_next));

        Activity chosen = AppRun.open(AppRun.nextStarted(colors));
        ListView chosenList = (ListView) inner(chosen, R.id.lv_selected_color_product);
        ((TextView) row(chosen, chosenList, "W01").findViewById(R.id.et_large_cargo_count)).setText("30");
        tap(chosen.findViewById(R.id.tv_product_color_add_cart_next));
        Intent back = AppRun.nextStarted(chosen);
        assertEquals(UnBookingDetailActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP hands the choice to the detail screen below, as the system does
        int both = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(both, back.getFlags() & both);
        dc.newIntent(back);
        shadowOf(Looper.getMainLooper()).idle();
        // 166.50 is 30% of 555.00, the same ratio as 264.00 to 880.00 in viewMyBookings.
        assertTrue(text(detail), text(detail).contains("555.00") && text(detail).contains("166.50"));

        tap(detail.findViewById(R.id.tv_submit_booking));
        Activity confirm = AppRun.open(AppRun.nextStarted(detail));
        assertEquals(UnBookingConfirmActivity.class, confirm.getClass());
        tap(confirm.findViewById(R.id.btn_preorder_cfm_ok));
        // Without a delivery style the confirm is refused with a toast, and nothing is sent.
        assertEquals(confirm.getString(R.string.PLZ_SELECT_DELIVERY), ShadowToast.getTextOfLatestToast());

        tap(confirm.findViewById(R.id.et_deli_style_id));
        // The delivery style popup is accepted as it is shown.
        tap(popup().findViewById(R.id.btn_opts_ok));
        tap(confirm.findViewById(R.id.tv_delivery_date));
        // Each call confirms the alert dialog that is newest at that moment.
        positive();
        positive();
        tap(confirm.findViewById(R.id.tv_pre_pay_select));
        tap(popup().findViewById(R.id.btn_prepay_ok));
        // Counted just before submitting, so the wait below requires exactly one new booking.
        int before = bookings().size();
        tap(confirm.findViewById(R.id.btn_preorder_cfm_ok));
        AppRun.waitFor("the booking on the server", () -> bookings().size() == before + 1);
        AppRun.waitFor("the success toast", () -> confirm.getString(R.string.OPERATE_SUCCESS).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(BookingActivity.class.getName(), AppRun.nextStarted(confirm).getComponent().getClassName());
        // Index 0 is read as the new booking, the front position viewMyBookings also uses for its
        // seeded one.
        String sent = String.valueOf(bookings().get(0).get("Detail"));
        // The details are sent as text, so the colour and the typed 30, sent as 30.0, are looked
        // for in it.
        assertTrue(sent, sent.contains("color_no=W01") && sent.contains("number=30.0"));
    }

    /** A chosen-colour row that the list hands on to another colour shows that colour's count, not the one typed before. */
    @Test
    public void reusedColourRowShowsItsOwnCount() throws Exception {
        Activity booking = fromMore(R.id.item_more_booking);
        AbsListView activities = inner(booking, R.id.lv_un_booking);
        AppRun.waitFor("the booking activities", () -> row(booking, activities, "秋冬面料预订会") != null);
        tapItem(booking, activities, "秋冬面料预订会");
        Activity detail = AppRun.open(AppRun.nextStarted(booking));
        AbsListView varieties = inner(detail, R.id.lv_un_booking_detail);
        AppRun.waitFor("the varieties", () -> row(detail, varieties, "MB-1001") != null);
        tap(row(detail, varieties, "MB-1001").findViewById(R.id.btn_select_color));
        Activity colors = AppRun.open(AppRun.nextStarted(detail));
        AbsListView grid = inner(colors, R.id.gv_product_color);
        AppRun.waitFor("the colours of the variety", () -> row(colors, grid, "B02") != null);
        tap(row(colors, grid, "W01").findViewById(R.id.cb_single_select));
        tap(row(colors, grid, "B02").findViewById(R.id.cb_single_select));
        tap(colors.findViewById(R.id.tv_product_color_add_cart_next));

        Activity chosen = AppRun.open(AppRun.nextStarted(colors));
        ListView chosenList = (ListView) inner(chosen, R.id.lv_selected_color_product);
        View w01 = row(chosen, chosenList, "W01");
        ((TextView) w01.findViewById(R.id.et_large_cargo_count)).setText("30");
        // Calling getView with the W01 row as convertView reproduces the list recycling that row
        // for B02's position.
        View reused = chosenList.getAdapter().getView(chosenList.getPositionForView(row(chosen, chosenList, "B02")), w01, chosenList);
        assertEquals("", ((TextView) reused.findViewById(R.id.et_large_cargo_count)).getText().toString());
        // With no count typed for B02, the recycled row must also hide its price view.
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.tv_pro_price).getVisibility());
    }

    static List<Map<String, Object>> bookings() {
        // Unchecked: the store's bookings field is taken as a list of maps, the type the caller
        // names.
        return store("bookings");
    }

    /** The description dialog is showing and its page holds s; the dialog is then closed. */
    static boolean contentDialogShows(String s) {
        Dialog d = ShadowDialog.getLatestDialog();
        boolean shown = d instanceof BookingDetailDialog && d.isShowing()
                && shadowOf((WebView) d.findViewById(R.id.wv_wallet_content_webview)).getLastLoadDataWithBaseURL().data.contains(s);
        // Closed whatever the check found; true only when it was shown with s and is now closed.
        tap(d.findViewById(R.id.btn_wallet_content_close));
        return shown && !d.isShowing();
    }

    @Test
    public void viewMyBookings() throws Exception {
        // a booking of the seed account, as 'booking_order' stores it
        long id = 700000 + System.nanoTime() % 100000;
        Map<String, Object> color = new LinkedHashMap<>();
        color.put("tiao_number", 0L);
        // 40 units at 22.0 give the 880.0 money of the group and the booking; the 264.0 prepaid is
        // 30% of it.
        color.put("number", 40.0);
        color.put("price", 22.0);
        color.put("color_no", "K03");
        color.put("unit_name", "公斤");
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("varietie_definedid", "MB-1003");
        group.put("varietie_proname", "涤棉斜纹布");
        group.put("money", 880.0);
        group.put("price", 22.0);
        group.put("Colors", new ArrayList<>(List.of(color)));
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("id", 1L);
        b.put("name", "秋冬面料预订会");
        b.put("time", "2024-06-01至2024-06-30");
        b.put("activity_type_name", "预订");
        b.put("booking_type_name", "按色预订");
        b.put("content", "<p>秋冬面料提前预订，预付30%定金。</p>");
        b.put("booking_id", id);
        b.put("money", 880.0);
        b.put("prepay_money", 264.0);
        b.put("Detail", new ArrayList<>(List.of(group)));
        // Owned by the seed account, the one logged in by fromMore.
        b.put("_owner", AppRun.PHONE);
        // Put first in the server's list, where new bookings are read from in preBookGoods.
        bookings().add(0, b);

        Activity booking = fromMore(R.id.item_more_booking);
        // The indicator's first child holds the tab views; tab 1 shows the booked list.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) booking.findViewById(R.id.booking_indicator)).getChildAt(0);
        tap(tabs.getChildAt(1));
        AbsListView booked = inner(booking, R.id.lv_booked);
        AppRun.waitFor("my bookings", () -> row(booking, booked, "秋冬面料预订会") != null);
        tapItem(booking, booked, "秋冬面料预订会");
        Intent open = AppRun.nextStarted(booking);
        // The booked row opens its detail by booking_id, not by the activity id 1.
        assertEquals(id, open.getLongExtra("STR_BOOKING_ACTIVITY_ID", 0));
        Activity detail = AppRun.open(open);
        AbsListView lines = inner(detail, R.id.lv_booking_detail);
        AppRun.waitFor("the booked varieties", () -> row(detail, lines, "MB-1003") != null);
        String shown = text(detail);
        // Amounts are shown with two decimals: 880.0 as 880.00 and 264.0 as 264.00.
        assertTrue(shown, shown.contains("880.00") && shown.contains("264.00") && AppRun.visibleText(row(detail, lines, "MB-1003")).contains("K03"));
        tap(detail.findViewById(R.id.tv_activity_content_detail));
        assertTrue(contentDialogShows("秋冬面料提前预订"));
    }
}
