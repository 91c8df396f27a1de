/*
 * Both tests use openForm, which starts the app, taps 合作店铺 on the main screen, waits for two tiles
 * in the partner shop grid and opens the first one's application form. The full path fills the
 * form and puts a photo in each of the four slots through pickPhoto. It opens the agreement screen
 * and checks its HTML, ticks the agreement box, submits and pays the fee in the popup. After the
 * failure toast the form must be finishing. The refusal test submits three times, meeting one more
 * requirement each time, and checks the toast for the next missing one: applicant name, then the
 * ID card photo pair, then the agreement.
 */
package cn.bribetec.mby.shops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.huantansheng.easyphotos.PhotoPickActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.frames.ApplyShopAgreement;
import cn.bribetec.mby.frames.MainActivity;
import cn.bribetec.mby.frames.MbyCooperationShopsContentActivity;
import cn.bribetec.mby.frames.MbyCooperationShopsListActivity;

/** Applying to become a partner shop: the list ('partner_shop'), the form with four photos, the agreement ('member_agreement'), 'shop_apply' and the fee. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PartnerShopApplyTest {

    @Test
    public void applyAsPartnerShopAndPayTheFee() throws Exception {
        Activity form = openForm();
        // fill sets all seven fields; only the applicant name varies between calls.
        fill(form, "王小二");
        // Each slot gets its own picked photo; the loop covers the two ID card sides, the shop QR
        // code and the licence.
        for (int id : new int[]{R.id.iv_id_card_front, R.id.iv_id_card_back, R.id.iv_appley_shop_qrcode, R.id.iv_appley_shop_license}) {
            pickPhoto(form, id);
        }

        // ShopsKit.tap climbs to the nearest clickable ancestor, so tapping the label reaches the
        // agreement link.
        ShopsKit.tap(form.findViewById(R.id.tv_apply_agreement));
        Intent next = AppRun.nextStarted(form);
        assertEquals(ApplyShopAgreement.class.getName(), next.getComponent().getClassName());
        Activity agreement = AppRun.open(next);
        WebView web = agreement.findViewById(R.id.wv_news_webview);
        // The agreement arrives as HTML data rather than a URL, so the wait watches
        // loadDataWithBaseURL.
        AppRun.waitFor("agreement", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("合作店铺协议"));
        ((CheckBox) form.findViewById(R.id.cb_apply_agreement)).setChecked(true);

        // The earlier popup is remembered so the wait notices the fee popup as a new one.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ShopsKit.tap(form.findViewById(R.id.btn_apply_submit));
        AppRun.waitFor("fee popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before);
        PopupWindow pay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The submit's success toast is shown before the fee popup, so it is still the latest
        // toast here.
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertTrue(((TextView) pay.getContentView().findViewById(R.id.tv_order_should_pay)).getText().toString().contains("¥980.00"));
        pay.getContentView().findViewById(R.id.cb_order_pay_zfb).performClick();
        ShopsKit.tap(pay.getContentView().findViewById(R.id.btn_order_pay_ok));
        // 'shop_alipay' answers an order string; the Alipay stand-in pays nothing and the form closes.
        ShopsKit.waitForToast("支付失败");
        // After the failed payment the form screen must be closing.
        assertTrue(form.isFinishing());
    }

    @Test
    public void aFormWithoutApplicantNamePhotosOrAgreementIsRefused() throws Exception {
        Activity form = openForm();
        // An empty name with every other field filled triggers the first check.
        fill(form, "");
        ShopsKit.tap(form.findViewById(R.id.btn_apply_submit));
        assertEquals("请填写完整的申请人信息", ShadowToast.getTextOfLatestToast());

        fill(form, "王小二");
        ShopsKit.tap(form.findViewById(R.id.btn_apply_submit));
        assertEquals("请上传身份证正反面照片", ShadowToast.getTextOfLatestToast());

        // Only the two ID card slots are filled, yet the refusal now names the agreement, so the
        // shop QR code and licence photos are not checked before it.
        pickPhoto(form, R.id.iv_id_card_front);
        pickPhoto(form, R.id.iv_id_card_back);
        ShopsKit.tap(form.findViewById(R.id.btn_apply_submit));
        assertEquals("请先阅读并同意入驻协议", ShadowToast.getTextOfLatestToast());
    }

    /** Home ▸ 合作店铺 ▸ the first partner-shop tile ▸ the application form. */
    private static Activity openForm() throws Exception {
        ShopsKit.startApp();
        // MainActivity is opened directly after startApp rather than through the launcher.
        Activity main = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        AppRun.waitForText(main, "合作店铺");
        ShopsKit.tapText(main, "合作店铺");
        Intent next = AppRun.nextStarted(main);
        assertEquals(MbyCooperationShopsListActivity.class.getName(), next.getComponent().getClassName());
        Activity list = AppRun.open(next);
        GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.gv_cooperation_shop)).getRefreshableView();
        // Waits until the grid has laid out both partner shop tiles from the server's list.
        AppRun.waitFor("partner shops", () -> grid.getChildCount() == 2);
        // Position 0 is the first tile, whose details screen carries the form.
        ShopsKit.tapRow(grid, 0);
        next = AppRun.nextStarted(list);
        assertEquals(MbyCooperationShopsContentActivity.class.getName(), next.getComponent().getClassName());
        return AppRun.open(next);
    }

    private static void fill(Activity form, String name) {
        text(form, R.id.et_apply_name, name);
        text(form, R.id.et_apply_phone, "13912345678");
        text(form, R.id.et_apply_id_card, "330106199001011234");
        text(form, R.id.et_apply_shop_name, "小二布行");
        text(form, R.id.et_apply_address, "杭州市四季青B区12号");
        text(form, R.id.et_apply_introducer_name, "李四");
        text(form, R.id.et_apply_introducer_phone, "13900000001");
    }

    private static void text(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** Taps a photo slot; the EasyPhotos stand-in hands on to the system picker, which answers one image file. */
    private static void pickPhoto(Activity form, int slot) throws Exception {
        ShopsKit.tap(form.findViewById(slot));
        // Tapping the slot starts the photo picker for a result; the shadow records that intent.
        ShadowActivity.IntentForResult album = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(PhotoPickActivity.class.getName(), album.intent.getComponent().getClassName());
        // Building the picker from the same intent runs its setup, which in turn starts the system
        // GET_CONTENT picker for a result.
        Activity picker = Robolectric.buildActivity(PhotoPickActivity.class, album.intent).setup().get();
        ShadowActivity.IntentForResult system = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, system.intent.getAction());
        // The file name includes the slot's id, so each slot writes its own file.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "photo" + slot + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 120×80 bitmap saved as JPEG at quality 90 gives a real, decodable image
            // file.
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The system picker's answer is delivered as a file URI; the photo picker must finish in
        // response.
        shadowOf(picker).receiveResult(system.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        // The picker's result code and data are forwarded to the form as the system would deliver
        // them.
        shadowOf(form).receiveResult(album.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Ten milliseconds of clock let the form's posted work handle the photo before the next
        // step.
        AppRun.elapse(10);
    }
}
