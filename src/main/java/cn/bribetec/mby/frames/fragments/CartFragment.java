/*
 * Shopping-cart screen that loads the cart page by page into a pull-to-refresh list and lets the
 * user select items, see their count and total price, delete them, move them to favorites or open
 * an order with them. CartAdapter shares productList and reports selection changes back through
 * update(), which refreshes the bottom operate bar. requestPage and flushPendingFavor share the
 * requesting flag, so while one of them has a request in flight the other returns without sending.
 * pageIndex, pageCount, refreshing and savedPageIndex together decide when more pages load and
 * what is restored after a failed refresh. initViews must run before any request, because every
 * callback touches listView and operateBar.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.CartAdapter;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.OperateBar;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.frames.ManualActivity;
import cn.bribetec.mby.frames.NewShopOrderActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购物车界面
 */
public class CartFragment extends UMBaseFragment implements View.OnClickListener,
		Observer {

	/**
	 * Bottom bar: the selected-count view that opens an order, the total-price text, the delete
	 * view and the move-to-favor button.
	 */
	private OperateBar operateBar;

	private PullToRefreshListView listView;
	private CartAdapter cartAdapter;

	/**
	 * The same list instance is handed to CartAdapter, so clearing or adding here changes what the
	 * list shows after notifyDataSetChanged.
	 */
	private List<OptionData> productList = new ArrayList<OptionData>();
	/**
	 * Set once any page has been handled; result codes 101 and 8001 only start a load while this
	 * is still false.
	 */
	private boolean loaded = false;

	/**
	 * True while requestPage or flushPendingFavor has a request in flight; both return early on
	 * it, so overlapping scroll, pull or refresh calls are dropped, not queued.
	 */
	private boolean requesting = false;
	private boolean loadingMore = false;
	/**
	 * pageIndex as it was before a pull-down refresh reset it to 0; the failure callbacks put it
	 * back when it is above 0, so load-more resumes from the old position.
	 */
	private int savedPageIndex = 0;
	private int pageIndex = 0;
	/**
	 * Starts at the maximum so the scroll check pageIndex >= pageCount cannot stop loading before
	 * the first page reports the real count.
	 */
	private int pageCount = Integer.MAX_VALUE;
	private boolean refreshing = false;

	public CartFragment() {
		setDiscardOnLeave(false);
	}

	/**
	 * 更新总价信息
	 * 
	 * @param price
	 *            总价
	 */
	private void updateTotalPrice(float price) {
		String text;
		SpannableString spannableString;
		String format;
		int blackColor;
		int orangeColor;

		// A negative price shows the unknown-price text; the first three characters are colored
		// black and the rest orange.
		if (price < 0) {
			format = getString(R.string.total_price_fmt1);
			text = String.format(format,
					getString(R.string.price_unknown));
			spannableString = new SpannableString(text);
			blackColor = getResources().getColor(R.color.black);
			orangeColor = getResources().getColor(R.color.nav_orange_color);
			spannableString.setSpan(new ForegroundColorSpan(blackColor),
					0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(
					new ForegroundColorSpan(orangeColor),
					3, text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			operateBar.define1Text.setText(spannableString);
		} else {
			format = getString(R.string.total_price_fmt);
			text = String.format(format,
					AppUtils.formatTwoDecimals(price));
			spannableString = new SpannableString(text);
			// The spans use fixed character offsets: the first four characters and the last two
			// are drawn small, the middle normal, so they depend on the layout of total_price_fmt.
			int smallTextSize = NumberUtils.roundToInt(UIAttr.getUIScale(
					getResources().getString(R.string.small_text_size)));
			int normalTextSize = NumberUtils.roundToInt(UIAttr.getUIScale(
					getResources().getString(R.string.normal_text_size)));
			spannableString.setSpan(new AbsoluteSizeSpan(smallTextSize),
					0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new AbsoluteSizeSpan(normalTextSize),
					4, text.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new AbsoluteSizeSpan(smallTextSize),
					text.length() - 2, text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			blackColor = getResources().getColor(R.color.black);
			orangeColor = getResources().getColor(R.color.nav_orange_color);
			spannableString.setSpan(new ForegroundColorSpan(blackColor),
					0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(
					new ForegroundColorSpan(
							orangeColor),
					3, text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			operateBar.define1Text.setText(spannableString);
		}
	}

	/**
	 * Stores the server's paging and switches the list mode: with index 3 of 3 only pull-down
	 * refresh stays enabled, while with index 2 of 3 pull-up loading is enabled as well.
	 */
	private void setPageInfo(int pageCount, int index) {
		this.pageCount = pageCount;
		this.pageIndex = index;

		if (this.pageIndex >= this.pageCount) {
			this.listView.setMode(Mode.PULL_FROM_START);
		} else {
			this.listView.setMode(Mode.BOTH);
		}
	}

	/**
	 * Recomputes the bar from the current selection: the count, then the sum over items of price
	 * times number plus any sample-cut fee.
	 */
	private void updateSummary(List<OptionData> selected) {
		operateBar.rightFirstView.setText(String.format(
				getString(R.string.total_account), selected.size()));

		float totalPrice = 0.0f;
		for (OptionData data : selected) {
			float price = (float) (totalPrice + data.getPrice() * data.getNumber());
			double free = 0;
			// The sample-cut fee is added only when the item's number is below the configured
			// sample-cut number and its discount is 0. Example: price 10, number 2, limit 5, fee 3
			// gives 20 + 2*3 = 26.
			if (AppConfig.getInstance().getSampleCutNumber() > data.getNumber()
					&& data.getSampleCutFeeDiscount() == 0) {
				free = data.getNumber() * data.getSampleCutFee();
			}
			totalPrice = (float) (price + free);
		}

		updateTotalPrice(totalPrice);
	}

	/**
	 * Sends one shopping operation for the selection; the delete view passes optype 0 and the
	 * move-to-favor button passes 4.
	 */
	private void submitCart(List<OptionData> selectedItems, int optype) {
		OptionData[] productArray = new OptionData[selectedItems.size()];

		int index = 0;
		boolean favorExists = false;
		for (OptionData data : selectedItems) {
			productArray[index++] = data;

			if (data.getProtype() == 1) {
				favorExists = true;
			}
		}

		// Moving to favorites is refused with a toast when any selected item has protype 1, and
		// nothing is sent.
		if (optype == 4 && favorExists) {
			Toast.makeText(getActivity(), R.string.MANUAL_ORDER_FAVOR,
					Toast.LENGTH_SHORT).show();
			return;
		}

		String url = HttpModule.buildShoppingOperate(productArray,
				optype);
		DataRequester req = new DataRequester(url,
				new ApiClient.ApiCallback() {
					@Override
					public void onFailure(
							int errno) {
						if (isAlive()) {
							NavigationHelper
									.startNetErrorForResult(getActivity());
						}
					}

					@Override
					public void onDataError(
							int result,
							String msg) {
						if (isAlive()) {
							Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onSuccess(
							int result,
							String msg,
							Object data) {
						// After success the selection and list are emptied and page 1 is requested
						// again, so the screen rebuilds from the server state.
						if (isAlive()) {
							cartAdapter.clearSelection();

							// refresh
							productList.clear();
							cartAdapter.notifyDataSetChanged();
							CartFragment.this.pageIndex = 0;
							requestPage(CartFragment.this.pageIndex + 1);
						}
					}
				});
		req.requestWhenOnline(getActivity());
	}

	/**
	 * Applies one page response: updates paging, appends products and re-points matching
	 * selections at the new objects.
	 */
	private void handleProductPage(JSONObject data) {
		loaded = true;
		try {
			pageIndex = data.getInt("page_index");
			pageCount = data.getInt("page_count");
			setPageInfo(pageCount, pageIndex);

			// A pull-down refresh clears the old rows only here, when the new page has arrived, so
			// the old items stay visible while it loads.
			if (refreshing) {
				savedPageIndex = 0;
				refreshing = false;
				productList.clear();
			}

			JSONArray productListJson = data.getJSONArray("products");
			for (int i = 0; i < productListJson.length(); i++) {
				OptionData product = new OptionData(
						productListJson.getJSONObject(i));
				productList.add(product);

				// A selected item with the same proId and sysId is replaced in place by the
				// freshly parsed object, keeping selection order and the latest price and number.
				int index = -1;
				List<OptionData> selectedItems = cartAdapter
						.getSelectedItems();
				for (OptionData item : selectedItems) {
					if (item.getProId() == product.getProId()
							&& item.getSysId() == product.getSysId()) {
						index = selectedItems.indexOf(item);
						break;
					}
				}
				if (index >= 0) {
					selectedItems.remove(index);
					selectedItems.add(index, product);
				}
			}
			cartAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every callback below resets loadingMore, requesting and refreshing and restores
	 * savedPageIndex, so a failed load leaves paging as before the refresh.
	 */
	private void requestPage(int nextPageIndex) {
		if (requesting) {
			return;
		}
		requesting = true;

		String url = HttpModule.buildShoppingList(nextPageIndex);
		DataRequester req = new DataRequester(url,
				new ApiClient.SimpleApiCallback() {
					@Override
					public void onAuthFailed() {
						if (isAlive()) {
							loadingMore = false;
							CartFragment.this.requesting = false;
							CartFragment.this.refreshing = false;
							if (savedPageIndex > 0) {
								CartFragment.this.pageIndex = savedPageIndex;
								savedPageIndex = 0;
							}

							listView.onRefreshComplete();
						}
					}

					@Override
					public void onFailure(
							int errno) {
						if (isAlive()) {
							listView.onRefreshComplete();
							loadingMore = false;
							CartFragment.this.requesting = false;
							CartFragment.this.refreshing = false;
							if (savedPageIndex > 0) {
								CartFragment.this.pageIndex = savedPageIndex;
								savedPageIndex = 0;
							}

							NavigationHelper
									.startNetErrorForResult(getActivity());
						}
					}

					@Override
					public void onDataError(
							int result,
							String msg) {
						// When the code is handled by a dialog, the flags are reset and no toast
						// is shown.
						if (AppUtils.showDialogForCode(getActivity(),
								result, msg)) {
							loadingMore = false;
							CartFragment.this.requesting = false;
							CartFragment.this.refreshing = false;
							if (savedPageIndex > 0) {
								CartFragment.this.pageIndex = savedPageIndex;
								savedPageIndex = 0;
							}
							if (isAlive()) {
								listView.onRefreshComplete();
							}
							return;
						}
						if (isAlive()) {
							listView.onRefreshComplete();
							loadingMore = false;
							CartFragment.this.requesting = false;
							CartFragment.this.refreshing = false;
							if (savedPageIndex > 0) {
								CartFragment.this.pageIndex = savedPageIndex;
								savedPageIndex = 0;
							}

							Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onSuccess(
							int result,
							String msg,
							Object data) {
						if (isAlive()) {
							listView.onRefreshComplete();
							loadingMore = false;
							CartFragment.this.requesting = false;
							CartFragment.this.requesting = false;
							savedPageIndex = 0;
							// handleProductPage clears refreshing itself, after using it to decide
							// whether to drop the old rows.
							handleProductPage((JSONObject) data);
						}
					}
				});
		req.requestWhenOnline(getActivity());
	}

	private void initViews() {
		TitleBar tbCart = (TitleBar) findChildView(R.id.tb_cart);
		View.OnClickListener onClickListener;

		ViewGroup titleBar = (ViewGroup) tbCart.getTitleBar();
		// The edit toggle shows or hides the operate bar's controls; when the bar's status is
		// above 0 the adapter also includes unavailable items.
		ToggleButton editButton = new ToggleButton(getActivity());

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				NumberUtils.roundToInt(UIAttr.getUIScale("x120")),
				NumberUtils.roundToInt(UIAttr.getUIScale("x90")));
		editButton.setLayoutParams(layoutParams);
		editButton.setBackgroundDrawable(null);
		editButton.setPadding(0, 0, 0, 0);
		editButton.setText(getString(R.string.str_edit));
		editButton.setTextOff(getString(R.string.str_edit));
		editButton.setTextOn(getString(R.string.str_complete));

		editButton.setTextColor(getResources().getColor(R.color.white));
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				operateBar.toggleVisibility(true, true);
				cartAdapter
						.setIncludeUnavailable(operateBar.getStatus() > 0);
			}
		};
		editButton.setOnClickListener(onClickListener);
		titleBar.addView(editButton);

		LinearLayout wrapLayout = new LinearLayout(getActivity());
		RelativeLayout.LayoutParams wrapLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		wrapLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		wrapLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		wrapLayoutParams.rightMargin = NumberUtils
				.roundToInt(UIAttr.getUIScale("x20"));
		wrapLayout.setLayoutParams(wrapLayoutParams);
		wrapLayout.setOrientation(LinearLayout.VERTICAL);
		wrapLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageView iconView = new ImageView(getActivity());
		LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
				NumberUtils.roundToInt(UIAttr.getUIScale("x35")),
				NumberUtils.roundToInt(UIAttr.getUIScale("x35")));

		iconView.setLayoutParams(iconLayoutParams);
		iconView.setImageResource(R.mipmap.icon_handwork_orders_normal);
		wrapLayout.addView(iconView);

		TextView mgrTextView = new TextView(getActivity());
		LinearLayout.LayoutParams mgrTextLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mgrTextView.setLayoutParams(mgrTextLayoutParams);
		mgrTextView.setText(getString(R.string.manual_order));
		mgrTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				UIAttr.getUIScale("x20"));
		mgrTextView.setTextColor(getResources().getColor(R.color.white));
		wrapLayout.addView(mgrTextView);

		titleBar.addView(wrapLayout);
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// AppUtils.tryAcquireClick refusing the click ends the handler with nothing
				// opened.
				if (!AppUtils.tryAcquireClick()) {
					return;
				}

				Intent intent = new Intent(getActivity(),
						ManualActivity.class);
				// Request code 701 opens manual ordering; a result code of 702 reloads the cart in
				// onFragmentResult.
				startActivityForResult(intent, 701);
			}
		};
		wrapLayout.setOnClickListener(onClickListener);

		listView = (PullToRefreshListView) findChildView(R.id.lv_cart);
		cartAdapter = new CartAdapter(getActivity(), productList, this);
		listView.setAdapter(cartAdapter);
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page once the view is scrolled away from the top and within four
				// rows of the end. Example: 20 rows, first visible 10, 6 visible gives 10 + 6 + 4
				// = 20, so page pageIndex + 1 is requested.
				synchronized (CartFragment.this) {
					if (pageIndex >= pageCount) {
						return;
					}

					if (!loadingMore
							&& firstVisibleItem > 0
							&& totalItemCount > 0
							&& (firstVisibleItem + visibleItemCount + 4) >= totalItemCount) {
						loadingMore = true;
						requestPage(pageIndex + 1);
					}
				}
			}
		}));
		// Pulling stays disabled until the first page arrives and setPageInfo picks a mode.
		listView.setMode(Mode.DISABLED);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				onRefresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				requestPage(pageIndex + 1);
			}
		});
		ILoadingLayout proxy = listView.getLoadingLayoutProxy();
		proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
		proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
		proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));

		operateBar = (OperateBar) findChildView(R.id.opb_cart);
		operateBar.rightFirstView.setText(String.format(
				getString(R.string.total_account), 0));
		operateBar.rightFirstView.setOnClickListener(this);
		operateBar.define1View.setVisibility(View.VISIBLE);
		updateTotalPrice(0.0f);
		operateBar.rightSecondView.setText(R.string.str_delete);
		operateBar.rightSecondView.setOnClickListener(this);
		operateBar.define2Button.setText(R.string.move_to_favor);
		operateBar.define2Button.setOnClickListener(this);
		operateBar
				.setOnSelectedAllListener(new OperateBar.OnSelectedAllListener() {
					@Override
					public void onSelectedAllChanged(View v, boolean isChecked) {
						// Select-all is passed to the adapter, which reports the new selection
						// back through update().
						cartAdapter.selectAll(isChecked);
					}
				});
	}

	/**
	 * Remembers the current page so a failed refresh can restore it, then restarts from page 1
	 * with refreshing set so handleProductPage replaces the rows.
	 */
	private void onRefresh() {
		if (requesting) {
			return;
		}

		savedPageIndex = pageIndex;
		pageIndex = 0;
		refreshing = true;
		requestPage(pageIndex + 1);
	}

	private void openOrder() {
		ArrayList<OptionData> selectedItems = cartAdapter
				.getSelectedItems();
		Intent intent = new Intent(getActivity(),
				NewShopOrderActivity.class);
		Bundle bundle = new Bundle();
		// The selected list is passed as a Serializable under ORDER_PRECONFIRM; a result code of
		// 301 later clears the selection and reloads.
		bundle.putSerializable("ORDER_PRECONFIRM", selectedItems);
		intent.putExtras(bundle);
		startActivityForResult(intent, 300);
	}

	/**
	 * Sends the items the adapter reports as changed with optype 2, and returns when there are
	 * none or another request is running.
	 */
	private void flushPendingFavor() {
		final List<OptionData> changed = cartAdapter
				.getChangedItems();
		if (requesting || changed == null || changed.size() <= 0) {
			return;
		}
		requesting = true;

		String url = HttpModule.buildShoppingOperate(
				changed.toArray(new OptionData[changed.size()]),
				2);
		DataRequester req = new DataRequester(url,
				new ApiClient.SimpleApiCallback() {
					@Override
					public void onAuthFailed() {
						requesting = false;
					}

					@Override
					public void onFailure(
							int errno) {
						requesting = false;
					}

					@Override
					public void onDataError(
							int result,
							String msg) {
						requesting = false;
					}

					@Override
					public void onSuccess(
							int result,
							String msg,
							Object data) {
						// Only success clears the changed list; on any failure its items remain
						// and are sent again on the next hide or view teardown.
						changed.clear();
						requesting = false;
					}
				});
		req.requestWhenOnline(getActivity());
	}

	@Override
	public void onFragmentResult(
			int requestCode,
			int resultCode,
			Intent data) {
		super.onFragmentResult(requestCode, resultCode, data);

		// The switch is on the result code, not the request code.
		switch (resultCode) {
		case 101:
		case 8001:
			if (loaded) {
				return;
			}
			requestPage(pageIndex + 1);
			break;
		// Reloads from page 1 after manual ordering, keeping the current selection.
		case 702:
			productList.clear();
			pageIndex = 0;
			requestPage(pageIndex + 1);
			break;
		case 301:
			cartAdapter.clearSelection();
			productList.clear();
			pageIndex = 0;
			requestPage(pageIndex + 1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (!AppUtils.tryAcquireClick()) {
			return;
		}

		// The delete view ignores an empty selection silently, while the order and favor actions
		// show a toast.
		switch (v.getId()) {
		case R.id.tv_opb_right_1st:
			if (cartAdapter.getSelectedItems().size() > 0) {
				openOrder();
			} else {
				Toast.makeText(getActivity(),
						R.string.PLZ_SELECT_PRODUCT, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_opb_right_2nd:
			if (cartAdapter.getSelectedItems().size() > 0) {
				submitCart(cartAdapter.getSelectedItems(), 0);
			}
			break;
		case R.id.btn_opb_define2:
			if (cartAdapter.getSelectedItems().size() > 0) {
				submitCart(cartAdapter.getSelectedItems(), 4);
			} else {
				Toast.makeText(getActivity(),
						R.string.PLZ_SELECT_PRODUCT, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateView(R.layout.fragment_cart);

		initViews();
		// Runs after initViews, since the callbacks of requestPage use listView and operateBar.
		requestPage(pageIndex + 1);

		return getRootView();
	}

	@Override
	public void onDestroyView() {
		// Pending changes are sent before the view goes away; the callbacks in flushPendingFavor
		// only reset requesting and clear the pending list.
		flushPendingFavor();
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden) {
			flushPendingFavor();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		List<OptionData> selectedItems = (List<OptionData>) data;
		// With an empty cart, 0 selected would equal 0 products, so the return keeps select-all
		// from being checked.
		if (productList.size() <= 0) {
			return;
		}

		// Select-all is checked only when every row is selected, for example 3 selected out of 3
		// products.
		boolean allChecked = selectedItems.size() == productList.size();
		operateBar.setAllSelectChecked(allChecked);

		updateSummary(selectedItems);
	}
}
