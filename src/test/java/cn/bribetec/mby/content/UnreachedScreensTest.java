/*
 * Starts screens directly by intent and checks what each one does. Static and rule pages load, the
 * zoom image shows its loaded bitmap and closes on a tap, and the visit list shows a product
 * viewed through a direct detail request. The customer service screen opens a chat, the advice
 * form validates and then posts, the service menu dials the hotline, and the survey dialog demands
 * a choice in each of its two groups.
 */
package cn.bribetec.mby.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.dialog.SurveyDialog;
import cn.bribetec.mby.frames.CustomerServiceActivity;
import cn.bribetec.mby.frames.ImageActivity;
import cn.bribetec.mby.frames.MemberRatingRuleActivity;
import cn.bribetec.mby.frames.MyAppAgreementActivity;
import cn.bribetec.mby.frames.ScoreActivity;
import cn.bribetec.mby.frames.ServiceActivity;
import cn.bribetec.mby.frames.VisitActivity;
import cn.bribetec.mby.frames.fragments.ServiceFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.qiyukf.unicorn.api.Unicorn;
import stubserver.StubServer;

/** Screens nothing in the app opens: each opens when started and does its call. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UnreachedScreensTest {

    /**
     * Opens the screen with an explicit intent and no extras; screens that need extras are opened
     * inline instead.
     */
    private static Activity start(Class<? extends Activity> screen) throws Exception {
        return AppRun.open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @Test
    public void staticAndRulePagesOpen() throws Exception {
        AppRun.startServer();
        // isFinishing being false means the screen stayed open after being created.
        assertFalse(start(ScoreActivity.class).isFinishing());
        assertFalse(start(MyAppAgreementActivity.class).isFinishing());
        Activity rating = start(MemberRatingRuleActivity.class);
        assertEquals(StubServer.baseUrl() + "/webapp/temp_rating_rules", Ui.webUrl(rating));
        // Fetches the address the web view was sent to, checking that the stub server serves the
        // rating rules there.
        assertTrue(AppRun.fetch(Ui.webUrl(rating)).contains("银牌会员 500分"));
    }

    @Test
    public void imageOpensAndTapCloses() throws Exception {
        AppRun.startServer();
        String url = StubServer.baseUrl() + "/admin/upload/news/news1.png";
        Activity image = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("IMAGE_URL", url));
        android.widget.ImageView zoom = image.findViewById(R.id.zoom_image);
        // The drawable's bitmap must be one the image loader's memory cache holds for this URL,
        // which ties the shown picture to this address.
        AppRun.waitFor("the image shown", () -> zoom.getDrawable() instanceof BitmapDrawable
                && MemoryCacheUtil.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache())
                        .contains(((BitmapDrawable) zoom.getDrawable()).getBitmap()));
        zoom.performClick();
        // Checked right after the click with no looper step, so the tap finishes the screen
        // directly.
        assertTrue(image.isFinishing());
    }

    @Test
    public void visitListsViewedProducts() throws Exception {
        Ui.launch();
        Ui.loginSeed();
        boolean[] seen = new boolean[1];
        // Requests the detail of product 103 while logged in, so that the visit screen has a
        // viewed product to list by name and code.
        new DataRequester(HttpModule.buildProductDetail("103", 0, 0, "", 1), new ApiClient.ApiCallback() {
            @Override public void onSuccess(int code, String msg, Object o) { seen[0] = true; }
            @Override public void onDataError(int code, String msg) { throw new AssertionError(msg); }
            @Override public void onFailure(int code) { throw new AssertionError("product_detail " + code); }
        }).fetchAndLog();
        AppRun.waitFor("a viewed product", () -> seen[0]);
        Activity visit = start(VisitActivity.class);
        Ui.waitForText(visit, "涤棉斜纹布");
        assertTrue(Ui.text(visit).contains("MB-1003"));
    }

    @Test
    public void customerServiceOpensChat() throws Exception {
        Ui.loginSeed();
        start(CustomerServiceActivity.class);
        // Starting the screen is enough for the chat to open with this title.
        assertEquals("聊天窗口", Unicorn.getOpenedTitle());
    }

    @Test
    public void adviceIsCheckedAndSent() throws Exception {
        Ui.loginSeed();
        Activity service = start(ServiceActivity.class);
        TextView tel = service.findViewById(R.id.et_advice_tel);
        TextView content = service.findViewById(R.id.et_advice_content);
        TitleBar bar = service.findViewById(R.id.tb_advice);
        // A five-digit phone number is refused with the format toast even though the content is
        // filled in.
        tel.setText("12345");
        content.setText("希望增加更多色卡");
        Ui.tap(bar.getRightView());
        assertEquals("电话号码格式不正确", ShadowToast.getTextOfLatestToast());
        tel.setText("13800138000");
        // With a valid phone, empty content is refused with its own toast.
        content.setText("");
        Ui.tap(bar.getRightView());
        assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
        content.setText("希望增加更多色卡");
        Ui.tap(bar.getRightView());
        AppRun.waitFor("the advice sent", () -> "意见提交成功，感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
        // Takes the last customer_complain entry in the server log (reduce keeps the later entry
        // of each pair) and then its data map. orElseThrow fails the test if none was logged.
        Map<String, Object> sent = StubServer.store().log().stream().filter(e -> "customer_complain".equals(e.get("what")))
                .reduce((a, b) -> b).orElseThrow().entrySet().stream().filter(e -> e.getKey().equals("data"))
                .map(e -> (Map<String, Object>) e.getValue()).findFirst().orElseThrow();
        assertEquals("13800138000", sent.get("tel"));
        assertEquals("希望增加更多色卡", sent.get("content"));
    }

    @Test
    public void serviceMenuCallsHotlineAndOpensAdvice() throws Exception {
        Ui.launch();
        Ui.loginSeed();
        BaseFragmentActivity service = (BaseFragmentActivity) start(ServiceActivity.class);
        // The service menu is a fragment shown by hand in the advice activity and then given one
        // looper step to attach.
        service.showFragment(ServiceFragment.class);
        AppRun.elapse(0);
        Ui.click(service, "客服热线");
        assertTrue(AppRun.visibleText(Ui.dialog()).contains("400-800-1234"));
        // Confirming in the dialog starts a call intent for the number the dialog showed.
        Ui.click(Ui.dialog(), "拨打");
        Intent call = AppRun.nextStarted(service);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-800-1234", call.getDataString());
        // The advice entry must bring the advice form back into the activity's views.
        Ui.click(service, "意见反馈");
        assertTrue(service.findViewById(R.id.et_advice_content) != null);
    }

    @Test
    public void surveyAsksForBothChoices() throws Exception {
        Activity host = start(ScoreActivity.class);
        // got receives the listener's two lists: the product choices in slot 0 and the major
        // choices in slot 1.
        List<?>[] got = new List<?>[2];
        SurveyDialog survey = new SurveyDialog(host, Arrays.asList("衬衫", "T恤"), Arrays.asList("男装", "女装"),
                R.style.AppDialogStyle, (products, majors) -> { got[0] = products; got[1] = majors; });
        survey.show();
        // With nothing checked, the first group's toast appears. After one box in the first list
        // is checked, the second group's toast appears.
        Ui.click(Ui.dialog(), "确定");
        assertEquals("请选择经营类别", ShadowToast.getTextOfLatestToast());
        ((CheckBox) Ui.find(Ui.dialog(), "T恤")).performClick();
        Ui.click(Ui.dialog(), "确定");
        assertEquals("请选择主营品类", ShadowToast.getTextOfLatestToast());
        ((CheckBox) Ui.find(Ui.dialog(), "女装")).performClick();
        Ui.click(Ui.dialog(), "确定");
        // Only the checked boxes are passed on, and the dialog closes once both groups have a
        // choice.
        assertEquals(Arrays.asList("T恤"), got[0]);
        assertEquals(Arrays.asList("女装"), got[1]);
        assertFalse(survey.isShowing());
    }
}
