/*
 * Shows the member rating rules page from the web base URL plus "temp_rating_rules" in a
 * ShowImageWebView. After each page finishes loading, the view collects the page images and binds
 * their clicks. The title bar's left button closes the screen. handleIntent and initFragments are
 * empty, so a new intent changes nothing.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.controls.ShowImageWebView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

public class MemberRatingRuleActivity extends UMBaseFragmentActivity {
    private ShowImageWebView webView;
    private TitleBar titleBar;
    final String mimeType = "text/html";
    final String encoding = "utf-8";

    private void handleIntent(Intent intent){

    }


    /**
     * Wide viewport with overview mode scales the page to the screen width, and JavaScript is
     * needed for the image hooks.
     */
    private void initTitleAndWebView() {
        titleBar = (TitleBar) findViewById(R.id.tb_rating_rule);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean isClick) {

            }
        });

        webView = (ShowImageWebView) findViewById(R.id.wv_rating_rule_webview);
        WebSettings wvSettings = webView.getSettings();
        wvSettings.setDomStorageEnabled(true);
        wvSettings.setUseWideViewPort(true); // 设置此属性,可任意比例缩放
        wvSettings.setLoadWithOverviewMode(true);// 设置此属性,WebView对网页进行压缩
        wvSettings.setJavaScriptEnabled(true); // 使能JS
    }

    /**
     * The client is set before loadUrl so the first page load already triggers the image hooks.
     * Links load inside this view, and a load error reported through onReceivedError only shows a
     * network toast.
     */
    private void loadRatingRule(){
        String shopUrl =AppConfig.getWebBaseUrl(true)+"temp_rating_rules";
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // onPageFinished fires for every page load, including links followed in place, so
                // the image hooks are applied again each time.
                super.onPageFinished(view, url);

                //加载js文件
                webView.collectImages();
                //设置图片的点击事件
                webView.bindImageClick(view);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(MemberRatingRuleActivity.this, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);

                return true;
            }
        });
        webView.loadUrl(shopUrl);
    }

    /**
     * initTitleAndWebView must run before loadRatingRule, which uses the webView field it sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_member_rating_rule);
        initTitleAndWebView();
        loadRatingRule();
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

    /**
     * No fragments are set up for this screen.
     */
    @Override
    public void initFragments() {

    }
}
