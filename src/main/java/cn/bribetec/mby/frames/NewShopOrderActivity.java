/*
 * Builds an order confirmation screen for one or more shops and takes it through payment. On start
 * it sends the product options from the launching intent to the server and receives per-shop data.
 * It then draws every product row with price, quantity and sample commission fee, and shows a
 * total. The user picks delivery style, delivery date and time, prepay type and address. The
 * confirm button copies these choices into each ShopData2 and creates the orders. If the server
 * allows payment and payType is 1, a merge request returns PrePayData and a popup offers three pay
 * methods. Alipay results and poll ticks reach PayResultHandler. A pay-success broadcast starts
 * polling the confirm endpoint with a growing delay.
 */
package cn.bribetec.mby.frames;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.common.ApiClient.ApiCallback;
import cn.bribetec.mby.common.ApiClient.SimpleApiCallback;
import cn.bribetec.mby.common.WxPayHelper;
import cn.bribetec.mby.controls.PickerView;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.controls.TitleBar.TitleBarClickListener;
import cn.bribetec.mby.data.AddressData;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.ContactData;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.OrderData;
import cn.bribetec.mby.data.PrePayData;
import cn.bribetec.mby.data.ShopData2;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.dialog.TipDialog;
import cn.bribetec.mby.dialog.TipDialog.OnTipButtonListener;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.alipay.sdk.app.PayTask;
import com.quabevik.libmarsview.MarsActivity;
import com.quabevik.libmarsview.bridge.ReadyListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewShopOrderActivity extends UMBaseActivity {
	
	private List<ContactData> shopList = new ArrayList<ContactData>();
	
	private double subtotal ;
	// 商品金额与样品提成合计
	private double totalPrice ;
	
	/**
	 * Shows the chosen prepay type. While its text is empty, the confirm button refuses to submit.
	 */
	private TextView prePayView;
	
	private LinearLayout productsLayout;
	
	/**
	 * Shows the chosen delivery style. Empty text blocks confirmation, just as for the prepay
	 * label.
	 */
	private TextView deliveryStyleView;
	
	/**
	 * Set to -1 until the delivery popup maps the picked text through AppUtils.getDeliveryCode.
	 * Only the value 1 keeps the shop address section visible.
	 */
	private int deliveryType;
	
	//传给服务器使用
	private TextView deliveryDateView;

	/**
	 * Comes from the "ORDER_PRECONFIRM" extra and is null when the intent has no extras. In that
	 * case no rows are drawn and confirming shows PRODUCT_EMPTY.
	 */
	private ArrayList<OptionData> preConfirmOptions;

	private DisplayImageOptions imageOptions; // 图片加载配置
	private ImageLoader imageLoader; // 图片加载器

	/**
	 * Receives both the Alipay result message and the delayed poll ticks, so it must exist before
	 * either pay path starts.
	 */
	private PayResultHandler payHandler;
	private PayResultReceiver payReceiver;

	/**
	 * Read from the server's "is_repeat" value. Any nonzero value makes confirmation show the
	 * repeat dialog, and the same value is passed to requestRepeatOrder as an order id.
	 */
	private long isRepeat;
	
	/**
	 * Read from "rights_id" before the rows are drawn. In the sample fee rules, 3 waives the fee
	 * and 2 halves it for customers whose isNoScoreCustomer flag is "0".
	 */
	private int rightsId=0;
	
	/**
	 * Starts as the session's default address. It is replaced when the address list returns result
	 * code 201.
	 */
	private AddressData selectedAddress;
	
	/**
	 * Sent with the create request. It is seeded from the default address or 0, and result codes
	 * 201 and 501 can update it. Confirmation is blocked only when this is 0 and selectedAddress
	 * is null.
	 */
	private long addressId;
	
	/**
	 * Assigned while product rows are drawn, so it stays null until loadShopOrders has succeeded.
	 * The delivery popup shows or hides it.
	 */
	private LinearLayout deliveryAddressLayout;
	
	/**
	 * One entry per shop in the server response. The confirm button writes the user's choices into
	 * each entry before buildOrderCreate sends them.
	 */
	private ArrayList<ShopData2> shopOrders=new ArrayList<ShopData2>();
	
	/**
	 * Set to 1 by initPrePayView and later to AppUtils.getPayMethodCode of the picked text. A
	 * value of 1 after order creation leads to the prepay dialog.
	 */
	private int payType;
	
	/**
	 * Set to 0 by initPrePayView, then to the pay channel code of the picked text. A value of 1
	 * makes the balance row visible in the pay popup.
	 */
	private int tradeType;
	
	/**
	 * Set only when the merge request succeeds. Every pay method and the confirm poll read its
	 * prepay order id.
	 */
	private PrePayData prePayData;
	
	/**
	 * Set when a confirm poll hits an auth failure. A later activity result with code 101 or 501
	 * clears it and resumes polling.
	 */
	private boolean pollPending = false;

	/**
	 * Counts confirm requests. Once it reaches pollLimit, a failure or data error stops the
	 * retries.
	 */
	private int pollCount = 0;

	private final int pollLimit = 3;

	/**
	 * Grows by 500 each time a poll is scheduled, so the waits run 500, 1000, 1500 ms. Only an
	 * auth failure resets it.
	 */
	private int pollDelay = 500;
	
	/**
	 * Tags set on the pay checkboxes. startSelectedPay compares selectedPayMethod against them.
	 */
	private final String ALIPAY_PAY = "PAY_ZFB";
	
	private final String WXPAY_PAY = "PAY_WX";
	
	private final String BALANCE_PAY = "PAY_BL";
	
	/**
	 * Null until a pay checkbox is checked. Afterwards it holds that box's tag.
	 */
	private String selectedPayMethod;
	
	/**
	 * The "orders" array from the create response, later sent to buildOrderMerge.
	 */
	private JSONArray orders;
	
	/**
	 * Shared by WeChat payment and polling. It is set to null whenever dismissed, so schedulePoll
	 * creates and shows a new dialog only when none is showing.
	 */
	private LoadingDialog loadingDialog;
	
	/**
	 * Static, so it is created and registered on the first WeChat payment and then reused by later
	 * instances of this screen.
	 */
	private static IWXAPI wxApi;

	/**
	 * Static and holding only a weak reference, so delayed poll messages do not keep a closed
	 * activity alive. What 1 triggers a confirm poll, and SDK_PAY_FLAG carries the Alipay result
	 * map.
	 */
	private static class PayResultHandler extends Handler {
		private WeakReference<NewShopOrderActivity> activityRef;

		public PayResultHandler(NewShopOrderActivity activity) {

			activityRef = new WeakReference<NewShopOrderActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (activityRef.get() != null) {
					activityRef.get().pollPayResult();
				}
				break;
			case SDK_PAY_FLAG:
				// msg.obj is the map returned by PayTask.payV2 in startAlipayPay.
				WxPayHelper.PayResult payResult = new WxPayHelper.PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				if (TextUtils.equals(resultStatus, "9000")) {
					// 支付成功
					Toast.makeText(activityRef.get(), R.string.STR_ALIPAY_PRESUCCESSED, Toast.LENGTH_SHORT).show();
				} else if(TextUtils.equals(resultStatus, "8000")) {
					// "支付结果确认中"
					Toast.makeText(activityRef.get(), R.string.STR_ALIPAY_PROCESS, Toast.LENGTH_SHORT).show();
				}else{
					 // 支付失败
					Toast.makeText(activityRef.get(), R.string.STR_ALIPAY_FAILED, Toast.LENGTH_SHORT).show();
				}
				// Whatever the status, the screen closes and opens the orders list.
				activityRef.get().finish();
				activityRef.get().startActivity(new Intent(activityRef.get(),OrdersActivity.class));
			}
		}

	}

	/**
	 * Registered in initData for "ACTION_PAY_SUCCESS" and unregistered in onDestroy. Each such
	 * broadcast schedules one confirm poll, which shows the loading dialog.
	 */
	private class PayResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_PAY_SUCCESS") == true) {
				schedulePoll();
			}

		}

	}

	/**
	 * Kept distinct from the poll tick value 1 so that handleMessage can tell the two message
	 * kinds apart.
	 */
	private static final int SDK_PAY_FLAG = 11;
	
	// 再次购买
	private void requestRepeatOrder(final long orderId) {
		// Fetches the earlier order's detail, marks it with the repeat id and opens
		// OrderDetailActivity with request code 600. An auth failure does nothing.
		String urlString = HttpModule.buildOrderDetail(orderId);
		new DataRequester(urlString, new SimpleApiCallback() {

			@Override
			public void onSuccess(int code, String msg, Object response) {
				OrderData data = new OrderData((JSONObject) response);
				data.setRepeatOrederId(orderId);
				Intent intent = new Intent(NewShopOrderActivity.this, OrderDetailActivity.class);
				intent.putExtra("BD_ORDER_DATA", data);
				startActivityForResult(intent, 600);
			}

			@Override
			public void onAuthFailed() {

			}

			@Override
			public void onFailure(int code) {
				NavigationHelper.startNetErrorForResult(NewShopOrderActivity.this);

			}

			@Override
			public void onDataError(int code, String msg) {
				Toast.makeText(NewShopOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
			}

		}).requestWhenOnline(this);
	}
	
	/**
	 * When bStartAddressList is true, which happens only from setupViews, it first wires the whole
	 * address area and the add button to open the address list. With a null address it shows the
	 * add button only if the session has no default address, and otherwise leaves the views as
	 * they are. With an address it fills three lines, each made of a plain label followed by a
	 * value in theme_color1.
	 */
	private void showAddress(AddressData checkInAddress, boolean bStartAddressList) {
		RelativeLayout addrMgr = (RelativeLayout) findViewById(R.id.rl_order_cfg_addr_mgr);
		TextView txtChange = (TextView) addrMgr.findViewById(R.id.tv_order_cfm_addr_change);
		Button btnAdd = (Button) addrMgr.findViewById(R.id.btn_order_cfm_add_addr);
		LinearLayout llAddr = (LinearLayout) addrMgr.findViewById(R.id.ll_order_cfm_addr);

		if (bStartAddressList) {
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click is dropped whenever AppUtils.tryAcquireClick returns false.
					if (AppUtils.tryAcquireClick() == false) {
						return;
					}
					openAddressList();
				}
			};

			addrMgr.setOnClickListener(listener);
			btnAdd.setOnClickListener(listener);
		}

		if (checkInAddress == null) {
			if (UserSession.getInstance().getDefaultAddress(true) == null) {
				txtChange.setVisibility(View.INVISIBLE);
				btnAdd.setVisibility(View.VISIBLE);
				llAddr.setVisibility(View.GONE);
			}
			return;
		}

		txtChange.setVisibility(View.VISIBLE);
		btnAdd.setVisibility(View.GONE);
		llAddr.setVisibility(View.VISIBLE);

		int keyColor = getResources().getColor(R.color.theme_color1);

		TextView txtName = (TextView) llAddr.findViewById(R.id.tv_order_cfm_address_name);
		String name = getResources().getString(R.string.str_addr_name);
		SpannableString ssName = new SpannableString(name + checkInAddress.getName());
		// The span starts where the label ends. A three-character label and a five-character name
		// colour characters 3 to 8.
		ssName.setSpan(new ForegroundColorSpan(keyColor), name.length(), ssName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtName.setText(ssName);

		TextView txtPhone = (TextView) llAddr.findViewById(R.id.tv_order_cfm_address_phone);
		name = getResources().getString(R.string.str_addr_phone);
		ssName = new SpannableString(name + checkInAddress.getPhone());
		ssName.setSpan(new ForegroundColorSpan(keyColor), name.length(), ssName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtPhone.setText(ssName);

		TextView txtFull = (TextView) llAddr.findViewById(R.id.tv_order_cfm_address_full);
		name = getResources().getString(R.string.str_addr_full);
		ssName = new SpannableString(name + checkInAddress.getFullAddress());
		ssName.setSpan(new ForegroundColorSpan(keyColor), name.length(), ssName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtFull.setText(ssName);

	}
	
	/**
	 * PayTask.payV2 blocks until the pay UI returns, so it runs on a new thread. Its result map is
	 * posted to payHandler as SDK_PAY_FLAG, which handles it on the main thread.
	 */
	private void startAlipayPay(final String orderString) {
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(NewShopOrderActivity.this);
				Map<String, String> result = alipay.payV2(orderString, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				payHandler.sendMessage(msg);
			}
		};
		new Thread(payRunnable).start();
	}
	
	/**
	 * Called once payment is confirmed. It closes this screen and opens the orders list.
	 */
	private void handleRepeatNotice(long orderId) {
		finish();
		startActivity(new Intent(this, OrdersActivity.class));
	}
	
	/**
	 * The second step after showDatePicker. The date string serves as the dialog title and as the
	 * first part of the delivery text. The picker opens at the current hour and minute in 24-hour
	 * form, and OK writes, for example, the date followed by " 09:05".
	 */
	private void showTimePicker(final String prefix) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Calendar c = Calendar.getInstance();
		final TimePicker picker = new TimePicker(this);
		picker.setIs24HourView(true);
		picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(c.get(Calendar.MINUTE));
		builder.setTitle(prefix).setView(picker).setPositiveButton(R.string.str_ok_space, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String str = String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
				deliveryDateView.setText(prefix + " " + str);
			}
		}).create().show();
	}
	
	/**
	 * The product options must be read from the intent before loadShopOrders, because the request
	 * URL is built from them. The receiver registered here is unregistered in onDestroy.
	 */
	private void initData() {
		Bundle bData = getIntent().getExtras();
		if(bData!=null) {
			preConfirmOptions = (ArrayList<OptionData>) bData.getSerializable("ORDER_PRECONFIRM");
		}
		loadShopOrders();
		selectedAddress = UserSession.getInstance().getDefaultAddress(true);
		// Falls back to 0 when the session has no default address, which the confirm check treats
		// as no address.
		addressId=(selectedAddress!=null?selectedAddress.getAddressId():0);
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.img_loading).showImageOnFail(R.drawable.img_error)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		imageLoader = ImageLoader.getInstance();
		payHandler = new PayResultHandler(this);
		payReceiver = new PayResultReceiver();

		registerReceiver(payReceiver, new IntentFilter("ACTION_PAY_SUCCESS"));
	}
	
	/**
	 * Shows a loading dialog that every callback dismisses. On success it reads "shop",
	 * "is_repeat" and "rights_id", builds one ShopData2 per shop and draws the rows. A missing key
	 * throws inside the try, so no rows are drawn and the exception is only printed.
	 */
	private void loadShopOrders(){
		final LoadingDialog dialog=LoadingDialog.create(this);
		dialog.show();
		String urlString=HttpModule.buildOrderShop(preConfirmOptions);
		new DataRequester(urlString, new SimpleApiCallback() {
			
			@Override
			public void onAuthFailed() {
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(int code) {
				dialog.dismiss();
				NavigationHelper.startNetErrorForResult(NewShopOrderActivity.this);
			}
			
			@Override
			public void onDataError(int code, String msg) {
				dialog.dismiss();
				// AppUtils.showDialogForCode returning true means it has already shown something
				// for this code. Otherwise the server message is shown as a toast.
				if (AppUtils.showDialogForCode(NewShopOrderActivity.this, code, msg)) {
					return;
				}
				Toast.makeText(NewShopOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(int code, String msg, Object response) {
				dialog.dismiss();
				try {
					JSONObject jObject=(JSONObject)response;
					JSONArray jArray=jObject.getJSONArray("shop");
					isRepeat=jObject.getLong("is_repeat");
					// rightsId must be set before fillProductViews runs, because the sample fee
					// rules read it.
					rightsId=jObject.getInt("rights_id");
					for (int i = 0; i < jArray.length(); i++) {
						ShopData2 shopData=new ShopData2(jArray.getJSONObject(i));
						// Each shop entry is filled from its JSON and the same option list.
						shopData.fillFromJson(jArray.getJSONObject(i), preConfirmOptions);
						if(shopOrders!=null) {
							shopOrders.add(shopData);
						}
						
					}
					fillProductViews();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).requestWhenOnline(this);
	}
	
	/**
	 * Does nothing when preConfirmOptions is null. For each shop it writes that shop's name and
	 * address into single shared views, so the last shop's values remain. It then adds one row per
	 * option, so the options are drawn again for every shop. Per-shop totals are reset at the
	 * start of each shop.
	 */
	private void fillProductViews() {
		productsLayout = (LinearLayout) findViewById(R.id.ll_new_shop_products);
		LayoutInflater inflater=LayoutInflater.from(this);
		if(preConfirmOptions!=null) {
			// Set true by any option with a tiao number above zero and isTiao 1. The total then
			// uses the "about" format.
			boolean isTiao=false;
			for (int i = 0; i < shopOrders.size(); i++) {
				ShopData2 shopData=shopOrders.get(i);
				TextView shopNameView=(TextView)findViewById(R.id.tv_order_shop_name);
				shopNameView.setText(shopData.getShopId()+" "+shopData.getShopName());
				subtotal = 0;
				totalPrice = 0;
				
				// Later parsed as an int. A value of 0 applies the rightsId rules, and any other
				// value charges half the sample fee.
				String isNoScoreCustomer=UserSession.getInstance().getIsNoScoreCustomer(true);
				//商品金额合计
				double allTotalPrice = 0.00;
				//样品收费合计
				double sampleFee=0.00;
				//样品提成
				double sampleCutFee=0.00;
				for (int j = 0; j < preConfirmOptions.size(); j++) {
					OptionData optionData=preConfirmOptions.get(j);
					if(optionData.getTiaoNumber()>0&&optionData.getIsTiao()==1) {
						isTiao=true;
					}
					View productView=inflater.inflate(R.layout.item_new_shop, null);
					productView.findViewById(R.id.tv_product_option).setVisibility(View.GONE);
					productView.setTag(optionData);
					TextView productNameView=(TextView)productView.findViewById(R.id.tv_product_title);
					productNameView.setText(optionData.getProName());
					TextView definedIdView=(TextView)productView.findViewById(R.id.tv_product_definedid);
					definedIdView.setText(optionData.getDefinedId());
					TextView priceView=(TextView)productView.findViewById(R.id.tv_product_price);
					TextView priceView1=(TextView)productView.findViewById(R.id.tv_product_price1);
					
					SpannableString ss=new SpannableString(String.format(getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(optionData.getPrice())));
					int outSize=NumberUtils.roundToInt(UIAttr.getUIScale(getResources().getString(R.string.normal_text_size)));
					// The span covers index 1 up to two characters before the end. For a
					// 7-character string, characters 1 to 4 take the normal_text_size scaled
					// through UIAttr.getUIScale.
					ss.setSpan(new AbsoluteSizeSpan(outSize), 1, ss.length()-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					priceView.setText(ss);
					
					TextView productCountView=(TextView)productView.findViewById(R.id.tv_product_count);
					try {
						// Non-tiao options, and tiao options whose product type is not 2, show a
						// one-decimal quantity with its knit unit. Tiao options of type 2 show the
						// tiao count plus a whole-number quantity. Any exception here is only
						// printed, leaving the count view unchanged.
						if(optionData.getIsTiao()==0){
		                    String tempNumber= AppUtils.formatOneDecimal(optionData.getNumber());
		                    String tempStr= String.format(AppUtils.appContext.getString(R.string.product_knit_num_fmt),tempNumber,String.valueOf(optionData.getKnitUnitName()));
		                    productCountView.setText(tempStr);
		                }else {
		                    if (optionData.getProductType()==2){
		                        String tiaoNumber= AppUtils.formatNoDecimals(optionData.getNumber());
		                        String tempStr=String.format(AppUtils.appContext.getString(R.string.product_tiao_num_fmt),optionData.getTiaoNumber(),tiaoNumber,String.valueOf(optionData.getKnitUnitName()));
		                        productCountView.setText(tempStr);
		                    }else{
		                        String tempNumber= AppUtils.formatOneDecimal(optionData.getNumber());
		                        String tempStr= String.format(AppUtils.appContext.getString(R.string.product_knit_num_fmt),tempNumber,String.valueOf(optionData.getKnitUnitName()));
		                        productCountView.setText(tempStr);
		                    }
		                }
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					//样品收费
					TextView sampleCutFeeView=(TextView)productView.findViewById(R.id.tv_order_cfm_sample_cut_fee);
					TextView sampleCutFeeDelView=(TextView)productView.findViewById(R.id.tv_order_cfm_sample_cut_fee_delete);
					UIImageView sampleCutFeeImage=(UIImageView)productView.findViewById(R.id.iv_sample_image);
					// All fee views start hidden, and each branch below reveals the ones it needs.
					sampleCutFeeImage.setVisibility(View.GONE);
					sampleCutFeeView.setVisibility(View.GONE);
					sampleCutFeeView.setVisibility(View.GONE);
					//表示提成样品收费
					String format=AppUtils.appContext.getResources().getString(R.string.product_price_fmt_sample_cut_new);
					
					double allSampleCutFee=0;
					double sampleCutFeeMax=0;
					// The full fee, before any waiver, is quantity times the per-unit fee. With
					// quantity 3 and fee 2.00 this is 6.00; rightsId 2 charges 3.00, rightsId 3
					// charges 0.00, and other rights charge 6.00. The label always shows the full
					// figure except where half is charged.
					allSampleCutFee=optionData.getNumber()*optionData.getSampleCutFee();
					sampleCutFeeMax=optionData.getSampleCutFee();
					// The fee rules apply only when a fee is set and the quantity is not above
					// AppConfig's sample cut number. The inner branches require strictly less, so
					// with a threshold of 5 and a quantity of 5 both inner tests fail and the fee
					// is 0.00 with nothing shown.
					if(optionData.getSampleCutFee()!=0 && !(optionData.getNumber()>AppConfig.getInstance().getSampleCutNumber())) {
						if(AppConfig.getInstance().getSampleCutNumber()>optionData.getNumber() && optionData.getSampleCutFeeDiscount()==0){
							// A flag of "0" selects the rightsId rules. Any other number charges a
							// flat half with no badge.
							if(Integer.parseInt(isNoScoreCustomer)==0) {
								// Rights 3 shows the full-waiver badge and the full fee with a
								// strike-through, and adds nothing to the fee total.
								if(rightsId==3){
									// 样品提成全免
									sampleCutFee=0.00;
									sampleCutFeeImage.setVisibility(View.VISIBLE);
									sampleCutFeeImage.setBackgroundResource(R.mipmap.icon_sample_cut_all);
									sampleCutFeeView.setVisibility(View.GONE);
									sampleCutFeeDelView.setVisibility(View.VISIBLE);
									sampleCutFeeDelView.setText(String.format(format, AppUtils.formatTwoDecimals(allSampleCutFee),AppUtils.formatTwoDecimals(sampleCutFeeMax)));
									sampleCutFeeDelView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
								}else if(rightsId==2){
									// 样品提成按50%计算
									sampleCutFee=optionData.getNumber()*optionData.getSampleCutFee()/2.0;
									sampleCutFeeImage.setVisibility(View.VISIBLE);
									sampleCutFeeImage.setBackgroundResource(R.mipmap.icon_sample_cut_half);
									sampleCutFeeView.setVisibility(View.VISIBLE);
									sampleCutFeeDelView.setVisibility(View.GONE);
									sampleCutFeeView.setText(String.format(format, AppUtils.formatTwoDecimals(allSampleCutFee/2.0),AppUtils.formatTwoDecimals(sampleCutFeeMax)));
								}else{
									//样品收费一律按照100%
									sampleCutFee=optionData.getNumber()*optionData.getSampleCutFee();
									sampleCutFeeImage.setVisibility(View.GONE);
									sampleCutFeeView.setVisibility(View.VISIBLE);
									sampleCutFeeDelView.setVisibility(View.GONE);
									sampleCutFeeView.setText(String.format(format, AppUtils.formatTwoDecimals(allSampleCutFee),AppUtils.formatTwoDecimals(sampleCutFeeMax)));
								}
							}else {
								//样品提成一律按50%计算
								sampleCutFee=optionData.getNumber()*optionData.getSampleCutFee()/2.0;
								sampleCutFeeImage.setVisibility(View.GONE);
								sampleCutFeeView.setVisibility(View.VISIBLE);
								sampleCutFeeDelView.setVisibility(View.GONE);
								sampleCutFeeView.setText(String.format(format, AppUtils.formatTwoDecimals(allSampleCutFee/2.0),AppUtils.formatTwoDecimals(sampleCutFeeMax)));
							}
						}else if(AppConfig.getInstance().getSampleCutNumber()>optionData.getNumber() && optionData.getSampleCutFeeDiscount()==1){
							sampleCutFee=0.00;
							sampleCutFeeView.setVisibility(View.GONE);
							sampleCutFeeDelView.setVisibility(View.VISIBLE);
							sampleCutFeeDelView.setText(String.format(format, AppUtils.formatTwoDecimals(allSampleCutFee),AppUtils.formatTwoDecimals(sampleCutFeeMax)));
							sampleCutFeeDelView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
						}else{
							sampleCutFee=0.00;
						}
					}else{
						sampleCutFee=0.00;
					}
					
					// sampleFee and allTotalPrice accumulate within the current shop only, since
					// both are declared inside the shop loop.
					sampleFee=sampleFee+sampleCutFee;
					allTotalPrice=allTotalPrice+optionData.getPrice()*optionData.getNumber();

					// With rows of 10.00 × 2 and 5.00 × 1 and sample fees of 0 and 1.50, this ends
					// at 25.00 + 1.50 = 26.50.
					totalPrice=allTotalPrice + sampleFee;
					
					RoundAngleImageView productImageView=(RoundAngleImageView)productView.findViewById(R.id.iv_product_preview);
					String imageUrlString = HttpModule.getProductSmallImageUrl(optionData.getFileName());
					imageLoader.displayImage(imageUrlString, productImageView, imageOptions, AppUtils.getImageListener());
					
					View line2=productView.findViewById(R.id.line_product_bottom);
					// The divider is hidden under the last row only.
					line2.setVisibility(j==preConfirmOptions.size()-1 ? View.GONE : View.VISIBLE);
					
					TextView addressView=(TextView)findViewById(R.id.tv_order_delivery_address);
					addressView.setText(shopData.getShopAddress());
					deliveryAddressLayout=(LinearLayout)findViewById(R.id.ll_delivery_address1);
					
					productsLayout.addView(productView);
				}
			}
			TextView totalPriceView=(TextView)findViewById(R.id.tv_order_cfm_total_price);
			String totalText="";
			// Both formats receive the same two-decimal totalPrice. Only the wording differs.
			if(isTiao) {
				String totalFmt=getResources().getString(R.string.str_total_price_fmt_new_about);
				totalText = String.format(totalFmt, AppUtils.formatTwoDecimals(totalPrice));
			}else{
				String totalFmt=getResources().getString(R.string.str_total_price_fmt_new);
				totalText = String.format(totalFmt, AppUtils.formatTwoDecimals(totalPrice));
			}

			totalPriceView.setText(totalText);
		}
	}
	
	/**
	 * Must run after initData, because showAddress reads the selectedAddress chosen there. The
	 * title bar's left button closes the screen, and its right button does nothing.
	 */
	private void setupViews() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_new_shop_order);
		titleBar.setOnTitleBarClickListener(new TitleBarClickListener() {
			@Override
			public void onLeftClick(View v) {
				finish();
			}

			@Override
			public void onRightClick(View v, boolean bMessageView) {

			}
		});
		initDeliveryStyleView();
		initDeliveryDateView();
		initPrePayView();
		initConfirmButton();
		showAddress(selectedAddress, true);
	}
	
	/**
	 * Opens the address list with request code 200 and editing turned off. A pick comes back as
	 * result code 201 in onActivityResult.
	 */
	private void openAddressList(){
		Intent addressIntent = new Intent(this, AddressActivity.class);
		Bundle bData = new Bundle();
		bData.putBoolean("ADDRESS_NOEDIT", true);
		addressIntent.putExtras(bData);
		startActivityForResult(addressIntent, 200);
	}
	
	/**
	 * Sets the default payType 1 and tradeType 0, but the label stays empty, so the user must
	 * still choose before confirming.
	 */
	private void initPrePayView() {
		prePayView = (TextView) findViewById(R.id.tv_pre_pay_select);
		payType = 1;
		tradeType = 0;
		prePayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrePayPopup();
			}
		});
	}
	
	/**
	 * Offers prepay types 4, 1 and 3 when the session's balance flag is 1, and only 4 and 1
	 * otherwise. On OK the shown text is mapped back to channel and method codes by AppUtils, so
	 * those lookups must accept the exact text that getPrepayTypeText produced.
	 */
	private void showPrePayPopup() {
		final View popupView = getLayoutInflater().inflate(R.layout.popup_prepay_type, null);
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupView.findViewById(R.id.btn_prepay_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.tryAcquireClick() == false) {
					return;
				}
				PickerView pickerView = (PickerView) popupView.findViewById(R.id.pv_prepay_types);
				prePayView.setText(pickerView.getSelected());
				tradeType=AppUtils.getPayChannelCode(popupView.getContext(),pickerView.getSelected());
				payType=AppUtils.getPayMethodCode(popupView.getContext(),pickerView.getSelected());
				System.out.println("tradeType:--"+tradeType+"--payType:--"+payType+"--支付文字:--"+prePayView.getText().toString());
				popupWindow.dismiss();
			}
		});
		PickerView pickerView = (PickerView) popupView.findViewById(R.id.pv_prepay_types);
		List<String> data = new ArrayList<String>();
		int balance=UserSession.getInstance().getIsBl(true);
		if(balance==0x01){
			data.add(AppUtils.getPrepayTypeText(popupView.getContext(),4));
			data.add(AppUtils.getPrepayTypeText(popupView.getContext(),1));
			data.add(AppUtils.getPrepayTypeText(popupView.getContext(),3));
		}else{
			data.add(AppUtils.getPrepayTypeText(popupView.getContext(),4));
			data.add(AppUtils.getPrepayTypeText(popupView.getContext(),1));
			
		}
		pickerView.setData(data);

		popupWindow.setAnimationStyle(R.style.BottomInOutAnim);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.theme_s_shape));
		popupWindow.showAtLocation(getContentView(), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Leaves deliveryType at -1 until the delivery popup sets it.
	 */
	private void initDeliveryStyleView() {
		deliveryStyleView = (TextView) findViewById(R.id.et_deli_style_id);
		deliveryType = -1;
		deliveryStyleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeliveryPopup();
			}
		});
	}
	
	/**
	 * Lists delivery types 1, 2 and 3, with the first preselected. On OK the text is mapped back
	 * to a code, which decides whether the shop address section is shown.
	 */
	private void showDeliveryPopup() {
		final View popupView = getLayoutInflater().inflate(R.layout.popup_delivery_type, null);
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		popupView.findViewById(R.id.btn_opts_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.tryAcquireClick() == false) {
					return;
				}
				PickerView pickerView = (PickerView) popupView.findViewById(R.id.pv_delivery_types);
				deliveryStyleView.setText(pickerView.getSelected());
				deliveryType = AppUtils.getDeliveryCode(popupView.getContext(),pickerView.getSelected());
				int gone=	0;
				// A delivery code of 1 sets 0 (View.VISIBLE) on the shop address layout. Any other
				// code sets 8 (View.GONE).
				if(deliveryType!=1){
					gone=8;
					deliveryAddressLayout.setVisibility(gone);
				}else{
					gone=0;
					deliveryAddressLayout.setVisibility(gone);
				}
				
				popupWindow.dismiss();
			}
		});
		
		PickerView pickerView = (PickerView) popupView.findViewById(R.id.pv_delivery_types);
		List<String> data = new ArrayList<String>();
		data.add(AppUtils.getDeliveryText(popupView.getContext(),1));
		data.add(AppUtils.getDeliveryText(popupView.getContext(),2));
		data.add(AppUtils.getDeliveryText(popupView.getContext(),3));
		pickerView.setData(data);
		pickerView.setSelected(0);

		popupWindow.setAnimationStyle(R.style.BottomInOutAnim);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.theme_s_shape));
		popupWindow.showAtLocation(getContentView(), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * The picker opens both on focus gain and on click, so a tap works whether or not the view
	 * already had focus.
	 */
	private void initDeliveryDateView() {
		deliveryDateView = (TextView) findViewById(R.id.tv_delivery_date);
		AppUtils.expandTouchArea((View) deliveryDateView);

		deliveryDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDatePicker();
				}
			}
		});

		deliveryDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
	}
	
	/**
	 * Uses the decor view's window token, so it works without knowing which view holds focus.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	/**
	 * Checks, in order, the product list, delivery style, delivery date, prepay label and address.
	 * The first failing check shows its toast and stops. If all pass, the choices are written into
	 * every ShopData2: the date string through setShopImage, deliveryType through setShopType,
	 * payType through setShopLevel and tradeType through setShopFlag.
	 */
	private void initConfirmButton() {
		/**
		 * 新订单确定下单
		 */
		Button orderCfmButton = (Button) findViewById(R.id.btn_preorder_cfm_ok);
		orderCfmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.tryAcquireClick() == false) {
					return;
				}
				    
				if (preConfirmOptions == null ||preConfirmOptions.size()<=0) {
					Toast.makeText(NewShopOrderActivity.this, R.string.PRODUCT_EMPTY, Toast.LENGTH_SHORT).show();
				}else if (deliveryStyleView.getText().toString().equals("")) {
					Toast.makeText(NewShopOrderActivity.this, R.string.PLZ_SELECT_DELIVERY, Toast.LENGTH_SHORT).show();
				}else if (deliveryDateView.getText().toString().equals("")) {
					Toast.makeText(NewShopOrderActivity.this, R.string.PLZ_INPUT_DELIVERY_DATE, Toast.LENGTH_SHORT).show();
				}else if (prePayView.getText().toString().equals("")) {
					Toast.makeText(NewShopOrderActivity.this, R.string.PLZ_SELECT_PREPAY, Toast.LENGTH_SHORT).show();
				}else if (selectedAddress == null && addressId == 0) {
					Toast.makeText(NewShopOrderActivity.this, R.string.PLZ_ADD_ADDRESS, Toast.LENGTH_SHORT).show();
				}else{
					for (int i = 0; i < shopOrders.size(); i++) {
						ShopData2 shopData2=shopOrders.get(i);
						shopData2.setShopImage(deliveryDateView.getText().toString());
						shopData2.setShopType(deliveryType);
						shopData2.setShopLevel(payType);
						shopData2.setShopFlag(tradeType);
					}
					
					// A repeat flag from the server leads to the dialog, and otherwise the orders
					// are submitted at once.
					if (isRepeat != 0) {
						showRepeatDialog();
					} else {
						submitOrder();
					}
				}
				
			}
		});
	}
	
	/**
	 * The left button submits the new order anyway. The right button opens the earlier order,
	 * using isRepeat as its id. A touch outside cannot dismiss the dialog.
	 */
	private void showRepeatDialog() {
		// 重复下单

		TipDialog tipDialog = new TipDialog(NewShopOrderActivity.this, R.style.AppDialogStyle, new OnTipButtonListener() {
			@Override
			public void onLeftClick() {
				submitOrder();
			}

			@Override
			public void onRightClick() {
				requestRepeatOrder(isRepeat);
			}
		}).setTitle(getString(R.string.str_repeat_title))
				.setMessage(getString(R.string.str_repeat_tip))
				.setLeftText(getString(R.string.str_repeat_confirm))
				.setRightText(getString(R.string.str_repeat_cancel));
		tipDialog.show();
		tipDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Sends every ShopData2 with addressId. On success it keeps the returned "orders" array and
	 * reads "isCanPay": 1 continues to payment, and any other value goes to the orders list. If
	 * "orders" or "isCanPay" is missing, the screen stays open with the dialog dismissed.
	 */
	private void submitOrder(){
		final LoadingDialog dialog=LoadingDialog.create(this);
		dialog.show();
		String urlString=HttpModule.buildOrderCreate(shopOrders, addressId);
		System.out.println("下单参数：--"+urlString);
		new DataRequester(urlString, new SimpleApiCallback() {
			
			@Override
			public void onAuthFailed() {
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(int code) {
				dialog.dismiss();
				NavigationHelper.startNetErrorForResult(NewShopOrderActivity.this);
			}
			
			@Override
			public void onDataError(int code, String msg) {
				dialog.dismiss();
				if (AppUtils.showDialogForCode(NewShopOrderActivity.this, code, msg)) {
					return;
				}
				Toast.makeText(NewShopOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(int code, String msg, Object response) {
				dialog.dismiss();
				try {
					JSONObject jObject=(JSONObject)response;
					orders=jObject.getJSONArray("orders");
					Toast.makeText(NewShopOrderActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
					// The result 301 is set before any path finishes the screen, so the caller
					// receives it however this screen closes.
					setResult(301);
					int isCanPay = jObject.getInt("isCanPay");
					if(isCanPay==1){
						handlePayOrNavigate();
					}else{
						finish();
						startActivity(new Intent(NewShopOrderActivity.this,OrdersActivity.class));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).requestWhenOnline(this);
	}
	
	/**
	 * Only payType 1 offers to pay now. Every other type goes straight to the orders list.
	 */
	private void handlePayOrNavigate() {
		if (payType==1) {
			showPrePayDialog();
		} else {
			finish();
			startActivity(new Intent(this, OrdersActivity.class));
		}
	}
	
	/**
	 * Paying now merges the created orders on the server and turns the response into PrePayData
	 * before the pay popup opens. Paying later closes the screen and opens the orders list.
	 */
	private void showPrePayDialog() {
		TipDialog tipDialog = new TipDialog(NewShopOrderActivity.this, R.style.AppDialogStyle, new OnTipButtonListener() {
			@Override
			public void onLeftClick() {
				String urlString = HttpModule.buildOrderMerge(orders);
				new DataRequester(urlString, new ApiCallback() {

					@Override
					public void onFailure(int requestCode) {
						NavigationHelper.startNetErrorForResult(NewShopOrderActivity.this);
					}

					@Override
					public void onDataError(int requestCode, String msg) {
						Toast.makeText(NewShopOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int requestCode, String msg, Object response) {
						JSONObject result = (JSONObject) response;
						prePayData = new PrePayData(result);
						showPayPopup();
					}
				}).fetchAndLog();
			}

			@Override
			public void onRightClick() {
				finish();
				startActivity(new Intent(NewShopOrderActivity.this, OrdersActivity.class));
			}
		}).setTitle(getString(R.string.str_order_prepay))
				.setMessage(getString(R.string.str_order_prepay_tip))
				.setLeftText(getString(R.string.str_order_prepay_paynow))
				.setRightText(getString(R.string.str_order_prepay_payafter));
		tipDialog.show();
		tipDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Shows the amount due, with the label part in theme_color1, and three checkboxes that act as
	 * one choice. Checking a box unchecks the others and records its tag. Tapping the already
	 * checked box checks it again, so the selection cannot be cleared. The balance row is visible
	 * only when tradeType is 1.
	 */
	private void showPayPopup() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.popup_pay, null);
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupView.findViewById(R.id.btn_order_pay_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppUtils.tryAcquireClick() == false) {
					return;
				}
				popupWindow.dismiss();
				startSelectedPay();
			}
		});

		TextView txtShouldPay = (TextView) popupView.findViewById(R.id.tv_order_should_pay);
		String name = getString(R.string.str_order_should_pay1);
		SpannableString ssName = new SpannableString(name
				+ String.format(getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(prePayData.getPreNeedpay())));
		ssName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_color1)), 0, name.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtShouldPay.setText(ssName);

		final ArrayList<CheckBox> payIconCheckBoxes = new ArrayList<CheckBox>();
		
		CheckBox cbZfb = (CheckBox) popupView.findViewById(R.id.cb_order_pay_zfb);
		cbZfb.setTag(ALIPAY_PAY);
		AppUtils.expandTouchArea(cbZfb, new Rect(5000, 20, 20, 100));
		payIconCheckBoxes.add(cbZfb);

		CheckBox cbWx = (CheckBox) popupView.findViewById(R.id.cb_order_pay_wx);
		cbWx.setTag(WXPAY_PAY);
		AppUtils.expandTouchArea(cbWx, new Rect(5000, 20, 20, 100));
		payIconCheckBoxes.add(cbWx);

		UIRelativeLayout rlBalance=(UIRelativeLayout)popupView.findViewById(R.id.rl_bl_pay);
		if(tradeType==0x01){
			rlBalance.setVisibility(View.VISIBLE);
		}else{
			rlBalance.setVisibility(View.GONE);
		}
		CheckBox cbMars = (CheckBox) popupView.findViewById(R.id.cb_order_pay_bl);
		cbMars.setTag(BALANCE_PAY);
		AppUtils.expandTouchArea(cbMars, new Rect(5000, 20, 20, 100));
		payIconCheckBoxes.add(cbMars);

		final Button btnOk = (Button) popupView.findViewById(R.id.btn_order_pay_ok);
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				boolean bIsChecked = cb.isChecked();
				if (bIsChecked) {
					btnOk.setEnabled(true);

					for (CheckBox payCb : payIconCheckBoxes) {
						if (payCb != cb) {
							payCb.setChecked(false);
						}
					}
					selectedPayMethod=(String)cb.getTag();
				} else {
					// A click has already unchecked the box, so it is checked again here to keep
					// the current selection.
					cb.setChecked(true);
				}
			}
		};

		cbZfb.setOnClickListener(clickListener);
		cbWx.setOnClickListener(clickListener);
		cbMars.setOnClickListener(clickListener);

		popupWindow.setAnimationStyle(R.style.BottomInOutAnim);
		// The popup is neither focusable nor dismissed by outside touches, so it closes only
		// through its OK button.
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(false);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.theme_s_shape));
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(getContentView(), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Any tag other than the Alipay or WeChat tag goes to the balance payment.
	 */
	private void startSelectedPay() {
		if (selectedPayMethod.equals(ALIPAY_PAY)) {
			payWithAlipayOrder();
		} else if (selectedPayMethod.equals(WXPAY_PAY)) {
			payByWechat();
		} else {
			payByMars();
		}
	}
	
	/**
	 * Requests a login URL for the prepay order, copies the session account and token into
	 * MarsConfig and starts MarsActivity. It then registers a host callback whose ready, success
	 * and failure paths each close this screen and open the orders list.
	 */
	private void payByMars() {
		String urlString = HttpModule.buildBlLoginUrl(prePayData.getPrePayOrderId());
		new DataRequester(urlString, new ApiCallback() {

			@Override
			public void onFailure(int requestCode) {
				NavigationHelper.startNetErrorForResult(NewShopOrderActivity.this);
			}

			@Override
			public void onDataError(int requestCode, String msg) {
				Toast.makeText(NewShopOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int requestCode, String msg, Object response) {
				try {
					JSONObject jObject = (JSONObject) response;
					String loginUrl = jObject.getString("loginUrl");
					com.quabevik.libmarsview.MarsConfig.getInstance().setUserId(UserSession.getInstance().getAccount(true));
					com.quabevik.libmarsview.MarsConfig.getInstance().setToken(UserSession.getInstance().getToken(true));
					MarsActivity.start(NewShopOrderActivity.this, loginUrl);
					com.quabevik.libmarsview.MarsConfig.getInstance().setHostCallback(new MarsCallback() {

						@Override
						public void onReady() {
							System.out.println("onMasClose");
							finish();
							startActivity(new Intent(NewShopOrderActivity.this, OrdersActivity.class));
						}

						@Override
						public void onSuccess(Context mContext, JSONObject mJSONObject) {
							System.out.println("百凌支付成功" + mJSONObject.toString());
							Toast.makeText(NewShopOrderActivity.this, "小布白条支付成功", Toast.LENGTH_SHORT).show();
							finish();
							startActivity(new Intent(NewShopOrderActivity.this, OrdersActivity.class));
						}

						@Override
						public void onFailure(Context mContext, JSONObject mJSONObject) {
							Toast.makeText(NewShopOrderActivity.this, "小布白条支付异常，请尝试其它支付方式", Toast.LENGTH_SHORT).show();
							finish();
							startActivity(new Intent(NewShopOrderActivity.this, OrdersActivity.class));
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}).requestWhenOnline(this);
	}
	
	/**
	 * Requests a signed order string for the prepay order. A null or empty string ends silently,
	 * and otherwise the string is handed to startAlipayPay.
	 */
	private void payWithAlipayOrder() {
		String urlString = HttpModule.buildOrderAlipay(prePayData.getPrePayOrderId());
		new DataRequester(urlString, new ApiCallback() {

			@Override
			public void onFailure(int requestCode) {
				NavigationHelper.startNetErrorForResult(NewShopOrderActivity.this);
			}

			@Override
			public void onDataError(int requestCode, String msg) {
				Toast.makeText(NewShopOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int requestCode, String msg, Object response) {
				try {
					JSONObject jObject = (JSONObject) response;
					String orderstring = jObject.getString("orderstring");
					if (orderstring == null || orderstring.length() == 0) {
						return;
					}
					System.out.println("加签参数orderstring:--"+orderstring);
					startAlipayPay(orderstring);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}).requestWhenOnline(this);
	}
	
	/**
	 * Shows the shared loading dialog, which every callback dismisses and clears. On success it
	 * builds a PayReq from the response and sends it through wxApi. No result is read here, and
	 * confirmation polling starts only when an ACTION_PAY_SUCCESS broadcast arrives.
	 */
	private void payByWechat() {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(this);
		}
		loadingDialog.show();
		
		String urlString = HttpModule.buildOrderPaymentWxInfo(prePayData.getPrePayOrderId());
		new DataRequester(urlString, new SimpleApiCallback() {

			@Override
			public void onAuthFailed() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}

			@Override
			public void onFailure(int requestCode) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				NavigationHelper.startNetErrorForResult(NewShopOrderActivity.this);
			}

			@Override
			public void onDataError(int requestCode, String msg) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				Toast.makeText(NewShopOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int requestCode, String msg, Object response) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				JSONObject jObject=(JSONObject)response;
				PayReq req = WxPayHelper.createPayRequest(jObject);
				
				if (wxApi == null) {
					// The API is created with the merchant id from AppConfig and registered with
					// the app id. Both come from AppConfig.
					wxApi = WXAPIFactory.createWXAPI(NewShopOrderActivity.this, AppConfig.getInstance().getWxMchid());
					wxApi.registerApp(AppConfig.getInstance().getWxAppid());
				}
				wxApi.sendReq(req);
			}
		}).requestWhenOnline(this);
		
	}
	
	/**
	 * Starts at today's date. DatePicker months are zero-based, so 1 is added: a picked month
	 * index of 0 is written as 01. The time picker opens next.
	 */
	private void showDatePicker(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Calendar c = Calendar.getInstance();
		final DatePicker picker = new DatePicker(this);
		picker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
		builder.setTitle(R.string.select_date).setView(picker).setPositiveButton(R.string.str_reg_next_step, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String str = String.format("%d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
				showTimePicker(str);
				hideKeyboard();
			}
		}).create().show();
	}

	/**
	 * Counts the request before sending it. Success closes the screen and opens the orders list. A
	 * failure or data error reschedules until pollCount reaches 3. With a first delay of 500, the
	 * three requests follow waits of 500, 1000 and 1500 ms, and the third failure stops with a
	 * toast. An auth failure parks polling and resets the delay and count, so a resume starts
	 * fresh.
	 */
	private void pollPayResult() {
		pollCount++;

		String urlString = HttpModule.buildOrderPaymentConfirm(prePayData.getPrePayOrderId());
		DataRequester dataRequester = new DataRequester(urlString, new SimpleApiCallback() {

			@Override
			public void onAuthFailed() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				pollPending = true;
				pollDelay = 500;
				pollCount = 0;
			}

			@Override
			public void onFailure(int requestCode) {
				if (pollCount >= pollLimit) {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					Toast.makeText(NewShopOrderActivity.this, R.string.STR_ALIPAY_SUCCESS, Toast.LENGTH_SHORT).show();
					return;
				}
				schedulePoll();
			}

			@Override
			public void onDataError(int requestCode, String msg) {
				if (pollCount >= pollLimit) {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					Toast.makeText(NewShopOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
					return;
				}
				schedulePoll();
			}

			@Override
			public void onSuccess(int requestCode, String msg, Object response) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				handleRepeatNotice(prePayData.getPrePayOrderId());
			}
		});
		dataRequester.requestWhenOnline(this);

	}

	/**
	 * Shows a loading dialog only when none exists, then posts a what 1 tick after pollDelay and
	 * raises the next delay by 500 ms.
	 */
	private void schedulePoll() {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(this);
			loadingDialog.show();
		}

		Message msg = new Message();
		msg.what = 1;
		payHandler.sendMessageDelayed(msg, pollDelay);
		pollDelay += 500;
	}
	
	/**
	 * Switches on resultCode, not requestCode. 101 resumes parked polling. 201 takes the picked
	 * address. 501 takes a store id as addressId and also resumes polling. Other codes are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (resultCode) {
		case 101: {
			// 返回时若仍在等待支付结果，继续轮询
			if (pollPending) {
				pollPending = false;
				schedulePoll();
			}
			break;
		}
		case 201:{
			if(intent!=null&&intent.getExtras()!=null){
				selectedAddress=(AddressData)intent.getExtras().getSerializable("ADDRESS_SELECT");
				showAddress(selectedAddress, false);
				addressId=selectedAddress.getAddressId();
			}
			break;
		}
		case 501: {
			if(intent!=null&&intent.getExtras()!=null){
				addressId=intent.getLongExtra("STORE_SELECT_ID", 0);
			}
			if(pollPending){
				pollPending=false;
				schedulePoll();
			}
			break;
		}
		
		default:
			break;
		}
	}
	
	/**
	 * The content view is set before initData, because the views drawn once the async load
	 * finishes and those used by setupViews must exist by then.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MBYApplication.addActivity(this);

		ActivityHelper.setup(this);
		setContentView(R.layout.activity_new_shop_order);

		initData();
		setupViews();
	}


	/**
	 * The null check and reset mean the receiver from initData is unregistered only once.
	 */
	@Override
	protected void onDestroy() {
		if (payReceiver != null) {
			unregisterReceiver(payReceiver);
			payReceiver = null;
		}

		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Combines BridgeCallback and ReadyListener, so that payByMars can register one object that
	 * supplies onReady, onSuccess and onFailure.
	 */
	interface MarsCallback extends com.quabevik.libmarsview.bridge.BridgeCallback, ReadyListener {

	}
	
}
