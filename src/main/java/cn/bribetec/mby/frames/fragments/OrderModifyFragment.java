/*
 * Shows the lines of an order passed in as fragment data and, when modification is allowed, lets
 * the user change each line's options and send the edited lines to the server. onCreateView reads
 * the bundle, sets the title bar and builds one row per order line. Tapping a row's options label
 * either opens a read-only popup or first fetches the product's price ranges and then opens an
 * editable one. Confirmed popup values are written into the line object and its row text is
 * refreshed. The title bar's right button submits all lines, then tells OrderDetailFragment to
 * refresh and switches to it.
 */
package cn.bribetec.mby.frames.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.OrderData;
import cn.bribetec.mby.data.OrderDetailData;
import cn.bribetec.mby.data.PriceRangeData;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.frames.ProductOptionsPopup;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderModifyFragment extends UMBaseFragment {
	
	/**
	 * Built in initData with new OrderData from the bundle's order. Popup edits change its detail
	 * objects, and submitModify sends those objects.
	 */
	private OrderData order;
	/**
	 * Holds the rows in display order. It is created in initData, so that must run before
	 * showOrderItems.
	 */
	private ArrayList<View> itemViews;
	/**
	 * False unless the bundle sets ORDER_CAN_MODIFY. It decides the title, the right button's
	 * visibility, which rows appear, and whether the popup gets a confirm callback.
	 */
	private boolean canModify;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	
	/**
	 * Rebuilds every row from scratch on each call.
	 */
	private void showOrderItems(OrderData order) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final LinearLayout ll = (LinearLayout) findChildView(R.id.ll_order_detail_inner);
		// Clearing first means a repeated call replaces the rows instead of adding duplicates.
		ll.removeAllViews();
		itemViews.clear();
		
		if (order != null) {
			final List<OrderDetailData> orderDetail = order.getOrderDetail();
			
			for (final OrderDetailData detail : orderDetail) {
				// In read-only mode only lines flagged as modified are listed. All lines are
				// listed when modification is allowed.
				if (!canModify && !detail.isModified()) continue;
				
				final UIRelativeLayout uirl = (UIRelativeLayout) inflater.inflate(R.layout.item_order_inner, ll, false);
				uirl.getUIAttr().updateViewLayoutAttrs(uirl);
				uirl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When AppUtils.tryAcquireClick returns false the tap is dropped.
						if (!AppUtils.tryAcquireClick()) return;
						NavigationHelper.openProductWithoutExtras(getActivity(), detail, true);
					}
				});
				ll.addView(uirl);
				itemViews.add(uirl);
				
				TextView titleTv = (TextView) uirl.findViewById(R.id.tv_product_title);
				titleTv.setText(detail.getProName());
				
				TextView fileTv = (TextView) uirl.findViewById(R.id.tv_product_definedid);
				fileTv.setText(detail.getDefinedId());
				
				TextView priceTv = (TextView) uirl.findViewById(R.id.tv_product_price);
				TextView priceTv1 = (TextView) uirl.findViewById(R.id.tv_product_price1);
				SpannableString priceStr = new SpannableString(String.format(getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(detail.getPrice())));
				// The normal_text_size resource string is scaled by UIAttr.getUIScale and rounded
				// to whole pixels, which is what AbsoluteSizeSpan expects here.
				int textSize = NumberUtils.roundToInt(UIAttr.getUIScale(getResources().getString(R.string.normal_text_size)));
				// Only characters 1 through length-3 get the span. For an 8-character string,
				// indices 1 to 5 are resized, and the first character and last two keep the
				// TextView's size.
				priceStr.setSpan(new AbsoluteSizeSpan(textSize), 1, priceStr.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				priceTv.setText(priceStr);
				priceTv1.setVisibility(View.GONE);
				
				TextView numberTv = (TextView) uirl.findViewById(R.id.tv_product_count);
				numberTv.setText(String.format(getString(R.string.product_num_fmt1), AppUtils.formatOneDecimal(detail.getNumber())));
				
				View bottomView = uirl.findViewById(R.id.line_product_bottom);
				// The position comes from the full detail list, not from the shown rows. So the
				// 1dp bottom line is drawn only on the row for the list's final line, and only
				// when that row is shown.
				int index = orderDetail.indexOf(detail);
				if (index == orderDetail.size() - 1) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
					layoutParams.height = getResources().getDimensionPixelSize(R.dimen.value_1dp);
					bottomView.setLayoutParams(layoutParams);
					bottomView.setBackgroundResource(R.color.new_line_color);
				}
				
				TextView optionsTv = (TextView) uirl.findViewById(R.id.tv_product_option);
				optionsTv.setText(R.string.product_options_detail);
				optionsTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!AppUtils.tryAcquireClick()) return;
						
						// Read-only mode and product type 1 skip the price-range request and open
						// the popup straight away.
						if (!canModify || detail.getProtype() == 1) {
							showOptions(uirl, detail);
							return;
						}
						
						// Load the product's price ranges before opening the editable options
						final LoadingDialog loadingDialog = LoadingDialog.create(getActivity());
						loadingDialog.show();
						
						// The price ranges are requested by the line's product id. The loading
						// dialog is dismissed in every callback branch.
						String url = HttpModule.buildProductPriceSystem(detail.getProId());
						new DataRequester(url, new ApiClient.SimpleApiCallback() {
							
							@Override
							public void onAuthFailed() {
								loadingDialog.dismiss();
							}
							
							@Override
							public void onFailure(int code) {
								loadingDialog.dismiss();
								NavigationHelper.startNetErrorForResult(getActivity());
							}
							
							@Override
							public void onDataError(int code, String msg) {
								loadingDialog.dismiss();
								// When showDialogForCode returns true the code was already handled
								// by a dialog, so no toast is shown.
								if (AppUtils.showDialogForCode(getActivity(), code, msg)) return;
								Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
							}
							
							@Override
							public void onSuccess(int code, String msg, Object data) {
								loadingDialog.dismiss();
								JSONObject resultObj = (JSONObject) data;
								ArrayList<PriceRangeData> priceRanges = new ArrayList<PriceRangeData>();
								
								JSONArray priceArr = resultObj.optJSONArray("price_range");
								// A missing price_range array gives an empty list, and the popup
								// still opens.
								for (int i = 0; priceArr != null && i < priceArr.length(); i++) {
									JSONObject priceObj = priceArr.optJSONObject(i);
									PriceRangeData priceRangeData = new PriceRangeData(priceObj);
									priceRanges.add(priceRangeData);
								}
								
								// The ranges are stored on the line object, which is the same
								// object then handed to showOptions.
								detail.setPriceRange(priceRanges);
								showOptions(uirl, detail);
							}
							
						}).requestWhenOnline(getActivity());
					}
				});
				
				RoundAngleImageView proView = (RoundAngleImageView) uirl.findViewById(R.id.iv_product_preview);
				String proUrl = HttpModule.getProductSmallImageUrl(detail.getFileName());
				imageLoader.displayImage(proUrl, proView, displayOptions, AppUtils.getImageListener());
			}
		}
	}
	
	/**
	 * Reads ORDER_DATA and ORDER_CAN_MODIFY from the fragment's bundle. With no bundle it uses an
	 * empty OrderData and canModify stays false.
	 */
	private void initData() {
		Bundle data = (Bundle) getData();
		if (data != null) {
			order = new OrderData((OrderData)data.getSerializable("ORDER_DATA"));
			canModify = data.getBoolean("ORDER_CAN_MODIFY", false);
		} else {
			order = new OrderData();
		}
		
		itemViews = new ArrayList<View>();
	}
	
	/**
	 * The left button replaces this fragment with OrderDetailFragment. The right button submits at
	 * once, without a confirmation step.
	 */
	private void initTitleBar() {
		TitleBar titleBar = (TitleBar) findChildView(R.id.tb_order_modify);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			@Override
			public void onLeftClick(View v) {
				BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
				activity.showFragmentReplace(OrderDetailFragment.class, true);
			}
			
			@Override
			public void onRightClick(View v, boolean isDown) {
				submitModify();
			}
		});
		
		if (canModify) {
			titleBar.setTitle(getString(R.string.str_order_modify));
			titleBar.setRightVisibility(View.VISIBLE);
		} else {
			titleBar.setTitle(getString(R.string.str_order_modify_detail));
			titleBar.setRightVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The request URL is built from the order id and the whole current detail list, including any
	 * values changed in the popup.
	 */
	private void submitModify() {
		String url = HttpModule.buildOrderAlter(order.getOrderId(), order.getOrderDetail());
		new DataRequester(url, new ApiClient.ApiCallback() {
			@Override
			public void onFailure(int code) {
				NavigationHelper.startNetErrorForResult(getActivity());
			}

			@Override
			public void onDataError(int code, String msg) {
				if (AppUtils.showDialogForCode(getActivity(), code, msg)) return;
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String msg, Object data) {
				Toast.makeText(getActivity(), R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
				BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
				// OrderDetailFragment is sent true before it is shown.
				activity.sendDataToFragment(OrderDetailFragment.class, true);
				activity.showFragmentReplace(OrderDetailFragment.class, true);
			}
		}).requestWhenOnline(getActivity());
	}
	
	/**
	 * Opens the options popup for one row. Confirmed values are copied into the option object and
	 * the row's price and count text are redrawn in the same format as in showOrderItems.
	 */
	public void showOptions(View productView, OptionData productData) {
		final View itemView = productView;
		final OptionData option = productData;
		ProductOptionsPopup.OptionsCallback callback = new ProductOptionsPopup.OptionsCallback() {
			@Override
			public void onOptionsConfirmed(Bundle data) {
				// A null bundle on confirm leaves the line and its row unchanged.
				if (data != null) {
					option.setPrice(data.getDouble("OPTIONS_PRICE"));
					// The count is stored as an int but shown with one decimal, so 3 is shown as
					// 3.0.
					option.setNumber(data.getInt("OPTIONS_COUNT"));
					option.setDeliveryDate(data.getString("OPTIONS_DATE"));
					option.setProcessReq(data.getString("OPTIONS_PROCESS"));
					option.setQualityReq(data.getString("OPTIONS_QUALITY"));
					option.setPackageReq(data.getString("OPTIONS_PACKAGE"));
					
					TextView priceTv = (TextView) itemView.findViewById(R.id.tv_product_price);
					SpannableString priceStr = new SpannableString(String.format(getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(option.getPrice())));
					int textSize = NumberUtils.roundToInt(UIAttr.getUIScale(getResources().getString(R.string.normal_text_size)));
					priceStr.setSpan(new AbsoluteSizeSpan(textSize), 1, priceStr.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					priceTv.setText(priceStr);
					
					TextView numberTv = (TextView) itemView.findViewById(R.id.tv_product_count);
					numberTv.setText(String.format(getString(R.string.product_num_fmt1), AppUtils.formatOneDecimal(option.getNumber())));
				}
			}
			
			@Override
			public void onOptionsDismissed(Bundle data) {}
		};
		
		// Read-only mode passes a null callback, so confirming in the popup changes nothing here.
		ProductOptionsPopup.showOptions(getActivity(), option, canModify ? callback : null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must come before findChildView is used in initTitleBar and showOrderItems.
		inflateView(R.layout.fragment_order_modify);
		
		// Shows a stub image while loading and an error image on failure, and caches in memory and
		// on disk. RGB_565 uses two bytes per pixel instead of ARGB_8888's four.
		displayOptions = new DisplayImageOptions.Builder()
		 	.showStubImage(R.drawable.img_loading)
		 	.showImageOnFail(R.drawable.img_error)
		 	.cacheInMemory(true)
		 	.cacheOnDisc(true)
		 	.bitmapConfig(Bitmap.Config.RGB_565)
		 	.build();
		imageLoader = ImageLoader.getInstance();
		
		// initData must come first, because initTitleBar reads canModify and showOrderItems needs
		// order and itemViews.
		initData();
		initTitleBar();
		showOrderItems(order);
		
		return getRootView();
	}

}
