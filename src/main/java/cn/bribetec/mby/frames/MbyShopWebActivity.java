/*
 * Hosts the web shop page in a WebView and runs the shop renewal payment that the page starts. The
 * page URL is built from the signed-in account and the intent's "access_key", and page script
 * calls three bridges: "dismissView" closes the screen, "ShopHome" opens a shop's home screen, and
 * "Renewal" starts payment. Payment runs from the amount request to the bottom popup, where the
 * checked box sets payType, then to dispatchPay, then to Alipay on a worker thread that reports
 * back through payHandler, or to a WeChat request. tel: links are caught and dialled once
 * CALL_PHONE is granted, with phoneNumber carrying the number across the permission callback.
 */
package cn.bribetec.mby.frames;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.WxPayHelper;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must register the receiver and create the handler before the page loads, because script
 * can start a payment as soon as the page runs.
 */
public class MbyShopWebActivity extends UMBaseActivity {
    /**
     * Static, so every instance of this screen shares one WeChat API object; it is created and
     * registered on the first successful WeChat order and then reused.
     */
    private static IWXAPI wxApi;
    /**
     * Turns Alipay results posted from the payment thread into toasts. It is built in onCreate on
     * the main thread, so handleMessage runs there, and it holds the activity only weakly.
     */
    private static class PayResultHandler extends Handler {
        private WeakReference<MbyShopWebActivity> activityRef;

        public PayResultHandler(MbyShopWebActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The what code 11 is the one runAlipayPayTask sets, with the Map returned by
            // PayTask.payV2 as obj.
            switch (msg.what) {
                case 11: {
                    @SuppressWarnings("unchecked")
                    WxPayHelper.PayResult payResult = new WxPayHelper.PayResult(
                            (Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    payResult.getResult();// 同步返回需要验证的信息
                    // TextUtils.equals accepts null, so a result with no status falls through to
                    // the failure toast rather than throwing.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(
                                activityRef.get(),
                                R.string.STR_ALIPAY_PRESUCCESSED,
                                Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // 判断resultStatus 为非"9000"则代表可能支付失败, "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        Toast.makeText(
                                activityRef.get(),
                                R.string.STR_ALIPAY_PROCESS,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Toast.makeText(activityRef.get(),
                                R.string.STR_ALIPAY_FAILED,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                }
                // Code 1 is accepted and ignored; nothing shown here sends it.
                case 1: {
                    break;
                }
            }
        }
    };
    //PopupWindow控件
    private PopupWindow payPopup;
    /**
     * Created on demand in payWithWechat and set back to null by each callback, so each WeChat
     * request shows a new dialog.
     */
    private LoadingDialog loadingDialog;
    /**
     * Holds payTypeZfb or payTypeWx, taken from the tag of the checkbox last selected in the
     * popup; dispatchPay reads it.
     */
    private String payType;
    private WebView webView;
    private PayResultHandler payHandler;
    private PaySuccessReceiver payReceiver;
    /**
     * Full shop address built by buildShopUrl; it must be set before initWebView, which loads it.
     */
    private String url;
    final String mimeType = "text/html";
    final String encoding = "utf-8";
    /**
     * Written by the tel: link handler and read again in onRequestPermissionsResult, because the
     * dial happens only after the permission answer arrives.
     */
    String phoneNumber = "";
    private boolean pendingFlag = false;
    /**
     * Tag values placed on the two popup checkboxes and compared in dispatchPay.
     */
    private final String payTypeZfb = "PAY_ZFB";
    private final String payTypeWx = "PAY_WX";
    /**
     * Asks the server for the renewal amount of the given shop. On success it reads "money" and
     * opens the payment popup. A network failure opens the network-error screen, a server error
     * shows its message, and a reply without "money" throws JSONException, which is logged so that
     * no popup appears.
     */
    private void requestAmountAndShowPay(final String shopid){

        String url = HttpModule.buildShopRenewInfo();
        @SuppressWarnings("ConstantConditions")
        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback(){

            @Override
            public void onFailure(int statusCode) {
                NavigationHelper.startNetErrorForResult(MbyShopWebActivity.this);
            }

            @Override
            public void onDataError(int code, String error) {
                Toast.makeText(MbyShopWebActivity.this,error,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, String message, Object data) {
                JSONObject json = (JSONObject)data;
                String money = "0";
                try{
                    money = json.getString("money");
                    showPayPopup(shopid,money);
                }
                catch (JSONException ie){
                    ie.printStackTrace();
                }

            }

        });
        requester.fetchAndLog();
    }
    /**
     * Builds and shows the bottom payment popup: the amount line, two checkboxes that act as one
     * choice, and an OK button that dismisses the popup and starts the chosen payment.
     */
    private void showPayPopup(final String shopid, final String money){

        View rootView = LayoutInflater.from(this).inflate(R.layout.popup_pay, null);

        // 创建PopupWindow对象
        payPopup = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        Button btn = (Button) rootView.findViewById(R.id.btn_order_pay_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns at once when AppUtils.tryAcquireClick() reports false. Otherwise the
                // popup closes before dispatchPay runs with the current payType.
                if(!AppUtils.tryAcquireClick())return;
                payPopup.dismiss();
                dispatchPay(shopid);
            }
        });

        TextView tvShouldPay = (TextView)rootView.findViewById(R.id.tv_order_should_pay);
        String h = getString(R.string.str_order_should_pay1);
        // money is parsed with Double.parseDouble and formatted to two decimals. A non-numeric
        // value throws NumberFormatException, which the JSONException catch in
        // requestAmountAndShowPay does not catch.
        String c = String.format(getString(R.string.product_price_fmt1),
                AppUtils.formatTwoDecimals(Double.parseDouble(money)));
        SpannableString ss = new SpannableString(h+c);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.theme_color1));
        // Only the label part, indices 0 up to h.length(), gets the theme colour; the formatted
        // amount after it keeps the default colour.
        ss.setSpan(colorSpan,0,h.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvShouldPay.setText(ss);

        // Lets the shared click listener reach every box so it can uncheck all but the tapped one.
        final ArrayList<CheckBox> payBoxes = new ArrayList<>();

        final CheckBox checkZfb = (CheckBox) rootView.findViewById(R.id.cb_order_pay_zfb);
        checkZfb.setTag(payTypeZfb);
        AppUtils.expandTouchArea(checkZfb, new Rect(5000, 20, 20, 100));
        payBoxes.add(checkZfb);

        final CheckBox checkWx = (CheckBox) rootView.findViewById(R.id.cb_order_pay_wx);
        checkWx.setTag(payTypeWx);
        AppUtils.expandTouchArea(checkWx, new Rect(5000, 20, 20, 100));
        payBoxes.add(checkWx);

        // Looks up the same OK button as btn, by the same view id.
        final Button button = (Button) rootView.findViewById(R.id.btn_order_pay_ok);
        // A CheckBox flips its state before onClick runs, so isChecked() here is the new state.
        // Tapping the box that is already checked unchecks it, so the listener checks it again and
        // returns, leaving payType unchanged. Tapping an unchecked box enables OK, clears the
        // other box and stores this box's tag.
        View.OnClickListener checkClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox another = (CheckBox) v;
                if (another.isChecked()) {
                    button.setEnabled(true);
                }
                else{ // 取消时若存在选中的，则不消除此选中状态
                    another.setChecked(true);
                    return;
                }

                // 除自己外所有按钮都变无效
                for(CheckBox ch : payBoxes){
                    if(ch!= another){
                        ch.setChecked(false);
                    }
                }
                payType = (String) another.getTag();

            }
        };
        checkZfb.setOnClickListener(checkClicked);
        checkWx.setOnClickListener(checkClicked);

        payPopup.setAnimationStyle(R.style.BottomInOutAnim);
        // Touches outside do not close the popup. setFocusable(false) overrides the true passed to
        // the constructor, so the popup closes only through the OK button.
        payPopup.setOutsideTouchable(false);
        payPopup.setFocusable(false);
        payPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.theme_s_shape));
        payPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        payPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        payPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Returning true after loading the link in the same view keeps every navigation inside this
     * WebView instead of handing it to another app.
     */
    public class ShopWebViewClient extends WebViewClient{
            @Override
            public boolean shouldOverrideUrlLoading(WebView web, String url) { // url 为，当点击了页面内的链接时，此链接的地址
                    web.loadUrl(url);
                    return true;
                }
        }

        /**
         * Any payType other than the two tags does nothing.
         */
        private void dispatchPay(final String shopid){
            if(payType.equals(payTypeZfb))
                payWithAlipay(shopid);
            else if(payType.equals(payTypeWx)){
                payWithWechat(shopid);
            }
        }

        /**
         * Reads "access_key" from the intent extras and appends it to the shop base URL, for
         * example base?username=<account>&access_key=<key>&app=android.
         */
        private void buildShopUrl(){
            String accessKey = getIntent().getExtras().getString("access_key");
            url = AppConfig.getWebShopUrl(true)+
                    "?username="+ UserSession.getInstance().getAccount(true)+
                    "&access_key="+accessKey+
                    "&app=android";
        }

        /**
         * Asks the server for a signed Alipay order string for the shop. An empty "orderstring"
         * ends the flow silently; otherwise the string goes to runAlipayPayTask.
         */
        private void payWithAlipay(String shopid){

            String url = HttpModule.buildShopAlipayRenew(shopid);
            DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback(){

                @Override
                public void onFailure(int statusCode) {
                    NavigationHelper.startNetErrorForResult(MbyShopWebActivity.this);
                }

                @Override
                public void onDataError(int code, String error) {
                    Toast.makeText(MbyShopWebActivity.this,error,Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, String message, Object data) {
                    JSONObject json = (JSONObject)data;
                    try{
                        String signStr = json.getString("orderstring");
                        if(signStr==null||signStr.length()==0){
                            return;
                        }
                        System.out.println("加签参数orderstring:--"+signStr);
                        runAlipayPayTask(signStr);
                    }
                    catch (JSONException ie){
                        ie.printStackTrace();
                    }
                }

            });
            requester.requestWhenOnline(this);

    }


    /**
     * Exposed to page script as "ShopHome". The argument is a JSON text with "shopid", passed on
     * as STR_LOCAL_SHOP_ID to ShopCenterHomeActivity. Bad JSON or a missing shopid throws, and the
     * exception is logged so nothing opens.
     */
    private final class ShopHomeJsBridge{
        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void shopHomePage(final String param){
            System.out.println("shopHomePage回调"+param);
            try{
                HashMap hash = JSON.parseObject(param, HashMap.class);
                String shopid = hash.get("shopid").toString();
                Intent it = new Intent(MbyShopWebActivity.this,ShopCenterHomeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("STR_LOCAL_SHOP_ID",shopid);
                it.putExtras(bundle);
                startActivity(it);
            }
            catch (Exception ee){
                ee.printStackTrace();
            }

        }
    }


    /**
     * Exposed as "dismissView"; the argument is ignored and the screen closes.
     */
    private final class DismissJsBridge{
        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void dismiss(final String content){
            finish();
        }
    }

    private final class RenewalJsBridge{
        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void renewalPay(final String param) {
            System.out.println("renewalPay回调"+param);
                try{
                    HashMap hash = JSON.parseObject(param, HashMap.class);
                    String shopid = hash.get("shopid").toString();
                    //启支付弹框
                    requestAmountAndShowPay(shopid);
                }
                catch (Exception ie){
                    ie.printStackTrace();
                }

        }
    }



    /**
     * JavaScript and DOM storage are enabled because the shop page depends on script and calls
     * back through the bridges added below.
     */
    private void initWebView()
	{
        UIView uv = (UIView) findViewById(R.id.uv_top_status);
		webView = (WebView) findViewById(R.id.wv_shop_webview);
        WebSettings settings = webView.getSettings();
        // 允许DOM存储.
        settings.setDomStorageEnabled(true);
        // 使能JS
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        //允许JS自动打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //自动加载图片
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("UTF-8");

        // tel: links are caught here. The number is the text after the last colon, so "tel:12345"
        // gives "12345", and dialling waits on the permission check. Every other URL goes to
        // ShopWebViewClient, which loads it in place.
        webView.setWebViewClient(new ShopWebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 拦截拨号链接，取出号码后拨打
                Uri uri = Uri.parse(url);
                if ("tel".equalsIgnoreCase(uri.getScheme())){
                    phoneNumber = url.substring(url.lastIndexOf(":") + 1);
                    checkCallPermissionAndDial();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Alerts use the default handling, and page titles are ignored.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

        });
        webView.loadUrl(url);
        // Page script reaches the bridges as window.dismissView, window.Renewal and
        // window.ShopHome.
        webView.addJavascriptInterface(new DismissJsBridge(),"dismissView");
        webView.addJavascriptInterface(new RenewalJsBridge(),"Renewal");
        webView.addJavascriptInterface(new ShopHomeJsBridge(),"ShopHome");
	}

    /**
     * payV2 blocks until the user leaves the Alipay screen, so it runs on a new thread; its
     * argument true asks the SDK to show its loading indicator. The result map is posted to
     * payHandler as what 11, which moves the toast back to the main thread.
     */
    private void runAlipayPayTask(final String orderString){
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(MbyShopWebActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderString,
                        true);

                Message msg = new Message();
                msg.what = 11;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final static int REQ_PERMISSION_CALL_PHONE = 10111;

    /**
     * 检查有没有拨号权限
     */
     final void checkCallPermissionAndDial(){
         // Before Android M, permissions are granted at install time, so the dial is immediate.
         // Otherwise a missing grant starts a request and returns, and onRequestPermissionsResult
         // completes the dial.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                 android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
             //申请拨号权限
             ActivityCompat.requestPermissions(this,
                     new String[] { android.Manifest.permission.CALL_PHONE },
                     REQ_PERMISSION_CALL_PHONE);
             return;
         }
         dialPhone(phoneNumber);
     }

    /**
     * Shows a loading dialog and asks the server for WeChat pay parameters for the shop. Every
     * callback, including onAuthFailed, dismisses the dialog and clears it. On success the JSON
     * becomes a PayReq through WxPayHelper and is sent through the shared wxApi, which is created
     * on first use. Nothing here waits for the payment outcome.
     */
    private  void payWithWechat(String shopid){
        if(loadingDialog==null) {
            loadingDialog = LoadingDialog.create(this);
        }
        loadingDialog.show();
        String url = HttpModule.buildShopWxpayRenew(shopid);
        DataRequester requester = new DataRequester(url, new ApiClient.SimpleApiCallback(){

            @Override
            public void onAuthFailed() {
                if(loadingDialog!=null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            @Override
            public void onFailure(int statusCode) {
                if(loadingDialog!=null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                NavigationHelper.startNetErrorForResult(MbyShopWebActivity.this);
            }

            @Override
            public void onDataError(int code, String error) {
                if(loadingDialog!=null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Toast.makeText(MbyShopWebActivity.this,error,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode,String message,Object data) {
                if(loadingDialog!=null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                JSONObject json = (JSONObject)data;
                PayReq r = WxPayHelper.createPayRequest(json);
                if(wxApi==null) {
                    wxApi = WXAPIFactory.createWXAPI(MbyShopWebActivity.this, AppConfig.getInstance().getWxMchid());
                    wxApi.registerApp(AppConfig.getInstance().getWxAppid());
                }
                wxApi.sendReq(r);
            }

        });
        requester.requestWhenOnline(this);
    }

    /**
     * Shows the payment-success toast for the ACTION_PAY_SUCCESS broadcast. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private class PaySuccessReceiver extends BroadcastReceiver {

   		@Override
   		public void onReceive(Context context, Intent intent) {
   			
   			String action = intent.getAction();
   			if(action.equals("ACTION_PAY_SUCCESS"))
   			{
   				Toast.makeText(MbyShopWebActivity.this, R.string.STR_ALIPAY_PRESUCCESSED, Toast.LENGTH_SHORT).show();
   			}
   		}
   	}
    /**
     * 打电话
     * @param phone
     */
     private void dialPhone(String phone){
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+phone));
        startActivity(intent);
    }

    /**
     * buildShopUrl must run before initWebView, which loads url.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_mby_shop_web);
        payHandler = new PayResultHandler(this);
        payReceiver = new PaySuccessReceiver();
        registerReceiver(payReceiver,new IntentFilter("ACTION_PAY_SUCCESS"));
        buildShopUrl();
        initWebView();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and clears the field, so a second pass through onDestroy does
        // not unregister it again.
        if(payReceiver!=null){
            unregisterReceiver(payReceiver);
            payReceiver=null;
        }
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQ_PERMISSION_CALL_PHONE://请求电话权限
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before index 0 is read.
                if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){//同意了拨号权限申请
                    dialPhone(phoneNumber);
                }else{//拒绝了拨号权限申请
                    Toast.makeText(this,"CALL_PHONE Denied",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
