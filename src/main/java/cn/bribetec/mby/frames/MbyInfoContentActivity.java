/*
 * Shows one news article by id in a web view and lets the user share it. onCreate reads the id
 * from the intent extras, builds the title bar, its share button and the web view settings, then
 * calls loadContent. A successful load wraps the article body in a small HTML page, loads it into
 * the web view and keeps the title, description and image name in fields that the share button
 * reads later. The share button builds a ShareEntity from those fields, opens the share dialog
 * and, separately, reports the share to the server through share().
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

public class MbyInfoContentActivity extends UMBaseFragmentActivity {
    private TitleBar titleBar;
    /**
     * MIME type and charset passed to loadDataWithBaseURL along with the built HTML string.
     */
    final String mimeType = "text/html";
    final String encoding = "utf-8";
    private ShowImageWebView webView;
    /**
     * Article id from the STR_MBY_INFO_ID extra; it feeds both the detail request and the share
     * links.
     */
    private Long infoId=0L;
    /**
     * Stays empty until loadContent succeeds, so a share started before that uses empty text.
     */
    private  String title = "";
    private  String imageUrl = "";
    private  String describe = "";
    private ShareEntity shareEntity;
    private ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_mby_info_content);
        initViews();
        // Bundle.getLong returns 0 when the key is absent, so a missing id requests article 0.
        infoId = this.getIntent().getExtras().getLong("STR_MBY_INFO_ID");
        loadContent(infoId);
    }

    @Override
    public void initFragments() {

    }


    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8001 comes back from the net-error screen once the network is up; the article loads again.
        if (resultCode == 8001) {
            loadContent(infoId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

    }

    /**
     * All three dialog handlers share the same entity and request code; only the QQ handler
     * changes the link first.
     */
    private void showShareDialog(final ShareEntity shareEntity,final int requestCode) {
        shareDialog = new ShareDialog(this, R.style.AppDialogStyle, new ShareDialog.ShareListener() {
            @Override
            public void onWechatShare() {
                com.xyzlf.share.library.util.ShareUtil.startShare(MbyInfoContentActivity.this, 1, shareEntity, requestCode);
            }

            @Override
            public void onMomentsShare() {
                com.xyzlf.share.library.util.ShareUtil.startShare(MbyInfoContentActivity.this, 2, shareEntity, requestCode);
            }

            @Override
            public void onQqShare() {
                // Writes through the field; when the share button calls this method, the field and
                // the shareEntity parameter are the same object, so the QQ share gets the
                // spread_listdetail link.
                MbyInfoContentActivity.this.shareEntity.setUrl(AppConfig.getWebBaseUrl(true)+"spread_listdetail?title=zixun"+"&id="+String.valueOf(infoId));
                com.xyzlf.share.library.util.ShareUtil.startShare(MbyInfoContentActivity.this, 8, shareEntity, requestCode);
            }
        });

        shareDialog.show();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.tb_info_content);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean isOpenOrFavorite) {

            }
        });
        // The share button is added straight into the title bar's own view group. Its
        // RelativeLayout params centre it vertically at the right edge, and those rules take
        // effect only if that group is a RelativeLayout.
        ViewGroup titleBarView = (ViewGroup) titleBar.getTitleBar();
        LinearLayout shareLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // Margin and icon size come from UIAttr.getUIScale and are rounded to whole pixels.
        params.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        shareLayout.setLayoutParams(params);
        shareLayout.setOrientation(LinearLayout.VERTICAL);
        shareLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView icon = new ImageView(this);
        icon.setLayoutParams(new LinearLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x40"))
                , NumberUtils.roundToInt(UIAttr.getUIScale("x40"))));

        icon.setImageResource(R.mipmap.icon_share_black);
        shareLayout.addView(icon);

        titleBarView.addView(shareLayout);

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtils.tryAcquireClick()){
                    return ;
                }
                // Rebuilt on every click from the current title, describe and imageUrl fields, so
                // it reflects the last article loaded.
                shareEntity = new ShareEntity(title, describe);
                shareEntity.setUrl(AppConfig.getWebBaseUrl(true)+"index_listdetail?title=zixun"+"&id="+String.valueOf(infoId));
                // The image URL joins the shops image base, the path AppConfig returns for news
                // and the img file name from the detail response.
                shareEntity.setImgUrl(AppConfig.getShopsImageUrl(true)+"/"+AppConfig.getInstance().replaceTempPath("news")+"/"+ imageUrl);

                // 20112 is the request code handed to ShareUtil for every channel in the dialog.
                showShareDialog(shareEntity, 20112);

                // Runs right after the dialog opens, whether or not the user picks a channel.
                share();
            }
        });

        webView = (ShowImageWebView) findViewById(R.id.wv_news_webview);

        // Wide viewport with overview mode scales the page to the screen width, and JavaScript is
        // turned on for the loaded page.
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
    }

    private void share(){
        // The share is reported only when the session has a token; otherwise nothing is sent.
        if (UserSession.getInstance().getToken(true) != null) {
            String url = HttpModule.buildShare();
            new DataRequester(url, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int statusCode) {
                    NavigationHelper.startNetErrorForResult(MbyInfoContentActivity.this);
                }

                @Override
                public void onDataError(int statusCode, String message) {
                    if (AppUtils.showDialogForCode(MbyInfoContentActivity.this, statusCode, message)) {
                        return ;
                    }
                    Toast.makeText(MbyInfoContentActivity.this, message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, String message, Object data) {

                }
            }).requestWhenOnline(this);
        }
    }

    /**
     * Fetches the article detail and fills the web view. It can run more than once, because
     * onActivityResult calls it again, and each successful run sets a new WebViewClient and
     * reloads the page.
     */
    public void loadContent(long aInfoId){
        String url = HttpModule.buildNewsDetail(aInfoId);
        new DataRequester(url, new ApiClient.ApiCallback() {
            // Network errors open the network error screen; server errors are shown to the user.
            @Override
            public void onFailure(int statusCode) {
                NavigationHelper.startNetErrorForResult(MbyInfoContentActivity.this);
            }

            @Override
            public void onDataError(int statusCode, String message) {
                // When AppUtils.showDialogForCode returns true it has handled the message, so no
                // toast is shown.
                if (AppUtils.showDialogForCode(MbyInfoContentActivity.this, statusCode, message)) {
                    return ;
                }
                Toast.makeText(MbyInfoContentActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, String message, Object data) {

                // A null payload leaves the page and the share fields as they were.
                if (data == null) return;
                try {
                    JSONObject jData = (JSONObject) data;
                    // getString throws when a key is missing; the catch below shows its message as
                    // a toast, and the web view is not loaded.
                    String strContent = jData.getString("content");
                    title = jData.getString("title");
                    describe = jData.getString("describe");
                    imageUrl = jData.getString("img");

                    // The prefix carries a style that stretches every img to full width with auto
                    // height, plus viewport tags that fix the scale at 1 and turn off user zoom;
                    // the article HTML and the closing tags follow.
                    String html_one = "<html><header><style type=\"text/css\"> img {width:100%;height:auto;}</style><meta name='viewport' content='width=device-width, initial-scale=1'> " +
                            "<meta name='viewport' content='width=device-width,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'/>" +
                            "</header>";
                    strContent = html_one+ strContent+ "</body></html>";

                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);

                            // After each finished load, ShowImageWebView.collectImages and
                            // bindImageClick run on the loaded page.
                            webView.collectImages();
                            webView.bindImageClick(view);
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            Toast.makeText(MbyInfoContentActivity.this, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });
                    // With a null base URL, the string is loaded as HTML in utf-8.
                    webView.loadDataWithBaseURL(null, strContent, mimeType, encoding, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MbyInfoContentActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        }).fetchAndLog();
    }

}
