/*
 * Shows agreement text fetched from the member-agreement endpoint in a web view. onCreate sets up
 * the title bar and web view, then loadAgreement requests the content, wraps it in an HTML head
 * that scales images to full width and fixes the viewport, and loads it. Once the page finishes,
 * the custom web view collects its images and binds tap handling. Request failures and data errors
 * are ignored, leaving the page blank.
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
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.ShowImageWebView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import org.json.JSONObject;

public class ApplyShopAgreement extends UMBaseFragmentActivity {

    private ShowImageWebView webView;
    /**
     * MIME type and charset handed to loadDataWithBaseURL for the built page.
     */
    final String mimeType = "text/html";
    final String encoding = "utf-8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_service_agree);
        initViews();
        loadAgreement();
    }

    /**
     * handleIntent does nothing, so a new intent for a running instance changes nothing on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void initFragments() {

    }

    private void handleIntent(Intent intent) {
    }

    private void initViews() {

        TitleBar titleBar = (TitleBar) findViewById(R.id.tb_service_agree);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view, boolean isChecked) {
            }
        });

        this.webView = (ShowImageWebView) findViewById(R.id.wv_news_webview);
        WebSettings webSettings = this.webView.getSettings();
        // Wide viewport with overview mode fits the page to the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
    }

    public void loadAgreement() {
        final String apiUrl = HttpModule.buildMemberAgreement();
        DataRequester rn = new DataRequester(apiUrl, new ApiClient.ApiCallback() {

            // Both error callbacks are empty: no toast and no retry, and the web view stays empty.
            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onDataError(int errorCode, String message) {

            }

            @Override
            public void onSuccess(int returnCode, String message, Object rspObject) {
                // A null answer is skipped; a non-JSONObject answer or a missing content field is
                // caught below and only printed.
                if (rspObject != null) {
                    try {
                        JSONObject jsonObj = (JSONObject) rspObject;
                        // img width 100% with auto height keeps images inside the screen, and the
                        // second viewport meta fixes the scale so the user cannot zoom.
                        String head="<html><header><style type=\"text/css\"> img {width:100%;height:auto;}</style>"
                                +"<meta name='viewport' content='width=device-width, initial-scale=1'> "
                                +"<meta name='viewport' content='width=device-width,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'/></header>";
                        String html = head +jsonObj.getString("content")+ "</body></html>";
                        // The client is set before loading so that onPageFinished runs for this
                        // content and can hook its images.
                        ApplyShopAgreement.this.webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                ApplyShopAgreement.this.webView.collectImages();
                                ApplyShopAgreement.this.webView.bindImageClick(view);
                            }

                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                // Any page load error shows a check-your-network toast.
                                Toast.makeText(ApplyShopAgreement.this, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Every link opens in this same web view rather than being handed
                                // to another app.
                                view.loadUrl(url);
                                return true;
                            }
                        });
                        // With a null base URL the page is loaded as about:blank.
                        ApplyShopAgreement.this.webView.loadDataWithBaseURL(null, html, mimeType, encoding, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });

        rn.fetchAndLog();
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }
}
