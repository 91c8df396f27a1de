/*
 * Shows one shop's detail page. onCreate reads the shop ID from the launching intent, and
 * loadShopDetail fetches the shop record and renders its HTML content in a WebView. A share icon
 * added to the title bar opens a share dialog. The share entity reuses the name and image file
 * kept from the detail response, so sharing before that response arrives uses the empty defaults.
 * Each share click also calls fetchUserInfo, which sends a share request only when a session token
 * exists.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.ShowImageWebView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.ShareDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.xyzlf.share.library.bean.ShareEntity;

import org.json.JSONObject;

public class LocalShopContentActivity extends UMBaseFragmentActivity
        implements View.OnClickListener {

    private TitleBar titleBar;
    private ShowImageWebView webView;
    private ShareDialog shareDialog;
    /**
     * Holds the entity built by the most recent share click; the QQ option in showShareDialog
     * rewrites its URL in place.
     */
    private ShareEntity shareEntity;

    /**
     * Passed with the generated page to loadDataWithBaseURL in loadShopDetail, together with
     * encoding.
     */
    final String mimeType = "text/html";
    final String encoding = "utf-8";

    /**
     * Set in onCreate from the "STR_LOCAL_SHOP_ID" extra and used in both share URLs; it stays 0
     * until then.
     */
    private Long shopId = 0L;


    private String shopName = "";                        // 店铺的名字
    private String shopImage = "";                       // 店铺的图片名称

    private void handleIntent(Intent intent) {
    }

    /**
     * Builds a new dialog on every call. Each option hands the same entity and request code to
     * ShareUtil.startShare with a different channel value (1, 2 or 8).
     */
    private void showShareDialog(final ShareEntity shareEntity, final int requestCode) {

        shareDialog = new ShareDialog(this, R.style.AppDialogStyle,
                new ShareDialog.ShareListener() {
                    @Override
                    public void onWechatShare() {
                        com.xyzlf.share.library.util.ShareUtil.startShare(
                                LocalShopContentActivity.this,
                                1,
                                shareEntity, requestCode);
                    }

                    @Override
                    public void onMomentsShare() {
                        com.xyzlf.share.library.util.ShareUtil.startShare(
                                LocalShopContentActivity.this,
                                2,
                                shareEntity, requestCode);
                    }

                    @Override
                    public void onQqShare() {

                        // Writes to the field rather than the parameter. When the dialog is opened
                        // from the share button both are the same object, so choosing QQ swaps the
                        // index_shopdetail link for a spread_shopdetail one, e.g. shop 42 gives
                        // ".../spread_shopdetail?shopid=42".
                        LocalShopContentActivity.this.shareEntity.setUrl(AppConfig.getWebBaseUrl(true) +
                                "spread_shopdetail?shopid=" + String.valueOf(shopId));
                        com.xyzlf.share.library.util.ShareUtil.startShare(
                                LocalShopContentActivity.this,
                                8,
                                shareEntity, requestCode);
                    }

                });
        shareDialog.show();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.tb_local_shop_content);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view, boolean checked) {

            }

        });

        // 标题栏加上分享
        ViewGroup vg = (ViewGroup) titleBar.getTitleBar();
        // The share button is a vertical LinearLayout with RelativeLayout rules that place it at
        // the right edge of the title bar view, centred vertically, with a scaled right margin
        // rounded to an int.
        LinearLayout shareLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rlp.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        shareLayout.setLayoutParams(rlp);
        shareLayout.setOrientation(LinearLayout.VERTICAL);
        shareLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView shareImageView = new ImageView(this);
        // The icon is a square whose side is the scaled "x40" size, rounded to an int.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x40")),
                NumberUtils.roundToInt(UIAttr.getUIScale("x40")));
        shareImageView.setLayoutParams(lp);
        shareImageView.setImageResource(R.mipmap.icon_share_black);
        shareLayout.addView(shareImageView);
        vg.addView(shareLayout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated taps rejected by tryAcquireClick build nothing and open no dialog.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                // A fresh entity is built per click, so a URL changed by an earlier QQ share does
                // not carry over to the next one.
                shareEntity = new ShareEntity(shopName, "向您推荐好店铺");
                shareEntity.setUrl(AppConfig.getWebBaseUrl(true) +
                        "index_shopdetail?shopid=" + String.valueOf(shopId));
                shareEntity.setImgUrl(AppConfig.getShopsImageUrl(true) +
                        "/" + AppConfig.getInstance().replaceTempPath("shop") + "/" + shopImage);
                // fetchUserInfo runs right after the dialog is shown, not after a share completes.
                showShareDialog(shareEntity, 20112);
                fetchUserInfo();
            }
        });


        webView = (ShowImageWebView) findViewById(R.id.wv_local_shop_webview);
        WebSettings settings = webView.getSettings();
        // Wide viewport plus overview mode lay the page out to the screen width, together with the
        // viewport meta tags and img width rule injected in loadShopDetail.
        settings.setUseWideViewPort(true);	 //将图片调整到适合webview的大小
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        settings.setJavaScriptEnabled(true);
    }

    /**
     * Sends nothing when getToken(true) returns null. Success is ignored. A data error first goes
     * to showDialogForCode and falls back to a toast with the server message only when that
     * returns false. A transport failure opens the network error screen for a result.
     */
    private void fetchUserInfo() {

        if (UserSession.getInstance().getToken(true) != null) {
            DataRequester dr = new DataRequester(HttpModule.buildShare(),
                    new ApiClient.ApiCallback(){

                        @Override
                        public void onSuccess(int code, String msg, Object object) {
                        }

                        @Override
                        public void onDataError(int code, String msg) {
                            if (AppUtils.showDialogForCode(LocalShopContentActivity.this, code, msg)) {
                                return;
                            }
                            Toast.makeText(LocalShopContentActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int code) {
                            NavigationHelper.startNetErrorForResult(LocalShopContentActivity.this);
                        }

                    });
            dr.requestWhenOnline(this);
        }

    }




    @Override
    public void initFragments() {
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Fetches the detail for the given ID; the failure and data-error callbacks do nothing, so the
     * WebView stays blank in those cases.
     */
    public void loadShopDetail(long shopId) {
        String url = HttpModule.buildShopDisplayDetail(shopId); // 店铺ID
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {

            }

            @Override
            public void onDataError(int code, String msg) {

            }

            @Override
            public void onSuccess(int code, String msg, Object data) {
                if (data !=  null) {
                    try {
                        JSONObject tobj = (JSONObject) data;
                        // Each getString throws JSONException if its key is missing. name is read
                        // before img, so a missing img leaves shopName updated but nothing
                        // rendered.
                        String  content1 = tobj.getString("content");
                        shopName = tobj.getString("name");
                        shopImage = tobj.getString("img");
                        // Wraps the server's content fragment in a page whose style scales every
                        // img to full width with proportional height, and whose viewport meta
                        // fixes the scale at 1 with zooming turned off.
                        String html = "<html><header><style type=\"text/css\"> img {width:100%;height:auto;}</style>" +
                                "<meta name='viewport' content='width=device-width, initial-scale=1'> " +
                                "<meta name='viewport' content='width=device-width," +
                                "minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'/>" +
                                "</header>"  + content1 + "</body></html>";
                        // The client is installed before loading so that onPageFinished fires for
                        // this page; there it collects the images and binds click handling on the
                        // ShowImageWebView.
                        webView.setWebViewClient(new WebViewClient(){
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                webView.collectImages();
                                webView.bindImageClick(view);
                            }

                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description,
                                                        String failingUrl) {
                                Toast.makeText(LocalShopContentActivity.this, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Loads any followed link inside this same WebView and returns
                                // true, so no other app handles it.
                                view.loadUrl(url);
                                return true;
                            }

                        });
                        // Renders the built string directly rather than fetching a URL.
                        webView.loadDataWithBaseURL(null, html, mimeType, encoding, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).fetchAndLog();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the application here and removed again in onDestroy.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_local_shop_content);
        initViews();

        // getExtras() must be non-null. LocalShopsActivity puts the ID as a long under this key,
        // and a missing key yields 0. initViews runs first because loadShopDetail's callback uses
        // webView.
        shopId = this.getIntent().getExtras().getLong("STR_LOCAL_SHOP_ID");
        loadShopDetail(shopId);
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
