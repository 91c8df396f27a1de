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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.frames.BookingActivity;
import cn.bribetec.mby.frames.UnBookingConfirmActivity;
import cn.bribetec.mby.frames.UnBookingDetailActivity;

/** Issue 14: pre-book goods from a booking activity; view my bookings. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BookingTest {

    /** The list inside a pull-to-refresh view. */
    static AbsListView inner(Activity a, int id) {
        return (AbsListView) ((PullToRefreshAdapterViewBase<?>) a.findViewById(id)).getRefreshableView();
    }

    /** The row of a list or grid whose text contains s, scrolled into view. */
    static View row(Activity a, AbsListView list, String s) {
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
        list.performItemClick(r, list.getPositionForView(r), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void positive() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The popup window shown last (its root). */
    static View popup() throws Exception {
        List<View> w = windows();
        return w.get(w.size() - 1);
    }

    @Test
    public void preBookGoods() throws Exception {
        Activity booking = fromMore(R.id.item_more_booking);
        assertEquals(BookingActivity.class, booking.getClass());
        AbsListView activities = inner(booking, R.id.lv_un_booking);
        AppRun.waitFor("the booking activities", () -> row(booking, activities, "秋冬面料预订会") != null);
        tapItem(booking, activities, "秋冬面料预订会");

        ActivityController<UnBookingDetailActivity> dc = Robolectric.buildActivity(UnBookingDetailActivity.class,
                AppRun.nextStarted(booking)).setup();
        Activity detail = dc.get();
        AbsListView varieties = inner(detail, R.id.lv_un_booking_detail);
        AppRun.waitFor("the varieties", () -> row(detail, varieties, "MB-1001") != null);
        assertTrue(text(detail).contains("秋冬面料预订会"));
        tap(row(detail, varieties, "MB-1001").findViewById(R.id.btn_select_color));

        Activity colors = AppRun.open(AppRun.nextStarted(detail));
        AbsListView grid = inner(colors, R.id.gv_product_color);
        AppRun.waitFor("the colours of the variety", () -> row(colors, grid, "G05") != null);
        tap(row(colors, grid, "G05").findViewById(R.id.cb_single_select));
        tap(colors.findViewById(R.id.tv_product_color_add_cart_next));

        Activity chosen = AppRun.open(AppRun.nextStarted(colors));
        ListView chosenList = (ListView) inner(chosen, R.id.lv_selected_color_product);
        ((TextView) row(chosen, chosenList, "G05").findViewById(R.id.et_large_cargo_count)).setText("30");
        tap(chosen.findViewById(R.id.tv_product_color_add_cart_next));
        Intent back = AppRun.nextStarted(chosen);
        assertEquals(UnBookingDetailActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP hands the choice to the detail screen below, as the system does
        int both = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(both, back.getFlags() & both);
        dc.newIntent(back);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(detail), text(detail).contains("1440.00") && text(detail).contains("432.00"));

        tap(detail.findViewById(R.id.tv_submit_booking));
        Activity confirm = AppRun.open(AppRun.nextStarted(detail));
        assertEquals(UnBookingConfirmActivity.class, confirm.getClass());
        tap(confirm.findViewById(R.id.btn_preorder_cfm_ok));
        assertEquals(confirm.getString(R.string.PLZ_SELECT_DELIVERY), ShadowToast.getTextOfLatestToast());

        tap(confirm.findViewById(R.id.et_deli_style_id));
        tap(popup().findViewById(R.id.btn_opts_ok));
        tap(confirm.findViewById(R.id.tv_delivery_date));
        positive();
        positive();
        tap(confirm.findViewById(R.id.tv_pre_pay_select));
        tap(popup().findViewById(R.id.btn_prepay_ok));
        int before = bookings().size();
        tap(confirm.findViewById(R.id.btn_preorder_cfm_ok));
        AppRun.waitFor("the booking on the server", () -> bookings().size() == before + 1);
        AppRun.waitFor("the success toast", () -> confirm.getString(R.string.OPERATE_SUCCESS).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(BookingActivity.class.getName(), AppRun.nextStarted(confirm).getComponent().getClassName());
        String sent = String.valueOf(bookings().get(0).get("Detail"));
        assertTrue(sent, sent.contains("color_no=G05") && sent.contains("number=30.0"));
    }

    static List<Map<String, Object>> bookings() {
        return store("bookings");
    }
}
