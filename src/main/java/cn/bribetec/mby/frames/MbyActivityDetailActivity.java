/*
 * Shows a server item, fetched by id, as HTML in a WebView beneath a title bar whose left button
 * finishes the screen. onCreate inflates the layout and configures the WebView in initViews. It
 * then reads the long extra STR_MBY_ACTIVITY_ID and passes it to loadActivityContent. On success,
 * the response's "content" string is wrapped in a page with full-width image CSS and viewport meta
 * tags and then loaded. The same id is loaded again when result 8001 arrives.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import org.json.JSONObject;

/**
 * Show News or Activity content from Server. Using TitleBar
 */

public class MbyActivityDetailActivity extends UMBaseFragmentActivity {
    private TitleBar titleBar;
    private WebView webView;
    /**
     * Passed along with the wrapped page to loadDataWithBaseURL.
     */
    final String mimeType = "text/html";
    final String encoding = "utf-8";


    private void handleIntent(Intent intent) {

    }

    @Override
    public void initFragments() {

    }

    private void initViews(){
        titleBar = (TitleBar) findViewById(R.id.tb_activity_content);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                MbyActivityDetailActivity.this.finish();
            }

            @Override
            public void onRightClick(View v, boolean mode) {
            }
        });

        webView = (WebView)findViewById(R.id.wv_news_webview);
        WebSettings settings = webView.getSettings();
        // The wide viewport together with overview mode fits the page to the screen width;
        // JavaScript is enabled for the loaded content.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
    }

    /** Load content from Server and show it in the WebView */
    public void loadActivityContent(long activityId){
        String url = HttpModule.buildActivityDetail(activityId);
        new DataRequester(url, new ApiClient.ApiCallback() {
            // Network errors open the network error screen; server errors are shown to the user.
            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(MbyActivityDetailActivity.this);
            }

            @Override
            public void onDataError(int errorCode, String errorMsg) {
                if (AppUtils.showDialogForCode(MbyActivityDetailActivity.this, errorCode, errorMsg)) {
                    return;
                }
                Toast.makeText(MbyActivityDetailActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int resultCode, String msg, Object obj) {
                // A null payload leaves the WebView as it was.
                if (obj != null) {
                    try {
                        // The style stretches every image to the view's width with proportional
                        // height; the viewport tags set device width and turn off user zoom.
                        String content = "<html><header><style type=\"text/css\"> img {width:100%;height:auto;}</style>" +
                                "<meta name='viewport' content='width=device-width, initial-scale=1'> " +
                                "<meta name='viewport' content='width=device-width,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'/></header>"
                                + ((JSONObject) obj).getString("content") + "</body></html>";
                        // With a null base URL, relative links in the content have no base to
                        // resolve against.
                        webView.loadDataWithBaseURL(null, content, mimeType, encoding, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // getString throws when "content" is absent, and the exception message is
                        // shown as a toast.
                        Toast.makeText(MbyActivityDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).fetchAndLog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_mby_activity_content);
        initViews();
        // getLong returns 0 when the key is absent, so a missing id requests item 0.
        Long newsId = getIntent().getExtras().getLong("STR_MBY_ACTIVITY_ID");
        Log.v("logcat", "取得NEWS_ID" + newsId);
        loadActivityContent(newsId);
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8001 comes back from the net-error screen once the network is up; the content loads again.
        if (resultCode == 8001) {
            // Reads the id from the launching intent again, not from the net-error result.
            loadActivityContent(getIntent().getExtras().getLong("STR_MBY_ACTIVITY_ID"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }


}
