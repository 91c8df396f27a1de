/*
 * Shop home screen that shows the shop's name, its image and three count badges, and opens the
 * shop's sub-screens. The admin flag is read from the intent and the views are bound; then a
 * "site/home" request fills the name, image URL, counts and shop id fields, and refreshViews draws
 * them. Every tap on the shop image and the four action images goes through one onClick handler,
 * and opening a counted screen hides its badge. Some result codes coming back from started
 * activities close this screen.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpRequestSender;
import cn.bribetec.mby.common.JsonApiClient;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.ShopJsonBuilder;
import cn.bribetec.mby.controls.DragPointView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MbyShopActivity extends UMBaseFragmentActivity implements View.OnClickListener {

	private TitleBar titleBar;
	/**
	 * Shows a stub drawable while loading and an error drawable on failure, caches in memory and
	 * on disk, and decodes as RGB_565.
	 */
	private DisplayImageOptions options;
	private ImageLoader loader;
	private UIImageView shopImageView;
	private UITextView shopNameView;

	/**
	 * Raw string from the intent extras; initViews parses it as an int to decide whether the
	 * authority row is shown.
	 */
	private String isAdmin;
	private String shopName = "";
	private String shopImageUrl = "";
	/**
	 * Empty until the shop info loads, so a tap on the image before that passes an empty shop id
	 * to the detail screen.
	 */
	private String shopid = "";
	/**
	 * Counts that refreshViews turns into the three badges.
	 */
	private int purchaseCount = 0;
	private int orderCount = 0;
	private int tradeCount = 0;

	private DragPointView collectDeliveryPoint;
	private DragPointView shopOrderPoint;
	private DragPointView onlinePayPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_mby_shop);
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.img_loading)
				.showImageOnFail(R.drawable.img_error)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		loader = ImageLoader.getInstance();
		// readExtras must run before initViews, because initViews parses isAdmin for the authority
		// row.
		readExtras();
		initViews();
		loadShopInfo();
	}

	@Override
	public void initFragments() {

	}

	private void handleNewIntent(Intent intent) {

	}

	private void readExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isAdmin = extras.getString("is_admin");
		}
	}

	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.tb_mby_shop);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			@Override
			public void onLeftClick(View v) {
				finish();
			}

			@Override
			public void onRightClick(View v, boolean isChecked) {
			}
		});
		shopImageView = (UIImageView) findViewById(R.id.iv_mby_shop_image);
		shopNameView = (UITextView) findViewById(R.id.tv_mby_shop_name);
		collectDeliveryPoint = (DragPointView) findViewById(R.id.collect_delivery_point);
		shopOrderPoint = (DragPointView) findViewById(R.id.shop_order_point);
		onlinePayPoint = (DragPointView) findViewById(R.id.online_pay_point);

		UIRelativeLayout shopAuthorityLayout = (UIRelativeLayout) findViewById(R.id.rl_shop_authority);
		// Only the value 1 shows the row; any other number removes it from layout with GONE.
		shopAuthorityLayout.setVisibility(Integer.parseInt(isAdmin) == 1 ? View.VISIBLE : View.GONE);

		findViewById(R.id.iv_mby_shop_image).setOnClickListener(this);
		findViewById(R.id.iv_collect_delivery).setOnClickListener(this);
		findViewById(R.id.iv_shop_orders_record).setOnClickListener(this);
		findViewById(R.id.iv_online_pay).setOnClickListener(this);
		findViewById(R.id.iv_shop_authority).setOnClickListener(this);

	}

	public void openShopDetail() {
		Intent intent = new Intent(MbyShopActivity.this, ShopDetailActivity.class);
		Bundle localBundle = new Bundle();
		// The detail screen receives the shop id under the STR_LOCAL_SHOP_ID key.
		localBundle.putString("STR_LOCAL_SHOP_ID", shopid);
		intent.putExtras(localBundle);
		startActivity(intent);
	}

	public void openCollectDelivery() {
		startActivity(new Intent(this, CollectDeliveryActivity.class));
		// The badge is hidden as soon as the screen opens, without new counts; it stays hidden
		// until refreshViews runs again.
		collectDeliveryPoint.setVisibility(View.GONE);
	}

	public void openOrdersRecord() {
		startActivity(new Intent(this, ShopOrdersRecordActivity.class));
		shopOrderPoint.setVisibility(View.GONE);
	}

	public void openOnlinePay() {
		startActivity(new Intent(this, OnlinePayActivity.class));
		onlinePayPoint.setVisibility(View.GONE);
	}

	public void openAuthority() {
		startActivity(new Intent(this, ShopAuthorityActivity.class));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// these result codes close the shop screen
		switch (resultCode) {
		case 8001:
		case 101:
		case 102:
			finish();
			break;
		// Any other result code leaves the screen open.
		default:
			return;
		}
	}

	/**
	 * Each badge follows the same rule: 0 hides it, 1 to 99 shows the number (e.g. 5 shows "5"),
	 * and any other value, 100 and above or negative, shows the str_no_read_message string.
	 */
	public void refreshViews() {
		titleBar.setTitle(shopName);
		shopNameView.setText(shopName);
		loader.displayImage(shopImageUrl, shopImageView, options, AppUtils.getImageListener());

		// check purchaseCount
		if (purchaseCount == 0) {
			collectDeliveryPoint.setVisibility(View.GONE);
		} else if (purchaseCount > 0 && purchaseCount < 100) {
			collectDeliveryPoint.setVisibility(View.VISIBLE);
			collectDeliveryPoint.setText(String.valueOf(purchaseCount));
		} else {
			collectDeliveryPoint.setVisibility(View.VISIBLE);
			collectDeliveryPoint.setText(R.string.str_no_read_message);
		}
		// check orderCount
		if (orderCount == 0) {
			shopOrderPoint.setVisibility(View.GONE);
		} else if (orderCount > 0 && orderCount < 100) {
			shopOrderPoint.setVisibility(View.VISIBLE);
			shopOrderPoint.setText(String.valueOf(orderCount));
		} else {
			shopOrderPoint.setVisibility(View.VISIBLE);
			shopOrderPoint.setText(R.string.str_no_read_message);
		}
		// check tradeCount
		if (tradeCount == 0) {
			onlinePayPoint.setVisibility(View.GONE);
		} else if (tradeCount > 0 && tradeCount < 100) {
			onlinePayPoint.setVisibility(View.VISIBLE);
			onlinePayPoint.setText(String.valueOf(tradeCount));
		} else {
			onlinePayPoint.setVisibility(View.VISIBLE);
			onlinePayPoint.setText(R.string.str_no_read_message);
		}
	}

	public void loadShopInfo() {
		String obj = ShopJsonBuilder.buildEmptyJson();
		Gson gson = new Gson();
		HashMap<String, String> map = new HashMap<String, String>();
		// The JSON string from ShopJsonBuilder.buildEmptyJson is turned into the parameter map by
		// Gson, with the HashMap class as the target type.
		Map<String, String> params = gson.fromJson(obj.toString(), map.getClass());

		HttpRequestSender requestSender = new HttpRequestSender(params, "site/home", "get", true, new JsonApiClient.LegacyJsonCallback() {
			@Override
			public void onFailure(int statusCode) {
				NavigationHelper.startNetErrorForResult(MbyShopActivity.this);
			}

			@Override
			public void onDataError(int statusCode, String respMsg) {
				Toast.makeText(MbyShopActivity.this, respMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, String respMsg, Object data) {
				// A missing key or a wrong type throws, and the catch only prints the trace;
				// fields assigned before the failing key keep their new values, but refreshViews
				// is not called.
				try {
					JSONObject jsonObj = (JSONObject) data;
					shopName = jsonObj.getString("shopname");
					shopImageUrl = jsonObj.getString("img");
					purchaseCount = jsonObj.getInt("purchase_count");
					orderCount = jsonObj.getInt("order_count");
					tradeCount = jsonObj.getInt("trade_count");
					shopid = jsonObj.getString("shopid");
					refreshViews();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		requestSender.sendRequest(this, "get");
	}

	@Override
	public void onClick(View v) {
		// When tryAcquireClick returns false, the tap is dropped before any screen opens.
		if (!AppUtils.tryAcquireClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_mby_shop_image:
			openShopDetail();
			break;
		case R.id.iv_collect_delivery:
			openCollectDelivery();
			break;
		case R.id.iv_shop_orders_record:
			openOrdersRecord();
			break;
		case R.id.iv_online_pay:
			openOnlinePay();
			break;
		case R.id.iv_shop_authority:
			openAuthority();
			break;

		}
	}

	@Override
	protected void onDestroy() {
		// Removes the activity from the registry it joined in onCreate before the base class tears
		// down.
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

}
