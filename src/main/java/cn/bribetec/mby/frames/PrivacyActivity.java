/*
 * Fetches the privacy policy text and shows it in a ShowImageWebView. loadPrivacyContent requests
 * the URL built by HttpModule. On success it wraps the JSON "content" field in a small HTML shell
 * whose CSS scales images to the page width, then loads that string. When the page finishes, the
 * view's collectImages and bindImageClick run on it. Data and network errors from the request are
 * ignored, and the page stays blank.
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

public class PrivacyActivity extends UMBaseFragmentActivity {

    private ShowImageWebView webView;

    /**
     * MIME type and charset handed to loadDataWithBaseURL together with the built HTML.
     */
    final String mimeType = "text/html";
    final String encoding = "utf-8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);

        setContentView(R.layout.activity_privacy);
        initViews();

        loadPrivacyContent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    private void handleNewIntent(Intent intent) {
    }

    private void initViews() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.tb_privacy);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

            @Override
            public void onLeftClick(View view) {
                // The back button simply closes this screen.
                finish();
            }

            @Override
            public void onRightClick(View view, boolean active) {

            }
        });

        webView = (ShowImageWebView) findViewById(R.id.wv_news_webview);
        WebSettings webSettings = webView.getSettings();
        // Wide viewport and overview mode make the page honour its viewport meta tags and fit the
        // screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
    }


    @Override
    public void initFragments() {

    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    public void loadPrivacyContent() {
        String url = HttpModule.buildPrivacyPolicy();
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, Object data) {
                // Null data leaves the view empty.
                if (data == null) return;
                try {
                    // 加载html页面
                    // 图片支持自适应webview的宽度
                    String html = "<html><header><style type=\"text/css\"> img {width:100%;height:auto;}</style>"
                            + "<meta name='viewport' content='width=device-width, initial-scale=1'> " +
                            "<meta name='viewport' content='width=device-width,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'/></header>" + ((JSONObject) data).getString("content") + "</body></html>";
                    // The client is set before loading, so its onPageFinished hook applies to this
                    // load.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            webView.collectImages();

                            webView.bindImageClick(view);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Links open inside this same view rather than being handed to another
                            // app.
                            view.loadUrl(url);
                            return true;
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            // Any load error shows a toast asking the user to check the network.
                            Toast.makeText(PrivacyActivity.this, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // No base URL is given, so only absolute links and image sources in the
                    // content can load.
                    webView.loadDataWithBaseURL(null, html, mimeType, encoding, null);

                } catch (Exception e) {
                    // A data object that is not a JSONObject, or one without "content", throws
                    // inside the try and is only logged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onDataError(int errorCode, String errorMsg) {
            }

            @Override
            public void onFailure(int errorCode) {
            }
        }).fetchAndLog();
    }
}
