/*
 * Shows an introduction page that is fetched from the server and displayed in a WebView. onCreate
 * registers the activity with the application and sets the layout. It then prepares the title bar
 * and WebView, and finally requests the page content. On success the JSON "content" field is
 * wrapped in an HTML shell that sets image and viewport styling. A WebViewClient is installed that
 * wires up image clicks once the page finishes, and the HTML is loaded as inline data. Failures
 * and data errors leave the WebView empty.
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

public class BlIntroduceActivity extends UMBaseFragmentActivity {
    /**
     * Passed with encoding to loadDataWithBaseURL when the fetched HTML is shown.
     */
    final String mimeType = "text/html";
    final String encoding = "utf-8";
    /**
     * Assigned in initViews and used inside the request callback, so initViews must run before
     * loadIntroduction.
     */
    private ShowImageWebView introduceWebView;

    @Override
    public void initFragments() {

    }


    private void initViews() {
        TitleBar titleBar = (TitleBar) findViewById(
                R.id.tb_introduce);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View leftButton) {
                finish();
            }

            @Override
            public void onRightClick(View rightButton, boolean isChecked) {

            }
        });
        // The cast requires the layout view to be a ShowImageWebView, since its image helpers are
        // called after each page load.
        introduceWebView = (ShowImageWebView) findViewById(R.id.wv_introduce_webview);
        WebSettings webSettings = introduceWebView.getSettings();
        // With the wide viewport on, the meta viewport tags injected in loadIntroduction decide
        // the layout width.
        webSettings.setUseWideViewPort(true);     //设置webview推荐使用的窗口。使用html的<meta>标签

        webSettings.setLoadWithOverviewMode(true);   //设置webview加载的页面的模式。加载直接缩放到WebView的大小。

        webSettings.setJavaScriptEnabled(true);

    }

    /**
     * Empty, so a re-delivered intent leaves the current page and does not refetch.
     */
    private void handleNewIntent(Intent newIntent) {
    }

    public void loadIntroduction() {
        // The request starts only at fetchAndLog; both error callbacks are empty, so nothing is
        // shown or retried on failure.
        String url = HttpModule.buildBlIntroduction();
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onDataError(int errorCode, String message) {

            }

            @Override
            public void onSuccess(int httpCode, String message, Object data) {
                // Null data skips rendering entirely, leaving whatever the WebView already holds.
                if (data != null) {
                    try {
                        // The style scales every img to the page width with proportional height,
                        // and the second viewport tag pins scale to 1 and turns off user zoom. A
                        // missing "content" key makes getString throw, and a non-JSONObject data
                        // makes the cast throw; both are caught below.
                        String detailsHTML = "<html><header><style type=\"text/css\"> img {width:100%;height:auto;}</style><meta name='viewport' content='width=device-width, initial-scale=1'>" +
                                " <meta name='viewport' content='width=device-width,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'/></header>"
                                + ((JSONObject) data).getString("content") + "</body></html>";

                        // The client is installed before loading so that its onPageFinished fires
                        // for this very load.
                        introduceWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                // Runs after the page finishes because only then are the injected
                                // images in the DOM to collect and bind.
                                introduceWebView.collectImages();
                                introduceWebView.bindImageClick(view);

                            }

                            // 当加载错误的时候回调
                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                Toast.makeText(BlIntroduceActivity.this, "请检查您的网络设置",
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Followed links open inside this WebView; returning true tells
                                // WebView the host already handled the navigation.
                                view.loadUrl(url);
                                return true;
                            }
                        });

                        // A null base URL means relative links in the content have nothing to
                        // resolve against.
                        introduceWebView.loadDataWithBaseURL(null, detailsHTML, mimeType, encoding, null);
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


        // Paired with removeActivity in onDestroy.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);

        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_bl_introduce);
        initViews();
        loadIntroduction();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the application list drops this activity while it
        // is still valid.
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }
}
