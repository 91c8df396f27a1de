/*
 * Shows the user agreement. It fetches the agreement's HTML body from the server, wraps it in a
 * small page whose style stretches images to full width, and renders it in a ShowImageWebView.
 * onCreate sets the layout, then initViews configures the web view, then loadAgreement starts the
 * request, whose success callback loads the page into that view.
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

public class ServiceAgreeActivity extends UMBaseFragmentActivity{
	
	private ShowImageWebView webView;
	
	final String mimeType = "text/html";
    final String encoding = "utf-8";
	
	private void handleIntent(Intent intent) {
	}

	@Override
	public void initFragments() {
	}
	
	private void initViews(){
		TitleBar tb = (TitleBar) findViewById(R.id.tb_service_agree);
		tb.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			@Override
			public void onRightClick(View v, boolean isFavorite) {}
			@Override
			public void onLeftClick(View v) {
				finish();				
			}
		});
		webView = (ShowImageWebView) findViewById(R.id.wv_news_webview);
		WebSettings webViewSet = webView.getSettings();
		
		// Wide viewport together with overview mode scales the page to the screen width;
		// JavaScript is enabled for the loaded page.
		webViewSet.setUseWideViewPort(true);
		webViewSet.setLoadWithOverviewMode(true);
		webViewSet.setJavaScriptEnabled(true);
	}
	
	public void loadAgreement(){
		String url = HttpModule.buildUserAgreement();
		DataRequester httpRequest = new DataRequester(url, new ApiClient.ApiCallback() {
			
			@Override
			public void onDataError(int errorCode, String errorMessage) {
			}
			
			@Override
			public void onSuccess(int statusCode, String msg, Object data) {
				// A null payload leaves the web view blank, as does a failed request, since
				// onDataError and onFailure do nothing.
				if(data != null){
					try {
						JSONObject net = (JSONObject)data;
						// A payload that is not a JSONObject or lacks a content key throws; the
						// catch below prints it, and nothing is loaded.
						String b = net.getString("content");
						String head = "<html><header><style type=\"text/css\"> img {width:100%;height:auto;}</style>" +
							"<meta name='viewport' content='width=device-width, initial-scale=1'> "+
							"<meta name='viewport' content='width=device-width,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'/>" + 
							"</header>";		
						String end = "</body></html>";

						String html = head + b + end;
						// Once the page finishes loading, its images are collected and a click
						// binding is set on them through ShowImageWebView.
						webView.setWebViewClient(new WebViewClient() {
							public void onPageFinished(WebView view, String url) {
								super.onPageFinished(view, url);
								webView.collectImages();
								webView.bindImageClick(view);
							}

							// 页面加载失败时提示检查网络
							public void onReceivedError(WebView view,
									int errorCode, String description, String failingUrl) {
								Toast.makeText(
										ServiceAgreeActivity.this,
										"请检查您的网络设置", Toast.LENGTH_SHORT).show();
							}

							// Links open inside this same web view; returning true tells WebView
							// that the app has handled the navigation.
							public boolean shouldOverrideUrlLoading(WebView view,String url) {
								view.loadUrl(url);
								return true;
							}
						});
						// A null base URL with text/html in utf-8 renders the assembled string as
						// the page.
						webView.loadDataWithBaseURL(null, html, mimeType, encoding, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode) {
			}
		});
		
		// The request starts here; the page appears only when onSuccess runs later.
		httpRequest.fetchAndLog();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_service_agree);
		initViews();
		loadAgreement();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// handleIntent is empty, so a new intent delivered to a running instance changes nothing.
		handleIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}
}
