/*
 * Shows an order confirmation screen for product options passed in the intent, listing each option
 * as a row and summing price times quantity into a list price and a total price shown at the
 * bottom. initData reads the intent extras, requests shop data into shopData, takes the session's
 * default address and prepares image loading; initViews then builds the rows, the address block
 * and the submit button from those fields. The address picker and store selection report back
 * through onActivityResult, which updates address, lastAddressId and the delivery address text.
 * The submit button runs its checks in order before submitOrder assembles the order parameters.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AddressData;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.OrderShopData;
import cn.bribetec.mby.data.ShopData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrderConfirmActivity_Back extends UMBaseFragmentActivity {

	private LinearLayout productsContainer;
	private ArrayList<OptionData> selectedOptions;

	private AddressData address;
	private ShopData shopData;
	private TextView deliverAddrView;
	private TextView deliverTimeView;
	private EditText shopIdInput;
	private CheckBox deliverySelect = null;

	/**
	 * In submitOrder, 1 selects the typed delivery address plus lastAddressId, and any other value
	 * sends the chosen address's id.
	 */
	private int deliverType;
	private long lastAddressId;
	private boolean submitting = false;
	private boolean dataReady;
	/**
	 * Both are summed in fillProducts over every selected option, starting from 0.
	 */
	private double listPrice, totalPrice;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	private ArrayList<OrderShopData> orderShops;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_order_confirm);
		// initData must come first, because fillProducts and showAddress read selectedOptions,
		// imageLoader, imageOptions and address.
		initData();
		initViews();
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

	private void initData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Both stay null when the intent carries no extras.
			orderShops = (ArrayList<OrderShopData>) extras
					.getSerializable("ORDER_SHOPS");
			selectedOptions = (ArrayList<OptionData>) extras.getSerializable("ORDER_CONFIRM");
		}
		shopData = new ShopData();
		// The callback stores the server JSON in shopData on success, shows the server message on
		// a data error, and opens the network error screen for a result on transport failure.
		loadShopData();
		dataReady = true;
		// May return null; showAddress then falls back to showing the add-address button.
		address = UserSession.getInstance().getDefaultAddress(true);
		// Shows a stub while loading and an error image on failure, caches in memory and on disk,
		// and decodes as RGB_565 to halve pixel memory against ARGB_8888.
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_loading)
				.showImageOnFail(R.drawable.img_error).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader = ImageLoader.getInstance();
	}

	private void loadShopData() {
		String url = HttpModule.buildCustomerOrderShop();
		DataRequester initializer = new DataRequester(url,
				new ApiClient.ApiCallback() {

					@Override
					public void onFailure(int status) {
						NavigationHelper.startNetErrorForResult(OrderConfirmActivity_Back.this);
					}

					@Override
					public void onDataError(int statusCode, String msg) {
						Toast.makeText(OrderConfirmActivity_Back.this, msg, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(int status, String message, Object result) {
						shopData.setShopData((JSONObject) result);
					}
				});
		initializer.fetchAndLog();
	}

	private void initViews() {
		((TitleBar) findViewById(R.id.tb_order_confirm))
				.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

					@Override
					public void onLeftClick(View leftView) {
						finish();
					}

					@Override
					public void onRightClick(View rightView, boolean isEdit) {
					}

				});

		fillProducts();
		showAddress(address, true);
		setupSubmitButton();
	}

	private void fillProducts() {
		View.OnClickListener clickListener2 = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores the tap when AppUtils.tryAcquireClick refuses it, so rapid repeated taps
				// do not open the product page twice.
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				// The tag is the OptionData set on the row below, read back as BaseData to open
				// its product page.
				BaseData data = (BaseData) v.getTag();
				NavigationHelper.openProductWithoutExtras(OrderConfirmActivity_Back.this, data, true);
			}
		};

		productsContainer = (LinearLayout) findViewById(R.id.ll_order_cfm_products);
		LayoutInflater inflater = LayoutInflater.from(this);
		if (selectedOptions != null) {
			for (int i = 0; i < selectedOptions.size(); i++) {
				OptionData option = selectedOptions.get(i);
				// Each option adds price × number to both sums, e.g. price 12.5 with number 2 adds
				// 25.0 to each.
				listPrice += option.getPrice() * option.getNumber();
				totalPrice += option.getPrice() * option.getNumber();
				View view = inflater.inflate(R.layout.item_order_inner, null);
				view.findViewById(R.id.tv_product_option).setVisibility(View.GONE);
				view.setTag(option);
				((TextView) view.findViewById(R.id.tv_product_title)).setText(option.getProName());
				((TextView) view.findViewById(R.id.tv_product_definedid)).setText(option.getDefinedId());
				TextView priceView = (TextView) view.findViewById(R.id.tv_product_price);
				TextView deletePriceView = (TextView) view.findViewById(R.id.tv_product_price1);
				String priceValue = String.format(getString(R.string.product_price_fmt1),
						AppUtils.formatTwoDecimals(option.getPrice()));
				SpannableString spannable1 = new SpannableString(priceValue);
				float fontSize = UIAttr.getUIScale(getResources().getString(R.string.normal_text_size));
				int fontSize2 = NumberUtils.roundToInt(fontSize);
				// The size span runs from index 1 to length-2, so the first character and the last
				// two keep the view's size while the middle gets the scaled normal size, rounded
				// to whole pixels.
				spannable1.setSpan(new AbsoluteSizeSpan(fontSize2),1,spannable1.length()-2,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				priceView.setText(spannable1);
				deletePriceView.setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.tv_product_count)).setText(String.format(
						getString(R.string.product_num_fmt1),
						AppUtils.formatOneDecimal(option.getNumber())));
				RoundAngleImageView image = (RoundAngleImageView) view.findViewById(R.id.iv_product_preview);
				String url = HttpModule.getProductSmallImageUrl(option.getFileName());
				imageLoader.displayImage(url, image, imageOptions, AppUtils.getImageListener());
				// Only the last row hides its bottom divider.
				view.findViewById(R.id.line_product_bottom).setVisibility(
						i == selectedOptions.size() - 1 ? View.GONE : View.VISIBLE);
				view.findViewById(R.id.tv_product_option).setVisibility(View.GONE);
				view.setOnClickListener(clickListener2);
				productsContainer.addView(view);
			}
		}
		TextView priceView = (TextView) findViewById(R.id.tv_order_cfm_total_price);
		// Because both sums grow by the same amounts, two options at 12.5 × 2 and 3 × 1 give 28.0
		// for each, a discount of 0, and the plain price branch.
		double discountPrice = listPrice - totalPrice;
		String result = null;

		// A tolerance rather than == treats tiny floating-point leftovers as no discount.
		if (Math.abs(discountPrice) < 0.0001) {
			result = String.format(getString(R.string.product_price_fmt1),
					AppUtils.formatTwoDecimals(totalPrice));
			priceView.setText(result);
		} else {
			String fmt = getResources().getString(R.string.str_total_price_fmt1);
			// A negative difference switches to the second format and flips the sign, so the
			// printed amount is always positive.
			if (discountPrice < 0) {
				fmt = getResources().getString(R.string.str_total_price_fmt2);
				discountPrice = -discountPrice;
			}
			result = String.format(fmt, AppUtils.formatTwoDecimals(totalPrice),
					AppUtils.formatTwoDecimals(discountPrice));
			// The theme colour covers the text from the first "(" to the end, leaving the total in
			// the default colour.
			int startIndex = result.indexOf("(");

			SpannableString spannable = new SpannableString(result);
			ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.theme_color1));

			spannable.setSpan(span, startIndex, spannable.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			priceView.setText(spannable);
		}
	}

	private void setupSubmitButton() {
		final Button submitButton = (Button) findViewById(R.id.btn_order_cfm_ok);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				// An empty shop id is replaced with "0" before any check runs.
				shopIdInput = (EditText) findViewById(R.id.et_shopid);
				if (shopIdInput.getText().toString().equals("")){
					shopIdInput.setText("0");
				}
				// Checks run in order: delivery time, products, address, delivery selection, then
				// the delivery address when deliverType is 1; the first failure shows its message
				// and stops.
				if (deliverTimeView.getText().toString().equals("")) {
					Toast.makeText(OrderConfirmActivity_Back.this, R.string.PLZ_INPUT_DELIVERY_DATE, Toast.LENGTH_SHORT)
						.show();
					return;
				}
				if (selectedOptions == null || selectedOptions.size() <= 0) {
					Toast.makeText(OrderConfirmActivity_Back.this, R.string.PRODUCT_EMPTY,Toast.LENGTH_SHORT).show();
					return;
				}
				if (address == null) {
					Toast.makeText(OrderConfirmActivity_Back.this, R.string.PLZ_ADD_ADDRESS,Toast.LENGTH_SHORT).show();
					return;
				}
				if (deliverySelect == null) {
					Toast.makeText(OrderConfirmActivity_Back.this, R.string.PLZ_SELECT_DELIVERY,Toast.LENGTH_SHORT).show();
					return;
				}
				if (deliverType == 1 && deliverAddrView.getText().toString().equals("")) {
					Toast.makeText(OrderConfirmActivity_Back.this, R.string.PLZ_INPUT_DELIVERY_ADDR,Toast.LENGTH_SHORT).show();
					return;
				}
				submitOrder();
			}

		});
	}

	/**
	 * Opens the address list without editing, under request code 200; the chosen address comes
	 * back under result code 201.
	 */
	private void openAddressPicker() {
		Intent intent = new Intent(this, AddressActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("ADDRESS_NOEDIT", true);
		intent.putExtras(bundle);
		startActivityForResult(intent, 200);
	}

	/**
	 * isNew is true only on the first call from initViews, so the picker listeners are attached
	 * once and later refreshes from onActivityResult only redraw.
	 */
	private void showAddress(AddressData data, boolean isNew) {
		RelativeLayout addrLayoutOuter = (RelativeLayout) this
				.findViewById(R.id.rl_order_cfg_addr_mgr);
		TextView arrow = (TextView) addrLayoutOuter
				.findViewById(R.id.tv_order_cfm_addr_change);
		Button addAddrButton = (Button) addrLayoutOuter
				.findViewById(R.id.btn_order_cfm_add_addr);
		LinearLayout addrLayout = (LinearLayout) addrLayoutOuter
				.findViewById(R.id.ll_order_cfm_addr);

		if (isNew) {
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!AppUtils.tryAcquireClick()) {
						return;
					}

					openAddressPicker();
				}

			};
			addrLayoutOuter.setOnClickListener(listener);
			addAddrButton.setOnClickListener(listener);
		}

		// With no address, falls back to the session default; only when that is also null does it
		// switch to the add-address button. In both cases it returns without filling the name,
		// phone and address fields.
		if (data == null) {
			AddressData defaultAddr = UserSession.getInstance()
					.getDefaultAddress(true);
			if (defaultAddr == null) {
				arrow.setVisibility(View.INVISIBLE);
				addAddrButton.setVisibility(View.VISIBLE);
				addrLayout.setVisibility(View.GONE);
			}
			return;
		}
		arrow.setVisibility(View.VISIBLE);
		addAddrButton.setVisibility(View.GONE);
		addrLayout.setVisibility(View.VISIBLE);

		int highlightColor = getResources().getColor(R.color.theme_color1);

		TextView nameView = (TextView) addrLayout
				.findViewById(R.id.tv_order_cfm_address_name);
		String prompt = getResources().getString(R.string.str_addr_name);
		// The prompt keeps the default colour and only the value after it is coloured, from
		// prompt.length() to the end.
		SpannableString spannable = new SpannableString(prompt + data.getName());
		spannable.setSpan(new ForegroundColorSpan(highlightColor),
				prompt.length(), spannable.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		nameView.setText(spannable);

		TextView phoneView = (TextView) addrLayout
				.findViewById(R.id.tv_order_cfm_address_phone);
		prompt = getResources().getString(R.string.str_addr_phone);
		spannable = new SpannableString(prompt + data.getPhone());
		spannable.setSpan(new ForegroundColorSpan(highlightColor),
				prompt.length(), spannable.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		phoneView.setText(spannable);

		TextView addrView = (TextView) addrLayout
				.findViewById(R.id.tv_order_cfm_address_full);
		prompt = getResources().getString(R.string.str_addr_full);
		spannable = new SpannableString(prompt + data.getFullAddress());
		spannable.setSpan(new ForegroundColorSpan(highlightColor),
				prompt.length(), spannable.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		addrView.setText(spannable);
	}

	private void submitOrder() {
		// The loading dialog appears before the parameters are built.
		LoadingDialog.create(this).show();

		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("deliverType", deliverType);
			jsonParams.put("deliverTime", deliverTimeView.getText().toString());
			// Type 1 sends the store address text and the id from the store selection result; any
			// other type relies on address, which the submit checks have required to be non-null.
			if (deliverType == 1) {
				jsonParams.put("deliverAddr",deliverAddrView.getText().toString());
				jsonParams.put("last_addressid",lastAddressId);
			} else {
				jsonParams.put("addressid",address.getAddressId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * No fragments are used; the layout comes from setContentView.
	 */
	@Override
	public void initFragments(){}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatch is on resultCode, not requestCode: 201 carries a picked address, 501 a store
		// selection.
		switch (resultCode) {
			case 201: {
				if (data != null && data.getExtras() != null) {
					address = (AddressData) data.getExtras().getSerializable("ADDRESS_SELECT");
					showAddress(address, false);
				}
				break;
			}
			case 501: {
				if (data != null && data.getExtras() != null) {
					String addr = data.getStringExtra("STORE_SELECT_ADDR");
					// The id defaults to 0 when the extra is absent, and the address text is
					// replaced only when one is returned.
					lastAddressId = data.getLongExtra("STORE_SELECT_ID", 0);
					if (addr != null)
						deliverAddrView.setText(addr);
				}
				break;
			}
		}
	}

}
