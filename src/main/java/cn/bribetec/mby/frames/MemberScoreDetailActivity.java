/*
 * Shows a member's score detail page in a WebView. onCreate inflates the layout and calls
 * initViews, which wires the title bar's back button, the score-rule tip row and the WebView
 * settings. It then copies the customer id from the launching intent's extras into cusId. loadPage
 * builds the page URL from that id, installs a WebViewClient and starts the load. When any page
 * finishes, the client calls collectImages and bindImageClick on the WebView, and links tapped
 * inside the page open in the same view.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.controls.ShowImageWebView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

/**
 * 积分明细
 *
 */
public class MemberScoreDetailActivity extends UMBaseFragmentActivity {
	
	private UILinearLayout scoreRuleTip;
	private TitleBar titleBar;
	private ShowImageWebView webView;
    final String mimeType = "text/html";
    final String encoding = "utf-8";
    /**
     * Starts empty and is set once in onCreate from the STR_MEMBER_CUSID extra; loadPage appends
     * it, unencoded, as the cusid query value.
     */
    private String cusId = "";
	
	private void handleIntent(Intent intent) {
						
	}
	
	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.tb_member_score_detail);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

			@Override
			public void onLeftClick(View v) {
				MemberScoreDetailActivity.this.finish();
			}

			@Override
			public void onRightClick(View v, boolean checked) {
							
			}
		});
		
		scoreRuleTip = (UILinearLayout) findViewById(R.id.ll_score_rule_tip);
		scoreRuleTip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When AppUtils.tryAcquireClick returns false the tap is ignored and the rule
				// screen is not started.
				if (!AppUtils.tryAcquireClick()) return;
				Intent intent = new Intent(MemberScoreDetailActivity.this, MemberScoreRuleActivity.class);
				MemberScoreDetailActivity.this.startActivity(intent);	
			}
		});
		
		webView = (ShowImageWebView) findViewById(R.id.wv_score_detail_webview);
		WebSettings webSet = webView.getSettings();
		// JavaScript and DOM storage let the page's scripts run and keep local data; wide viewport
		// with overview mode zooms the page out to fit the screen width.
		webSet.setDomStorageEnabled(true);
		webSet.setUseWideViewPort(true);
		webSet.setLoadWithOverviewMode(true);
		webSet.setJavaScriptEnabled(true);
	}
	
	private void loadPage() {
		// Example: with cusId "42" the address is the web base URL followed by
		// "temp_integral_details?cusid=42".
		String url = AppConfig.getWebBaseUrl(true) + "temp_integral_details"+"?cusid="+cusId;
		        webView.setWebViewClient(new WebViewClient() {				   
		            @Override
		            public void onPageFinished(WebView view, String url) {
		                super.onPageFinished(view, url);
		                // These calls run after every finished page, including pages reached
		                // through in-page links, because one client serves all loads in this view.
		                webView.collectImages();
		              	webView.bindImageClick(view);
		            }

		            @Override
		            public void onReceivedError(WebView view, int errorCode,
		                    String description, String failingUrl) {            	
		            	// Only a short toast is shown; the page is not reloaded automatically.
		            	Toast.makeText(MemberScoreDetailActivity.this, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
		            }
		            
		            @Override
		            public boolean shouldOverrideUrlLoading(WebView view, String urlx) {
		                // Loading the link here and returning true keeps navigation inside this
		                // WebView instead of handing the URL to another app.
		                view.loadUrl(urlx);
		                return true;
		            }
		        });
		        webView.loadUrl(url);
		}

	@Override
	public void initFragments() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy.
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_member_score_detail);
		initViews();
		Bundle bundle = getIntent().getExtras();
		// A missing STR_MEMBER_CUSID key gives null, which the string concatenation in loadPage
		// turns into the text "null".
		cusId = bundle.getString("STR_MEMBER_CUSID");
		loadPage();
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// cusId and the loaded page stay as set in onCreate; an intent delivered here does not
		// rebuild the URL or reload.
		handleIntent(intent);
	}
}
