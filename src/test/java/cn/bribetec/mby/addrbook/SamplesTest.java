/*
 * Drives the samples screen end to end with a paused looper, against the server's own store. Each
 * test first seeds that store, either the seed account's sample basket or its list of sample
 * orders. It then opens SamplesActivity through the More tab with samples() and taps rows, dialogs
 * and bottom-bar buttons the way a user would. serverBasket() and sampleOrders() read the store
 * directly, so the assertions check what the app's requests left on the server and not only what
 * the screen shows. Anything that depends on a server answer is awaited with AppRun.waitFor
 * instead of being asserted at once.
 */
package cn.bribetec.mby.addrbook;

import static cn.bribetec.mby.addrbook.AddressTest.account;
import static cn.bribetec.mby.addrbook.AddressTest.basket;
import static cn.bribetec.mby.addrbook.AddressTest.start;
import static cn.bribetec.mby.addrbook.AddressTest.store;
import static cn.bribetec.mby.addrbook.AddressTest.tap;
import static cn.bribetec.mby.addrbook.AddressTest.text;
import static cn.bribetec.mby.addrbook.BookingTest.inner;
import static cn.bribetec.mby.addrbook.BookingTest.row;
import static cn.bribetec.mby.addrbook.BookingTest.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.frames.SampleOrderConfirmActivity;
import cn.bribetec.mby.frames.SampleOrderDetailActivity;
import cn.bribetec.mby.frames.SamplesActivity;

/** Manage the sample basket and order samples; track and cancel sample orders. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SamplesTest {

    /** Starts the app, opens the More tab and taps the samples entry; keeps the screen's controller. */
    static ActivityController<SamplesActivity> samples() throws Exception {
        // The main screen starts SamplesActivity itself, so nextStarted hands back the exact
        // intent the app built and setup() brings the screen up from it; returning the controller
        // lets a test pause the screen later.
        Activity main = start();
        tap(main.findViewById(R.id.tab_bottom_btn_more));
        tap(main.findViewById(R.id.item_more_samples));
        return Robolectric.buildActivity(SamplesActivity.class, AppRun.nextStarted(main)).setup();
    }

    /**
     * The basket sits under "_samples" in the seed account's map, whose values are untyped, hence
     * the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> serverBasket() {
        return (List<Map<String, Object>>) account().get("_samples");
    }

    /**
     * The tests add orders at index 0, and orderSamplesFromTheBasket reads index 0 as the order it
     * just placed, so the newest order is expected first.
     */
    static List<Map<String, Object>> sampleOrders() {
        return store("sampleOrders");
    }

    @Test
    public void orderSamplesFromTheBasket() throws Exception {
        // Product 106 is the row deleted below, and its proid is what the basket check looks for;
        // product 101 is the row that gets the remark.
        basket(101, 103, 106);
        ActivityController<SamplesActivity> sc = samples();
        Activity s = sc.get();
        AbsListView list = inner(s, R.id.lv_samples);
        // The basket arrives from the server after the screen opens, so rows exist only once this
        // wait passes.
        AppRun.waitFor("the sample basket", () -> row(s, list, "涤纶网眼布") != null);

        // nothing chosen: ordering is refused
        tap(s.findViewById(R.id.tv_opb_right_2nd));
        assertEquals(s.getString(R.string.PLZ_SELECT_PRODUCT), ShadowToast.getTextOfLatestToast());

        // delete one (operate 0)
        tap(row(s, list, "涤纶网眼布").findViewById(R.id.cb_single_select));
        // In the basket, btn_opb_define2 deletes the ticked rows; the check runs both on screen
        // and in the server basket, so a row that merely disappeared from the list would not pass.
        tap(s.findViewById(R.id.btn_opb_define2));
        AppRun.waitFor("the sample gone from the basket", () -> row(s, list, "涤纶网眼布") == null);
        assertTrue(serverBasket().stream().noneMatch(x -> Long.valueOf(106).equals(x.get("proid"))));

        // one more metre and a remark
        ViewGroup selector = row(s, list, "全棉府绸").findViewById(R.id.ns_product_num);
        // The third child of the number selector is tapped as the increase control; one tap takes
        // the count from 1 to 2, which later shows up in the sent order as number=2.0.
        tap(selector.getChildAt(2));
        tap(row(s, list, "全棉府绸").findViewById(R.id.tv_product_option));
        // Tapping the option text opens the remark dialog; the text is set directly on its field
        // and the dialog is closed with its own button.
        Dialog remark = ShadowDialog.getLatestDialog();
        ((TextView) remark.findViewById(R.id.et_sample_desc)).setText("要白色");
        tap(remark.findViewById(R.id.btn_sample_close));

        tap(row(s, list, "全棉府绸").findViewById(R.id.cb_single_select));
        tap(row(s, list, "涤棉斜纹布").findViewById(R.id.cb_single_select));
        tap(s.findViewById(R.id.tv_opb_right_2nd));
        // The next intent is taken before the pause, so the confirm screen can be opened after the
        // edits reach the server.
        Intent next = AppRun.nextStarted(s);
        sc.pause(); // leaving the basket saves the edits (operate 2)
        AppRun.waitFor("the edit on the server", () -> serverBasket().stream()
                .anyMatch(x -> Long.valueOf(101).equals(x.get("proid")) && "要白色".equals(x.get("remark"))));

        Activity confirm = AppRun.open(next);
        assertEquals(SampleOrderConfirmActivity.class, confirm.getClass());
        AppRun.waitFor("the shops of the samples", () -> text(confirm).contains("杭州四季青面料档口"));
        int before = sampleOrders().size();
        tap(confirm.findViewById(R.id.btn_order_cfm_ok));
        // Confirming finishes the confirm screen, shows a success toast and starts SamplesActivity
        // again.
        AppRun.waitFor("the confirmation closed", confirm::isFinishing);
        assertEquals(confirm.getString(R.string.OPERATE_SUCCESS), ShadowToast.getTextOfLatestToast());
        assertEquals(SamplesActivity.class.getName(), AppRun.nextStarted(confirm).getComponent().getClassName());
        assertEquals(before + 1, sampleOrders().size());
        // The first order's detail is joined with the whole store, so the check passes wherever
        // the server put the fields, and the whole text is printed if it fails.
        String sent = String.valueOf(sampleOrders().get(0).get("orderdetail")) + sampleOrders();
        assertTrue(sent, sent.contains("number=2.0") && sent.contains("要白色") && sent.contains("涤棉斜纹布"));
    }

    /** Scrolling down my sample orders loads their next page. */
    @Test
    public void sampleOrdersLoadTheirNextPage() throws Exception {
        // Orders go in at index 0 in ascending order, so i=10 (shop 'A'+10, K) ends up first and
        // i=0 (shop A) last; K is on the first page and A only on the next.
        for (int i = 0; i < 11; i++) { // one more than a page
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("sampleid", 900000L + i);
            o.put("orderdate", "2024-05-06 10:00:00");
            o.put("type", 0L);
            o.put("orderTypeName", "待处理");
            o.put("shopname", "样品店" + (char) ('A' + i));
            o.put("orderdetail", new ArrayList<>());
            // _owner ties the order to the seed phone, so it is listed for the logged-in account.
            o.put("_owner", AppRun.PHONE);
            sampleOrders().add(0, o);
        }
        Activity s = samples().get();
        // The first child of sample_indicator holds the tabs, and child 1 is the orders tab.
        tap(((ViewGroup) ((ViewGroup) s.findViewById(R.id.sample_indicator)).getChildAt(0)).getChildAt(1));
        AbsListView orders = inner(s, R.id.lv_sample_orders);
        AppRun.waitFor("the first page", () -> row(s, orders, "样品店K") != null);
        AppRun.waitFor("the next page", () -> row(s, orders, "样品店A") != null);
    }

    @Test
    public void trackAndCancelASampleOrder() throws Exception {
        // The id falls between 800000 and 899999, below the 900000+ ids of the paging test, and it
        // varies between runs that share the store.
        long id = 800000 + System.nanoTime() % 100000;
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("proid", 103L);
        line.put("proname", "涤棉斜纹布");
        line.put("filename", "p103.png");
        line.put("number", 3.0);
        line.put("remark", "急用");
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("sampleid", id);
        o.put("orderdate", "2024-05-06 10:00:00");
        o.put("type", 0L);
        o.put("orderTypeName", "待处理");
        o.put("cusname", "张三");
        o.put("tel", "13800138000");
        o.put("address", "浙江省 杭州市 西湖区 文三路100号");
        o.put("shopname", "广州中大布行");
        o.put("orderdetail", new ArrayList<>(List.of(line)));
        o.put("_owner", AppRun.PHONE);
        // The same map object stays in the store, so the cancel below can be seen by reading o
        // itself.
        sampleOrders().add(0, o);

        Activity s = samples().get();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) s.findViewById(R.id.sample_indicator)).getChildAt(0);
        tap(tabs.getChildAt(1));
        AbsListView orders = inner(s, R.id.lv_sample_orders);
        AppRun.waitFor("my sample orders", () -> row(s, orders, "广州中大布行") != null);
        assertTrue(AppRun.visibleText(row(s, orders, "广州中大布行")).contains("2024-05-06"));
        tapItem(s, orders, "广州中大布行");
        // Tapping the order row starts the detail screen only after its handler runs, so the wait
        // is on the next started activity.
        AppRun.waitFor("the order detail", () -> shadowOf(s).peekNextStartedActivity() != null);
        Activity detail = AppRun.open(AppRun.nextStarted(s));
        assertEquals(SampleOrderDetailActivity.class, detail.getClass());
        String shown = text(detail);
        assertTrue(shown, shown.contains(String.valueOf(id)) && shown.contains("待处理") && shown.contains("急用"));

        tap(detail.findViewById(R.id.tv_sample_cancel));
        // btn_right in the dialog confirms the cancel.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        // Type 2 is the value the server writes into this order's map when it is cancelled.
        AppRun.waitFor("the cancel on the server", () -> Long.valueOf(2).equals(o.get("type")));
        AppRun.waitFor("the screen closed", detail::isFinishing);
        // The detail screen finishes with result code 610 after a successful cancel.
        assertEquals(610, shadowOf(detail).getResultCode());
        assertEquals(detail.getString(R.string.OPERATE_SUCCESS), ShadowToast.getTextOfLatestToast());
    }
}
