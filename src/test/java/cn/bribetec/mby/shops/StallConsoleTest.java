/*
 * Exercises the stall console (MbyShopActivity) and the screens it opens: stall detail, collecting
 * and cancelling goods, order records and online payment, and staff authorisation. Each test
 * starts through openConsole, which opens the member shop centre first, then the console with
 * is_admin "1", and returns once the seeded stall name shows. Steps within a test depend on their
 * order because they change the stub server's data. For example, an item must be collected before
 * its cancel button appears on the to-deliver tab.
 */
package cn.bribetec.mby.shops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.AuthorityAddDialog;
import cn.bribetec.mby.dialog.CollectDeliveryDialog;
import cn.bribetec.mby.dialog.TipDialog;
import cn.bribetec.mby.frames.CollectDeliveryActivity;
import cn.bribetec.mby.frames.MbyShopActivity;
import cn.bribetec.mby.frames.OnlinePayActivity;
import cn.bribetec.mby.frames.ShopAuthorityActivity;
import cn.bribetec.mby.frames.ShopDetailActivity;
import cn.bribetec.mby.frames.ShopOrdersRecordActivity;
import cn.bribetec.mby.frames.ShopOrdersRecordDetailActivity;

/**
 * The stall console (档口). Nothing in the app starts MbyShopActivity with its is_admin extra, so the tests start
 * it with one, after the member shop centre has stored the access key the console's token is fetched with.
 */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StallConsoleTest {

    @Test
    public void consoleFetchesAFreshTokenOn401AndShowsTheStall() throws Exception {
        // The stale token is stored before the console opens. The next assert requires the stored
        // token to differ afterwards, which shows the console fetched a new one.
        Activity console = openConsole("expired-token");
        assertNotEquals("expired-token", UserSession.getInstance().getShopToken(true));
        // The collect-and-deliver badge shows the count the seeded stall data gives, 3.
        assertEquals("3", ((TextView) console.findViewById(R.id.collect_delivery_point)).getText().toString());
        // With is_admin "1" the authorisation icon is shown. The clerk console further down checks
        // that it is hidden with "0".
        assertTrue(console.findViewById(R.id.iv_shop_authority).isShown());

        ShopsKit.tap(console.findViewById(R.id.iv_mby_shop_image));
        Intent next = AppRun.nextStarted(console);
        assertEquals(ShopDetailActivity.class.getName(), next.getComponent().getClassName());
        Activity detail = AppRun.open(next);
        WebView web = detail.findViewById(R.id.wv_shop_detail_webview);
        AppRun.waitFor("stall page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("主营全棉梭织与针织面料"));

        // Only an admin sees the staff authorisation entry.
        Activity clerk = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), MbyShopActivity.class).putExtra("is_admin", "0"));
        // The clerk console has no fixed name to wait for, so any non-empty shop name counts as
        // loaded.
        AppRun.waitFor("clerk's stall home", () -> ((TextView) clerk.findViewById(R.id.tv_mby_shop_name)).getText().length() > 0);
        assertFalse(clerk.findViewById(R.id.iv_shop_authority).isShown());
    }

    @Test
    public void collectGoodsThenTakeItBack() throws Exception {
        // Passing null leaves whatever token the centre's visit produced.
        Activity console = openConsole(null);
        ShopsKit.tap(console.findViewById(R.id.iv_collect_delivery));
        Intent next = AppRun.nextStarted(console);
        assertEquals(CollectDeliveryActivity.class.getName(), next.getComponent().getClassName());
        Activity goods = AppRun.open(next);
        AppRun.waitForText(goods, "商品编号：MB-1001");
        // The first child of the status strip is the to-collect tab, whose label is checked here.
        assertTrue(((TextView) ((android.view.ViewGroup) goods.findViewById(R.id.ll_collect_delivery_status)).getChildAt(0)).getText().toString().equals("待取货"));

        ShopsKit.tapText(goods, "完成取货");
        CollectDeliveryDialog dialog = (CollectDeliveryDialog) ShadowDialog.getLatestDialog();
        // The collect dialog pre-fills the quantity field from the seeded item, giving "50.0".
        assertEquals("50.0", ((TextView) dialog.findViewById(R.id.et_number)).getText().toString());
        ShopsKit.tap(dialog.findViewById(R.id.btn_collect_delivery_confirm));
        // Confirming before a time is picked only raises this toast. The test keeps using the same
        // dialog afterwards.
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
        // Tapping the time field opens a date picker and then a time picker. Each positive() call
        // accepts whichever alert dialog is latest.
        dialog.findViewById(R.id.tv_time_content).performClick();
        positive();          // the date
        positive();          // the time
        ShopsKit.tap(dialog.findViewById(R.id.btn_collect_delivery_confirm));
        ShopsKit.waitForToast("操作成功");
        AppRun.waitFor("collected item leaves the to-collect list",
                () -> !AppRun.visibleText(goods.getWindow().getDecorView()).contains("商品编号：MB-1001"));

        // The collected item now sits on the to-deliver tab, where its row offers the cancel
        // button.
        ShopsKit.tapText(goods, "待送货");
        AppRun.waitForText(goods, "取消取货");
        ShopsKit.tapText(goods, "取消取货");
        TipDialog tip = (TipDialog) ShadowDialog.getLatestDialog();
        // The toast is reset so the waitForToast below can't match the success toast left over
        // from the collect step.
        ShadowToast.reset();
        ShopsKit.tap(tip.findViewById(R.id.btn_right));
        ShopsKit.waitForToast("操作成功");
        ShopsKit.tapText(goods, "待取货");
        // Cancelling puts the item back on the to-collect list.
        AppRun.waitForText(goods, "商品编号：MB-1001");
    }

    @Test
    public void stallOrdersAndOnlinePayments() throws Exception {
        Activity console = openConsole(null);
        ShopsKit.tap(console.findViewById(R.id.iv_shop_orders_record));
        Intent next = AppRun.nextStarted(console);
        assertEquals(ShopOrdersRecordActivity.class.getName(), next.getComponent().getClassName());
        Activity orders = AppRun.open(next);
        AppRun.waitForText(orders, "张三");
        // The order records live in pages of a pager, each page holding its own list. visibleList
        // picks the list that is shown and has rows.
        ListView list = visibleList(orders);
        ShopsKit.tapRow(list, 1);
        // The detail screen isn't started at once by the row tap, so the test waits until a
        // started intent exists before taking it.
        AppRun.waitFor("order detail", () -> shadowOf(orders).peekNextStartedActivity() != null);
        next = AppRun.nextStarted(orders);
        assertEquals(ShopOrdersRecordDetailActivity.class.getName(), next.getComponent().getClassName());
        Activity detail = AppRun.open(next);
        AppRun.waitForText(detail, "全棉府绸");
        ShopsKit.tap(detail.findViewById(R.id.tv_order_shop_service));
        Dialog contact = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.visibleText(contact.getWindow().getDecorView()).contains("13800138000"));

        // The console stays open under the screens above it, so its payment icon is tapped
        // directly without going back.
        ShopsKit.tap(console.findViewById(R.id.iv_online_pay));
        next = AppRun.nextStarted(console);
        assertEquals(OnlinePayActivity.class.getName(), next.getComponent().getClassName());
        Activity pay = AppRun.open(next);
        AppRun.waitForText(pay, "示例服装有限公司");
    }

    @Test
    public void authoriseStaffThenRemoveThem() throws Exception {
        Activity console = openConsole(null);
        ShopsKit.tap(console.findViewById(R.id.iv_shop_authority));
        Intent next = AppRun.nextStarted(console);
        assertEquals(ShopAuthorityActivity.class.getName(), next.getComponent().getClassName());
        Activity staff = AppRun.open(next);
        // Builds a phone number that varies per run: "137" plus the last eight digits of nanoTime,
        // zero-padded. For example, nanoTime 5123456789 gives 23456789 and so "13723456789". This
        // keeps a rerun from hitting the duplicate refusal checked further down.
        String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);

        ShopsKit.tap(staff.findViewById(R.id.ll_shop_authority_add));
        AuthorityAddDialog add = (AuthorityAddDialog) ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.et_authority_name)).setText("小王");
        ((TextView) add.findViewById(R.id.et_authority_phone)).setText("12345");
        ShopsKit.tap(add.findViewById(R.id.btn_collect_delivery_confirm));
        // A five-digit phone is refused with this toast, and the dialog stays up so the corrected
        // number can go into the same fields.
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
        ((TextView) add.findViewById(R.id.et_authority_phone)).setText(phone);
        ShopsKit.tap(add.findViewById(R.id.btn_collect_delivery_confirm));
        ShopsKit.waitForToast("操作成功");
        AppRun.waitForText(staff, phone);

        // Scrolled near its end, the list loads again: the server sends it whole, so no row shows twice.
        PullToRefreshListView staffList = staff.findViewById(R.id.lv_shop_authority);
        int rows = staffList.getRefreshableView().getAdapter().getCount();
        // The arguments are first visible item 1, visible count 1 and total rows. With, say, 3
        // rows, the last visible position is within reach of the end, which makes the list load
        // again.
        staffList.onScroll(staffList.getRefreshableView(), 1, 1, rows);
        AppRun.settle(1500);
        // After the reload settles, the row count must be unchanged. For example, 3 before means 3
        // after.
        assertEquals(rows, staffList.getRefreshableView().getAdapter().getCount());

        // The same phone a second time is refused by the console.
        ShopsKit.tap(staff.findViewById(R.id.ll_shop_authority_add));
        add = (AuthorityAddDialog) ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.et_authority_name)).setText("小王");
        ((TextView) add.findViewById(R.id.et_authority_phone)).setText(phone);
        ShopsKit.tap(add.findViewById(R.id.btn_collect_delivery_confirm));
        ShopsKit.waitForToast("该手机号已授权");

        // The phone text's parent is taken as the staff row, so "删除" is searched only inside that
        // person's row and not in another one.
        View row = (View) ShopsKit.findText(staff.getWindow().getDecorView(), phone).getParent();
        ShopsKit.tap(ShopsKit.findText(row, "删除"));
        // The reset stops waitForToast from matching the success toast of the earlier add.
        ShadowToast.reset();
        ShopsKit.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        ShopsKit.waitForToast("操作成功");
        AppRun.waitFor("staff removed", () -> !AppRun.visibleText(staff.getWindow().getDecorView()).contains(phone));
    }

    /** Opens the member shop centre (which stores the access key), then the console as an admin. */
    private static Activity openConsole(String staleToken) throws Exception {
        ShopsKit.openCentre();
        // The token is set after the centre has opened and before the console starts, so the
        // console's first token use sees this value.
        if (staleToken != null) {
            UserSession.getInstance().setShopToken(staleToken);
        }
        Intent it = new Intent(RuntimeEnvironment.getApplication(), MbyShopActivity.class).putExtra("is_admin", "1");
        Activity console = AppRun.open(it);
        // The seeded stall name appears only once the console's stall request has answered, which
        // is why it is the ready signal.
        AppRun.waitFor("stall home", () -> "杭州四季青面料档口".equals(((TextView) console.findViewById(R.id.tv_mby_shop_name)).getText().toString()));
        return console;
    }

    private static void positive() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advances the paused looper briefly so that the click's follow-up, such as the next
        // picker or the filled field, exists before the caller reads it.
        AppRun.elapse(10);
    }

    /** The list of the pager page on screen. */
    private static ListView visibleList(Activity a) {
        return findList(a.getWindow().getDecorView());
    }

    private static ListView findList(View v) {
        // Only a shown list with at least one child qualifies, so empty or off-screen pager pages
        // are passed over.
        if (v instanceof ListView && v.isShown() && ((ListView) v).getChildCount() > 0) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            // The search is depth-first in child order and returns the first match, or null when
            // no list in the tree qualifies.
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
