/*
 * Shows a shop's description as HTML in a WebView and lets the user share the shop. onCreate
 * builds the views, reads the shop ID from the extras and calls loadDetail. loadDetail's callback
 * stores shopName and shopImage and loads the wrapped HTML. The title-bar share button reads those
 * two fields, so a share made before the detail arrives uses the empty defaults. The button then
 * opens ShareDialog and, for a logged-in user, posts a share request.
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
import cn.bribetec.mby.common.HttpRequestSender;
import cn.bribetec.mby.common.JsonApiClient;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.common.ShopJsonBuilder;
import cn.bribetec.mby.controls.ShowImageWebView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.ShareDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.google.gson.Gson;
import com.xyzlf.share.library.bean.ShareEntity;
import com.xyzlf.share.library.util.ShareUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShopDetailActivity extends UMBaseFragmentActivity {
	
	private TitleBar titleBar;					// 标题
	private ShowImageWebView webView;			// 店铺详情
	/**
	 * Passed to loadDataWithBaseURL together with encoding when the shop HTML is loaded.
	 */
	final String mimeType = "text/html";
	final String encoding = "utf-8";
	
	// 上个页面穿过来的店铺ID
	private String shopId = "0";
	// 店铺名称
	private String shopName = "";
	// 店铺封面
	private String shopImage = "";
	
	// 分享展示dialog
	private ShareDialog shareDialog;
	// 分享内容
	private ShareEntity shareEntity;
	
	private void handleIntent(Intent data) {
	}
	
	@Override
	public void initFragments() {
	}
	
	/**
	 * 显示分享对话框
	 */
	private void showShareDialog(final ShareEntity shareEntity, final int shareType){
		shareDialog = new ShareDialog(ShopDetailActivity.this, R.style.AppDialogStyle, new ShareDialog.ShareListener() {
			@Override
			public void onWechatShare() {
				// Each branch hands the entity to ShareUtil with a channel constant and the share
				// type chosen by the caller.
				ShareUtil.startShare(ShopDetailActivity.this, 1, shareEntity, shareType);
			}
			
			@Override
			public void onQqShare() {
				// Rewrites the URL to the spread page through the field. From the share button,
				// the field and the parameter are the same object, so the QQ share carries the new
				// URL until the next click rebuilds the entity.
				ShopDetailActivity.this.shareEntity.setUrl(AppConfig.getWebBaseUrl(true) + "spread_shopdetail?shopid="+shopId);
				ShareUtil.startShare(ShopDetailActivity.this, 8, shareEntity, shareType);
			}
			
			@Override
			public void onMomentsShare() {
				ShareUtil.startShare(ShopDetailActivity.this, 2, shareEntity, shareType);
			}
		});
		shareDialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_shop_detail);
		initViews();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// Without extras, shopId keeps "0". initViews has already run, so the web view exists
			// before loadDetail's callback uses it.
			shopId = b.getString("STR_LOCAL_SHOP_ID");
		}
		loadDetail(shopId);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.handleIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}
	
	/**
	 * 控件初始化
	 */
	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.tb_shop_detail);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			@Override
			public void onRightClick(View rightView, boolean isTextView) {
			}
			
			@Override
			public void onLeftClick(View leftView) {
				finish();
			}
		});
		
		ViewGroup vgTitleBar = (ViewGroup) titleBar.getTitleBar();
		final LinearLayout llRight = new LinearLayout(this);
		RelativeLayout.LayoutParams lpRight = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The share button sits vertically centred at the right edge.
		lpRight.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lpRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// Sizes are scaled through UIAttr.getUIScale and rounded to whole pixels: a 20-unit right
		// margin here, and a 40-unit square icon below.
		lpRight.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
		llRight.setLayoutParams(lpRight);
		llRight.setOrientation(LinearLayout.VERTICAL);
		llRight.setGravity(Gravity.CENTER_HORIZONTAL);

		final ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				NumberUtils.roundToInt(UIAttr.getUIScale("x40")),
				NumberUtils.roundToInt(UIAttr.getUIScale("x40"))));
		imageView.setImageResource(R.mipmap.icon_share_black);
		llRight.addView(imageView);
		vgTitleBar.addView(llRight);
		
		llRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				
				// shopName and shopImage hold whatever loadDetail stored; until it succeeds, they
				// are empty strings.
				shareEntity = new ShareEntity(shopName, "向您推荐好店铺");
				shareEntity.setUrl(AppConfig.getWebBaseUrl(true) + "index_shopdetail?shopid="+shopId);
				shareEntity.setImgUrl(shopImage);
				
				// The dialog opens first; requestShareInfo then runs on its own, and its result
				// does not touch the dialog.
				showShareDialog(shareEntity, 20112);
				requestShareInfo();
				
			}
		});
		
		webView = (ShowImageWebView) findViewById(R.id.wv_shop_detail_webview);
		
		WebSettings webSetting = webView.getSettings();
		// Wide viewport plus overview mode make the page follow its viewport meta tags and fit the
		// screen width. JavaScript is enabled before any content is loaded.
		webSetting.setUseWideViewPort(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setJavaScriptEnabled(true);
		
	}
	
	/**
	 * 已登录时提交分享请求
	 */
	private void requestShareInfo() {
		// Sent only when the session has a token; a successful response is ignored.
		if (UserSession.getInstance().getToken(true) != null) {
			DataRequester dr = new DataRequester(HttpModule.buildShare(), new ApiClient.ApiCallback() {
				
				@Override
				public void onFailure(int errorCode) {
					NavigationHelper.startNetErrorForResult(ShopDetailActivity.this);
				}
				
				/**
				* 错误
				*/
				@Override
				public void onDataError(int responseCode, String error) {
					// A true result from showDialogForCode means the code was handled with a
					// dialog, so the toast is skipped.
					if (AppUtils.showDialogForCode(ShopDetailActivity.this, responseCode, error))
						return;
					
					Toast.makeText(ShopDetailActivity.this, error, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onSuccess(int responseCode, String message, Object object) {
				}
			});
			dr.requestWhenOnline(this);
		}
	}
	
	/**
	 * 请求店铺内容详情
	 * @param id 查看的店铺ID
	 */
	public void loadDetail(String id) {
		
		// The shop ID JSON is turned into a string map with Gson, so HttpRequestSender can send it
		// as the parameters of a GET to shop/detail.
		String jsonRs = ShopJsonBuilder.buildShopIdJson(id);
		// 转换
		Gson gsonRs = new Gson();
		Map<String, String> mapRs = new HashMap<String, String>();
		mapRs = gsonRs.fromJson(jsonRs.toString(), mapRs.getClass());

		// 提交请求
		HttpRequestSender rs = new HttpRequestSender(mapRs,
				"shop/detail", "get", true,
				new JsonApiClient.LegacyJsonCallback() {
					@Override
					public void onFailure(int code) {
						
					}
					
					@Override
					public void onDataError(int responseCode,
							String error) {
						Toast.makeText(ShopDetailActivity.this,
								error, Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onSuccess(int code,
							String message, Object data) {
						
						// A null payload or a parse error leaves the page blank and the share
						// fields unchanged; a network failure does nothing here.
						if (data != null) {
							try {
								// 取得返回的结果集
								JSONObject result = (JSONObject) data;
								String content = result.getString("content");
								shopName = result.getString("name");
								shopImage = result.getString("img");
								// Wraps the fragment with a style that scales every image to full
								// width and viewport tags that hold the scale at 1.
								content = "<html><header><style type=\"text/css\"> img {width:100%;height:auto;}</style><meta name='viewport' content='width=device-width, initial-scale=1'> <meta name='viewport' content='width=device-width,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'/></header>" + 
										content  + "</body></html>";
								// Set before loading so it applies to this page. Links load in the
								// same WebView, and when the page finishes, the view collects its
								// images and binds their click handling.
								webView.setWebViewClient(new WebViewClient(){
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url) {
										view.loadUrl(url);
										return true;
									}
									
									@Override
									public void onPageFinished(WebView view, String url) {
										super.onPageFinished(view, url);
										webView.collectImages();
										webView.bindImageClick(view);
									}
									
									@Override
									public void onReceivedError(WebView view,
											int errorCode, String description,
											String failingUrl) {
										Toast.makeText(ShopDetailActivity.this, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
									}
								});
								
								// Loaded as a data string with no base URL, using the mime type
								// and encoding fields.
								webView.loadDataWithBaseURL(null,  content, mimeType, encoding, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
		
		rs.sendRequest(this, "get");
	}

}
