/*
 * Both tests begin with ShopsKit.openCentre, which starts the app, logs in and opens the member
 * shop web screen. The first fetches the page the web view loaded and hands its client a tel: URL.
 * It then calls the page's JavaScript bridges by reflection through ShopsKit.bridge, checking the
 * activity each starts and that dismiss finishes the screen. The second opens the renewal pay
 * popup twice through the Renewal bridge. It pays once with each of the two pay choices, expecting
 * a failure toast and then one new WeChat PayReq carrying the server's prepay id.
 */
package cn.bribetec.mby.shops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.frames.ShopCenterHomeActivity;

/** My member shop centre (More tab, 'access_key', the web shop page and its bridges) and renewing the shop from it. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MemberShopCentreTest {

    @Test
    public void openMyShopCentreAndUseItsPage() throws Exception {
        Activity centre = ShopsKit.openCentre();
        WebView web = centre.findViewById(R.id.wv_shop_webview);
        // The page is fetched over HTTP from the URL the web view loaded, so its content can be
        // checked for the shop name and the bridge call.
        String page = AppRun.fetch(shadowOf(web).getLastLoadedUrl());
        assertTrue(page, page.contains("杭州四季青面料档口") && page.contains("ShopHome.shopHomePage"));

        // The page's tel: link dials once the phone permission is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // true means the client handled the tel: URL itself instead of letting the web view load
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:400-800-1234"));
        Intent dial = AppRun.nextStarted(centre);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getDataString());

        // "店铺首页" calls ShopHome.shopHomePage(JSON.stringify({shopid:'1'})).
        ShopsKit.bridge(web, "ShopHome", "shopHomePage", "{\"shopid\":\"1\"}");
        Intent home = AppRun.nextStarted(centre);
        assertEquals(ShopCenterHomeActivity.class.getName(), home.getComponent().getClassName());
        // The shopid from the bridge's JSON argument is passed on as a string extra, here "1".
        assertEquals("1", home.getStringExtra("STR_LOCAL_SHOP_ID"));

        ShopsKit.bridge(web, "dismissView", "dismiss", "");
        // dismiss must call finish on the centre screen.
        assertTrue(centre.isFinishing());
    }

    @Test
    public void renewMyShopWithAlipayThenWechat() throws Exception {
        Activity centre = ShopsKit.openCentre();
        WebView web = centre.findViewById(R.id.wv_shop_webview);

        PopupWindow pay = renewalPopup(centre, web);
        // The amount comes from the 'shop_renew_info' answer shown in the popup.
        assertTrue(((TextView) pay.getContentView().findViewById(R.id.tv_order_should_pay)).getText().toString().contains("¥980.00"));
        // The pay choice is ticked before the confirm tap, which pays by the checked method.
        pay.getContentView().findViewById(R.id.cb_order_pay_zfb).performClick();
        ShopsKit.tap(pay.getContentView().findViewById(R.id.btn_order_pay_ok));
        // The Alipay stand-in pays nothing, so the app reports the payment failed.
        ShopsKit.waitForToast("支付失败");

        // The request count is taken first so the wait can detect exactly one new WeChat request.
        int sent = WXAPIFactory.getSentRequests().size();
        pay = renewalPopup(centre, web);
        pay.getContentView().findViewById(R.id.cb_order_pay_wx).performClick();
        ShopsKit.tap(pay.getContentView().findViewById(R.id.btn_order_pay_ok));
        AppRun.waitFor("WeChat pay request", () -> WXAPIFactory.getSentRequests().size() == sent + 1);
        List<BaseReq> reqs = WXAPIFactory.getSentRequests();
        // The newest request is the one just sent; its prepay id is the server's answer for this
        // renewal.
        assertEquals("wxrenew1", ((PayReq) reqs.get(reqs.size() - 1)).prepayId);
    }

    /** "店铺续费" calls Renewal.renewalPay(JSON.stringify({shopid:'1'})); the app asks 'shop_renew_info' and shows its pay popup. */
    private static PopupWindow renewalPopup(Activity centre, WebView web) throws Exception {
        // The earlier popup is remembered so the second renewal does not match the popup left from
        // the first.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ShopsKit.bridge(web, "Renewal", "renewalPay", "{\"shopid\":\"1\"}");
        AppRun.waitFor("pay popup", () -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // A new popup must be both different from the earlier one and showing before it
            // counts.
            return p != null && p != before && p.isShowing();
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
