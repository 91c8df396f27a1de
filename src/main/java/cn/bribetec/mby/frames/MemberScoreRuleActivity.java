/*
 * Shows the member score rules page in a WebView, using a fixed address with no query parameters.
 * onCreate sets the layout, and initViews wires the title bar's back button and the WebView
 * settings. loadPage then installs a WebViewClient and starts the load. After each finished page
 * the client calls collectImages and bindImageClick, a load error shows a toast, and in-page links
 * load in the same view.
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

/**
 * 积分规则
 *
 */
public class MemberScoreRuleActivity extends UMBaseFragmentActivity {
	private TitleBar titleBar;
	private ShowImageWebView webView;
    final String mimeType = "text/html";
    final String encoding = "utf-8";
	
	private void handleIntent(Intent intent) {
						
	}
	
	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.tb_score_rule);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

			@Override
			public void onLeftClick(View v) {
				MemberScoreRuleActivity.this.finish();
			}

			@Override
			public void onRightClick(View v, boolean checked) {
							
			}
		});
		
		webView = (ShowImageWebView) findViewById(R.id.wv_score_rule_webview);
		WebSettings webSet = webView.getSettings();
		// DOM storage and JavaScript let the page's scripts run; wide viewport plus overview mode
		// fits the page to the screen width.
		webSet.setDomStorageEnabled(true);
		webSet.setUseWideViewPort(true);
		webSet.setLoadWithOverviewMode(true);
		webSet.setJavaScriptEnabled(true);
	}
	
	private void loadPage() {
		// Nothing from the launching intent is used; the address is the web base URL plus
		// "temp_integral_rules".
		String url = AppConfig.getWebBaseUrl(true) + "temp_integral_rules";
		        webView.setWebViewClient(new WebViewClient() {				   
		            @Override
		            public void onPageFinished(WebView view, String urlx) {
		                super.onPageFinished(view, urlx);
		                // Runs for every finished page, including ones opened from links inside
		                // the page, since the same client handles all loads.
		                webView.collectImages();
		                webView.bindImageClick(view);		              	
		            }

		            @Override
		            public void onReceivedError(WebView view, int errorCode,
		                    String description, String failingUrl) {            	
		            	// The error is only reported with a toast; no retry is made.
		            	Toast.makeText(MemberScoreRuleActivity.this, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
		            }
		            
		            @Override
		            public boolean shouldOverrideUrlLoading(WebView viewx, String urlx) {
		                // Returning true after loading the link here keeps navigation in this view
		                // rather than in an external app.
		                viewx.loadUrl(urlx);
		                return true;
		            }
		        });
		        // Runs after setWebViewClient, so the first load's finish and error callbacks
		        // reach the client above.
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
		setContentView(R.layout.activity_member_score_rule);
		initViews();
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
		handleIntent(intent);
	}
}
