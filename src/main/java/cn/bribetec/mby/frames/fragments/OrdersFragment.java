/*
 * Shows one type of order in a pull-to-refresh list, fetched from the server a page at a time.
 * Each page's JSON "orders" array is appended to mOrders, which the inner adapter shares and
 * renders as a card with item lines, fee notes and totals. Loads start on attach, on a fragment
 * result, on pull gestures or on scrolling near the end. mLoading keeps page requests one at a
 * time, and page_index and page_count from each response drive the paging state. Row actions open
 * the detail screen, reorder through two chained requests, delete and reload from the affected
 * page, or show a service dialog that can place a phone call.
 */
package cn.bribetec.mby.frames.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.data.ContactData;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.OrderData;
import cn.bribetec.mby.data.OrderDetailData;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.dialog.ShopServiceDialog;
import cn.bribetec.mby.dialog.TipDialog;
import cn.bribetec.mby.frames.OrderDetailActivity;
import cn.bribetec.mby.frames.ProfileCartActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersFragment extends UMBaseFragment {
	String TAG = "OrdersFragment-TAG";
	private PullToRefreshListView mListView;
	private OrderAdapter mAdapter;
	
	/**
	 * Set through setNeedRefresh; onAttach reads it, runs one load and clears it.
	 */
	private boolean mNeedRefreshOnAttach = false;
	/**
	 * Set while a loadOrders or loadNextPage request is in flight. refresh, loadOrders and
	 * loadNextPage do nothing new while it is true, and every callback clears it.
	 */
	private boolean mLoading = false;
	/**
	 * Becomes true after the first successful load with a live view, so onFragmentResult loads
	 * only when nothing has arrived yet.
	 */
	private boolean mHasLoaded = false;
	/**
	 * Stops the scroll listener from starting a second append while one is running; each
	 * loadOrders callback clears it.
	 */
	private boolean mLoadingMore = false;
	/**
	 * Goes into every list URL and decides which row buttons appear, so it must be set before the
	 * first load.
	 */
	private int orderType;
	/**
	 * The adapter is given this same list instance, so changes here appear after
	 * notifyDataSetChanged.
	 */
	private List<OrderData> mOrders = new ArrayList<OrderData>();
	/**
	 * Holds the chosen number across the asynchronous permission request, so
	 * onRequestPermissionsResult can still dial it.
	 */
	private String mPhone = "";

	/**
	 * The last page number the server reported, 0 before any load; each request asks for
	 * mPageIndex + 1.
	 */
	private int mPageIndex = 0;
	/**
	 * The value of mPageIndex from before removeOrderById rewound it; loadNextPage reloads pages
	 * until it passes this.
	 */
	private int mLastPageIndex = 0;
	/**
	 * Starts at Integer.MAX_VALUE so paging never counts as finished before the first response
	 * gives page_count.
	 */
	private int mPageCount = Integer.MAX_VALUE;

	/**
	 * Static, so every instance shares one loading dialog while reloads after a deletion are
	 * pending.
	 */
	private static LoadingDialog sLoadingDialog;
	/**
	 * Static count of pending reloads; finishPendingReload decrements it and dismisses
	 * sLoadingDialog at zero or below.
	 */
	private static int sPendingRequests;

	/**
	 * Stores the server's paging values and sets the pull mode. Once every page is loaded only
	 * pull-down refresh stays available; otherwise pull-up can fetch the next page. Example:
	 * page_count 3 and page_index 3 give PULL_FROM_START, and page_index 2 gives BOTH.
	 */
	private void updatePageState(int pageCount, int pageIndex){
		mPageCount = pageCount;
		mPageIndex = pageIndex;
		
		if (mPageIndex >= mPageCount){
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
		else{
			mListView.setMode(PullToRefreshBase.Mode.BOTH);
		}
	}

	/**
	 * Fetches the full order before opening the detail screen, so the detail activity gets the
	 * server's current data rather than the list row's copy.
	 */
	private void openOrderDetail(long orderId) {
		String url = HttpModule.buildOrderDetail(orderId);

		ApiClient.ApiCallback callback = new ApiClient.ApiCallback(){

			@Override
			public void onFailure(int errCode) {
				NavigationHelper.startNetErrorForResult(getActivity());
			}

			@Override
			public void onDataError(int errCode, String errMsg) {

				// showDialogForCode returns true when it has handled the error code itself; the
				// toast appears only otherwise.
				if( AppUtils.showDialogForCode(getActivity(), errCode, errMsg) ){
					return;
				}

				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String msg, Object data) {

				// The success payload is treated as the order's JSON object; any other type makes
				// the cast throw.
				OrderData orderData = new OrderData((JSONObject)data);

				Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
				intent.putExtra("BD_ORDER_DATA", orderData);

				startActivityForResult(intent, 600);

			}
		};

		DataRequester dr = new DataRequester(url, callback);
		dr.requestWhenOnline(getActivity());
	}

	/**
	 * The left button passes mode 3 and the right passes mode 1 to reorder; the strings describe
	 * them as ignoring or overwriting.
	 */
	private void showAgainDialog(final OrderData order){
		TipDialog dialog = new TipDialog(getActivity(), R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
			@Override
			public void onLeftClick() {
				reorder(order, 3);
			}

			@Override
			public void onRightClick() {
				reorder(order, 1);
			}
		});	

		dialog.setMessage(getString(R.string.str_order_again_tip))
		.alignLeft()
		.setLeftText(getString(R.string.str_order_again_ignore))
		.setRightText(getString(R.string.str_order_again_cover))
		.show();

	}

	/**
	 * Runs two requests in a chain: first the order detail, then a shopping operation built from
	 * its lines and mode. One loading dialog covers both and is dismissed on every ending path of
	 * either request. The first success leaves it showing until the second request finishes.
	 */
	private void reorder(OrderData orderData, int mode)
	{
		final LoadingDialog dialog = LoadingDialog.create(getActivity());
		dialog.show();

		String url = HttpModule.buildOrderDetail(orderData.getOrderId());

		ApiClient.SimpleApiCallback detailCallback = new ApiClient.SimpleApiCallback(){

			@Override
			public void onAuthFailed(){
				dialog.dismiss();
			}

			@Override
			public void onFailure(int errCode) {
				dialog.dismiss();
				NavigationHelper.startNetErrorForResult(getActivity());
			}

			@Override
			public void onDataError(int errCode, String errMsg) {

				dialog.dismiss();
				if( AppUtils.showDialogForCode(getActivity(), errCode, errMsg) ){
					return;
				}

				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String msg, Object data) {

				OrderData theOrder = new OrderData((JSONObject)data);
				List<OrderDetailData> details = theOrder.getOrderDetail();

				// The cart URL builder takes an array, so the detail list is copied into one of
				// exactly the right size.
				OrderDetailData[] detailArray = new OrderDetailData[details.size()];
				details.toArray(detailArray);

				// mode is a parameter captured by the anonymous callback, so it must not be
				// reassigned in this method.
				String url = HttpModule.buildShoppingOperate(detailArray, mode);

				ApiClient.SimpleApiCallback callback = new ApiClient.SimpleApiCallback(){

					@Override
					public void onAuthFailed(){
						dialog.dismiss();
					}

					@Override
					public void onFailure(int errCode) {
						dialog.dismiss();
						NavigationHelper.startNetErrorForResult(getActivity());
					}

					@Override
					public void onDataError(int errCode, String errMsg) {

						dialog.dismiss();
						if( AppUtils.showDialogForCode(getActivity(), errCode, errMsg) ){
							return;
						}

						Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int code, String msg, Object data) {
						// Opens the cart only after the operation succeeds, so the user sees the
						// lines just added.
						dialog.dismiss();

						//open shopcart
						Intent intent = new Intent(getActivity(), ProfileCartActivity.class);
						startActivity(intent);
					}
				};

				DataRequester dr = new DataRequester(url, callback);
				dr.requestWhenOnline(getActivity());
			}
		};

		DataRequester dr = new DataRequester(url, detailCallback);
		dr.requestWhenOnline(getActivity());
	}

	/**
	 * Loads the shop's contacts and QR image and shows them in the service dialog. belongShopId
	 * must be a decimal integer string, since Integer.parseInt throws otherwise.
	 */
	private void requestShopService(String belongShopId){
		String url = HttpModule.buildShopInformation(belongShopId);

		ApiClient.SimpleApiCallback callback = new ApiClient.SimpleApiCallback(){

			@Override
			public void onAuthFailed() {
			}

			@Override
			public void onFailure(int errCode) {
				NavigationHelper.startNetErrorForResult(getActivity());
			}

			@Override
			public void onDataError(int errCode, String errMsg) {
				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String msg, Object data) {
				JSONObject jsonObj = (JSONObject)data;
				JSONArray shopInfoArr = jsonObj.optJSONArray("shop_info");

				// Each element of "shop_info" becomes one ContactData, in server order.
				List<ContactData> contacts = new ArrayList<ContactData>();
				for(int i = 0; i < shopInfoArr.length(); ++i){
					JSONObject object = shopInfoArr.optJSONObject(i);
					ContactData contact = new ContactData(object);
					contacts.add(contact);
				}

				String qrImageUrl = jsonObj.optString("shop_qrcode");
				// A positive shop id gives customerType 1 and any other value gives 0.
				int customerType = 0;
				if(Integer.parseInt(belongShopId) > 0)
				{
					customerType = 1;
				}

				showServiceDialog(belongShopId, contacts, qrImageUrl, customerType);
			}
		};

		DataRequester dr = new DataRequester(url, callback);
		dr.fetchAndLog();
	}

	/**
	 * Picks the dialog title from the shop id: a positive id gives the shop-service title, and
	 * zero or a negative id gives the custom-service title. customerType1 passed to the dialog is
	 * computed here with the same rule.
	 */
	private void showServiceDialog(String belongShopId, List<ContactData> contacts, String qrImageUrl,final int customerType){

		ShopServiceDialog dialog = new ShopServiceDialog(getActivity(), R.style.AppDialogStyle);

		String customTitle = "";
		int customerType1 = 0;
		if(Integer.parseInt(belongShopId) > 0)
		{
			customTitle = AppUtils.appContext.getString(R.string.str_shop_service);
			customerType1 = 1;
		}
		else
		{
			customTitle = AppUtils.appContext.getString(R.string.str_custom_service);
			customerType1 = 0;
		}

		dialog.setData(contacts, customTitle, qrImageUrl, customerType1, new ShopServiceDialog.OnContactClickListener() {
			@Override
			public void onContactSelected(String phone) {
				// The number is stored first because the permission flow may answer later in
				// onRequestPermissionsResult.
				mPhone = phone;
				makeCallWithPermission();
			}
		});

		dialog.show();
	}

	/**
	 * Asks before deleting; only the right button calls deleteOrder, and the left one does
	 * nothing.
	 */
	private void confirmDelete(final OrderData order){
		TipDialog dialog = new TipDialog(getActivity(), R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
			@Override
			public void onLeftClick() {

			}

			@Override
			public void onRightClick() {
				deleteOrder(order);
			}
		});	

		dialog.setMessage(getString(R.string.str_order_delete_tip))
		.setLeftText(getString(R.string.str_cancel_space)).setRightText(getString(R.string.str_ok_space))
		.show();

	}

	/**
	 * ACTION_CALL dials straight away instead of opening the dialer, which is why CALL_PHONE must
	 * be granted first.
	 */
	private void callPhone(String phoneNum) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + phoneNum));
		startActivity(intent);

	}

	/**
	 * On success, removeOrderById runs with updateImmediately true, which drops the order's page
	 * and everything after it and then reloads those pages.
	 */
	private void deleteOrder(OrderData orderData)
	{
		String url = HttpModule.buildOrderDelete(orderData.getOrderId());

		ApiClient.ApiCallback callback = new ApiClient.ApiCallback(){

			@Override
			public void onFailure(int errCode) {
				NavigationHelper.startNetErrorForResult(getActivity());
			}

			@Override
			public void onDataError(int errCode, String errMsg) {

				if( AppUtils.showDialogForCode(getActivity(), errCode, errMsg) ){
					return;
				}

				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String msg, Object data) {
				Toast.makeText(getActivity(), R.string.DELETE_SUCCESS, Toast.LENGTH_SHORT).show();
				removeOrderById(getActivity(), orderData.getOrderId(), true);
			}
		};

		DataRequester dr = new DataRequester(url, callback);
		dr.requestWhenOnline(getActivity());
	}

	/**
	 * Builds the list in code. The same padding value sets both the inner padding and the divider
	 * height between cards.
	 */
	private void initListView() {

		mListView = new PullToRefreshListView(getActivity());
		int padding = getResources().getDimensionPixelSize(R.dimen.normal_divide);
		mListView.setPadding(padding, padding, padding, padding);
		mListView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.new_board_color)));
		mListView.getRefreshableView().setDividerHeight(padding);

		mListView.getRefreshableView().setVerticalScrollBarEnabled(false);

		// The adapter receives the fragment's own mOrders list, not a copy.
		mAdapter = new OrderAdapter(getActivity(), mOrders);
		mListView.setAdapter(mAdapter);

		// PauseOnScrollListener pauses image loading while scrolling and flinging, and passes each
		// scroll event on to the listener below.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				synchronized(OrdersFragment.this) {

					// Nothing is prefetched once the last page is loaded.
					if ( mPageIndex >= mPageCount ){
						return;
					} 

					if (!mLoadingMore) {
						// firstVisibleItem > 0 requires the user to have scrolled; the load starts
						// when the visible rows come within 4 of the end. Example: first 10,
						// visible 6 and total 20 give 10 + 6 + 4 = 20, which starts an append.
						if (firstVisibleItem > 0 && totalItemCount > 0) { 
							if (firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
								mLoadingMore = true;
								loadOrders(getActivity(), true);
							}
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		}));

		// Pull gestures stay off until the first response lets updatePageState choose a mode.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// isRefresh true lets loadOrders append the next page even when the list is not
				// empty.
				loadOrders(getActivity(), true);
			}
		});    

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// tryAcquireClick is checked so that repeated taps do not open the detail screen
				// more than once.
				if(!AppUtils.tryAcquireClick()){
					return;
				}

				// The position is shifted by one because the pull-to-refresh list puts a header
				// row at position 0, so the first order sits at position 1.
				OrderData orderData = mOrders.get(position-1);

				openOrderDetail(orderData.getOrderId());
			}
		});
	}

	private void makeCallWithPermission() {

		// Runtime permission checks apply from API 23; earlier versions dial straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);

			if (permission != PackageManager.PERMISSION_GRANTED) {
				// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(
						getActivity(),
						new String[]{Manifest.permission.CALL_PHONE},
						10111
						);
			} else {
				callPhone(mPhone);
			}
		} else {
			callPhone(mPhone);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 10111:
			// Dials only when the first result is a grant; an empty result array counts as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callPhone(mPhone);
			} else {
				Toast.makeText(getActivity(), "CALL_PHONE Denied",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		super.onFragmentResult(requestCode, resultCode, data);

		// load now if nothing has been loaded yet
		if (resultCode == 101) {
			if( !mHasLoaded ){
				loadOrders(getActivity(), false);
			}
		}
	}

	/**
	 * Removes the order and every order after it, since those were shifted by one. Pages are
	 * treated as ten orders each. Example: id found at index 23 gives pageIndex 2 and offset 20,
	 * so the entries from index 20 to the end are removed and page 3 is requested next. An unknown
	 * id changes nothing.
	 */
	public void removeOrderById(Context context, long id, boolean updateImmediately) {
		int find = -1;

		for (int i = 0; i < mOrders.size(); ++i) {
			OrderData order = mOrders.get(i);
			if (order.getOrderId() == id) {
				find = i;
				break;
			}
		}

		if (find > -1) {
			int pageIndex = find/10;

			int offset = pageIndex*10;
			int removeTotal = mOrders.size()-offset;
			// Removing at the same offset each time works because the following entries shift down
			// after every removal.
			for(int i = 0; i < removeTotal; i++) {
				try{
					mOrders.remove(offset);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}

			// The immediate path shows the shared loading dialog and counts one pending reload,
			// which finishPendingReload later balances.
			if (updateImmediately) {
				if( null == sLoadingDialog ){
					sLoadingDialog = LoadingDialog.create(context);
				}
				sLoadingDialog.show();

				++sPendingRequests;

				// The old page number is kept so loadNextPage knows how far to reload.
				mLastPageIndex = mPageIndex;
				mPageIndex = pageIndex;
				loadNextPage();
			} else {
				// The deferred path only rewinds the page number and redraws; the next loadOrders
				// with isRefresh true fetches page pageIndex + 1.
				mPageIndex = pageIndex;
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A null argument reloads everything. Otherwise the row with the same order id is replaced in
	 * place; no match leaves the list unchanged. A non-null argument that is not an OrderData
	 * makes the cast throw.
	 */
	public void updateOrder(Serializable data) {
		if (data == null) {
			refresh();
			return;
		}
		OrderData updated = (OrderData) data;
		for (int i = 0; i < mOrders.size(); ++i) {
			if (mOrders.get(i).getOrderId() == updated.getOrderId()) {
				mOrders.set(i, updated);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Requests page mPageIndex + 1 only when the list is empty or isRefresh is true, and no other
	 * load is running. Every callback clears both load flags and ends the pull animation before
	 * doing anything else, so a failure cannot leave the list locked.
	 */
	public void loadOrders(final Context context, boolean isRefresh) {

		if ((mOrders.size() == 0 || isRefresh) && !mLoading) {

			//lock
			mLoading = true;

			String url = HttpModule.buildOrders(orderType, mPageIndex + 1);

			ApiClient.SimpleApiCallback callback = new ApiClient.SimpleApiCallback(){

				@Override
				public void onAuthFailed() {
					mLoadingMore = false;
					if(mListView != null){
						mListView.onRefreshComplete();
					}
					
					// mLoading is cleared even when the view is gone, so later loads still run.
					mLoading = false;
				}
				
				@Override
				public void onFailure(int errCode) {
					mLoadingMore = false;
					if(mListView != null){
						mListView.onRefreshComplete();
					}

					mLoading = false;
					// The error screen opens only while the view exists, because the fragment may
					// have been torn down while the request was in flight.
					if (isViewCreated()) {
						NavigationHelper.startNetErrorForResult(getActivity());
					}
				}

				@Override
				public void onDataError(int errCode, String errMsg) {

					mLoadingMore = false;
					if(mListView != null){
						mListView.onRefreshComplete();
					}

					mLoading = false;

					if( AppUtils.showDialogForCode(getActivity(), errCode, errMsg) ){
						return;
					}

					if (isViewCreated()) {
						Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
					}			
				}

				@Override
				public void onSuccess(int code, String msg, Object data) {
					mLoadingMore = false;
					if(mListView != null){
						mListView.onRefreshComplete();
					}

					mLoading = false;
					// Data arriving after the view is gone is dropped, and mHasLoaded stays false.
					if (isViewCreated()) {
						mHasLoaded = true;

						try {
							JSONObject jsonObj = (JSONObject) data;
							// Paging state is updated before the orders are appended, so the pull
							// mode matches the server's page numbers.
							updatePageState(jsonObj.getInt("page_count"), jsonObj.getInt("page_index"));

							JSONArray arr = jsonObj.getJSONArray("orders");

							for (int i = 0; i < arr.length(); ++i) {

								JSONObject orderObj = arr.getJSONObject(i);

								OrderData orderData = new OrderData(
										orderObj);
								mOrders.add(orderData);
							}

							mAdapter.notifyDataSetChanged();

						} 
						catch (Exception ex) {
							// A missing key or a wrong type stops the append at that point, and
							// rows added before it stay.
							ex.printStackTrace();
						}
					}
				}
			};

			DataRequester dr = new DataRequester(url, callback);
			dr.requestWhenOnline(getActivity());
		}
		else {
			// The pull animation must still be stopped when the load is refused, or the spinner
			// would stay on screen.
			if(mListView != null){
				mListView.onRefreshComplete();
			}
		}
	}

	@Override
	public void onReceiveData(Object arg) {
		super.onReceiveData(arg);
		refresh();
	}

	public void setNeedRefresh(boolean need) {
		mNeedRefreshOnAttach = need;
	}

	public void setOrderType(int type){
		this.orderType = type;
	}

	/**
	 * Resets to page 0, clears the rows and redraws so the old rows disappear before the request.
	 * It is skipped while a load is in flight. mPageCount is left as it is until the next response
	 * replaces it.
	 */
	public void refresh() {
		if( !mLoading ){
			mPageIndex = 0;
			mOrders.clear();		
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			loadOrders(getActivity(), true);
		}
	}

	/**
	 * Redraws with whatever has been reloaded. The shared dialog closes only when the last pending
	 * reload finishes, and the count is clamped at zero.
	 */
	private void finishPendingReload() {
		mAdapter.notifyDataSetChanged();

		if (--sPendingRequests <= 0) {
			sLoadingDialog.dismiss();

			sLoadingDialog = null;
			sPendingRequests = 0;
		}
	}

	/**
	 * Reloads pages one at a time after removeOrderById, each success calling this method again.
	 * It stops when mPageIndex passes mLastPageIndex or reaches page_count. Example: rewound to 2
	 * with an old value of 4, it requests pages 3, 4 and 5, unless page_count stops it earlier.
	 */
	public void loadNextPage() {

		if ( mPageIndex > mLastPageIndex || mPageIndex >= mPageCount ) {
			finishPendingReload();
			return;
		}

		if( !mLoading ){
			mLoading = true;

			String url = HttpModule.buildOrders(orderType, mPageIndex + 1);

			ApiClient.SimpleApiCallback callback = new ApiClient.SimpleApiCallback(){

				@Override
				public void onAuthFailed() {
					mLoading = false;
					finishPendingReload();
				}
				
				@Override
				public void onFailure(int errCode) {
					mLoading = false;
					finishPendingReload();
				}

				@Override
				public void onDataError(int errCode, String errMsg) {

					mLoading = false;
					finishPendingReload();

					// The dialog is closed before the error is shown, so the loading dialog does
					// not stay above it.
					AppUtils.showDialogForCode(getActivity(), errCode, errMsg);
				}

				@Override
				public void onSuccess(int code, String msg, Object data) {
					mLoading = false;
					if (isViewCreated()) {
						try {
							JSONObject jsonObj = (JSONObject) data;
							updatePageState(jsonObj.getInt("page_count"), jsonObj.getInt("page_index"));

							JSONArray arr = jsonObj.getJSONArray("orders");

							for (int i = 0; i < arr.length(); ++i) {

								JSONObject orderObj = arr.getJSONObject(i);

								OrderData orderData = new OrderData(
										orderObj);
								mOrders.add(orderData);
							}

							// Recursing here keeps the reloads in order, because each page must
							// arrive before the next one is requested.
							loadNextPage();

						} 
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}					
				}
			};

			DataRequester dr = new DataRequester(url, callback);
			dr.requestWhenOnline(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list is rebuilt each time the view is created and the new instance becomes the
		// fragment's root view.
		initListView();
		return mListView;
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);

		// loadOrders is called with isRefresh false, so it fetches only when the list is empty.
		if (mNeedRefreshOnAttach) {
			loadOrders(context, false);
			mNeedRefreshOnAttach = false;
		}
	}

	/**
	 * Renders each order as a card. It reads the list it was given, which is the fragment's own
	 * mOrders.
	 */
	private class OrderAdapter extends BaseAdapter {
		private DisplayImageOptions mImageOptions;
		private ImageLoader mImageLoader;

		private Context mContext;
		private List<OrderData> mOrders;

		public OrderAdapter(Context context, List<OrderData> orders) {
			mContext = context;
			mOrders = orders;

			// Shows a stub while loading and an error image on failure. Images are cached in
			// memory and on disk, and RGB_565 is used to use less memory per bitmap.
			mImageOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.img_loading)
			.showImageOnFail(R.drawable.img_error)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

			mImageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			return mOrders.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, so ids are not stable across changes to the
			// list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final OrderData orderData = mOrders.get(position);

			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = convertView;

			// Rows are inflated and their views looked up only once; recycled rows reuse the
			// ViewHolder kept in the tag.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_orders, parent, false);

				ViewHolder holder = new ViewHolder();

				holder.shopName = (TextView) view.findViewById(R.id.tv_orders_shop);
				holder.serviceType = (TextView) view.findViewById(R.id.tv_shop_service);
				holder.dateView = (TextView) view.findViewById(R.id.tv_orders_date);
				holder.deliveryView = (TextView) view.findViewById(R.id.tv_orders_right1);
				holder.statusView = (TextView) view.findViewById(R.id.tv_orders_right2);
				holder.payTypeView = (TextView) view.findViewById(R.id.tv_orders_right_paytype);
				holder.itemsContainer = (UILinearLayout) view.findViewById(R.id.ll_orders_inner);
				holder.againButton = (TextView) view.findViewById(R.id.tv_orders_again);
				AppUtils.expandTouchArea(holder.againButton, new Rect(50, 50, 50, 100));

				holder.deleteButton = (TextView) view.findViewById(R.id.tv_orders_delete);
				holder.totalView = (TextView) view.findViewById(R.id.tv_orders_total1);
				holder.extraTotalView = (TextView) view.findViewById(R.id.tv_orders_total2);
				holder.extraFeeView = (TextView) view.findViewById(R.id.tv_orders_total3);


				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();


			holder.shopName.setText(orderData.getShopName());

			String shopServiceString = "";
			// A belong-shop id of 0 labels the row as custom service, and any other value labels
			// it as shop service.
			if(Integer.parseInt(String.valueOf(orderData.getBelongShopId())) == 0)
			{
				shopServiceString = mContext.getString(R.string.str_custom_service);
			}
			else
			{
				shopServiceString = mContext.getString(R.string.str_shop_service);
			}
			holder.serviceType.setText(shopServiceString);

			holder.serviceType.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if(!AppUtils.tryAcquireClick()){
						return;
					}

					requestShopService(String.valueOf(orderData.getBelongShopId()));
				}
			});

			String date = orderData.getOrderDate();
			// Keeps only the text before the first space. The date must contain a space, since
			// substring(0, -1) throws otherwise.
			String shortDate = date.substring(0, date.indexOf(" "));

			holder.dateView.setText(shortDate);
			holder.deliveryView.setText(AppUtils.getDeliveryText(mContext, orderData.getDeliveryType()));
			holder.statusView.setText(orderData.getOrderStatusDesc());
			holder.payTypeView.setText(orderData.getPaytypeStatusDesc());

			// Recycled rows still hold the previous order's item views, so they are cleared before
			// the lines are rebuilt.
			holder.itemsContainer.removeAllViews();
			List<OrderDetailData> orderDetail = orderData.getOrderDetail();

			int tiaoCount = 0;

			for (int i = 0; i < orderDetail.size(); ++i) {

				// option and orderDetailData are the same element, read through OptionData and
				// OrderDetailData.
				final OptionData option = orderDetail.get(i);
				final OrderDetailData orderDetailData = orderDetail.get(i);

				// The lines counted here pick the "about" total formats below when the order is
				// not yet checked.
				if (orderDetailData.getTiaoNumber() > 0) {
					++tiaoCount;
				}

				// A fresh child is inflated for each line, and its UI attributes are applied
				// before it is added.
				UIRelativeLayout child = (UIRelativeLayout)inflater.inflate(R.layout.item_order_inner, holder.itemsContainer, false);
				child.getUIAttr().updateViewLayoutAttrs(child);
				holder.itemsContainer.addView(child);

				TextView tvTitle = (TextView)child.findViewById(R.id.tv_product_title);

				tvTitle.setText(option.getProName());

				TextView tvDefineID = (TextView)child.findViewById(R.id.tv_product_definedid);
				tvDefineID.setText(option.getDefinedId());

				TextView tvPrice = (TextView) child.findViewById(R.id.tv_product_price);
				TextView tvPrice1 = (TextView) child.findViewById(R.id.tv_product_price1);

				String unitPrice = getString(R.string.product_price_fmt1);
				String unitPriceStr = String.format(unitPrice, AppUtils.formatTwoDecimals(option.getPrice()));
				
				SpannableString unitPriceSpan = new SpannableString(unitPriceStr);

				int textSize = NumberUtils.roundToInt(UIAttr.getUIScale(getResources().getString(R.string.normal_text_size)));

				// The size span covers every character except the first and the last two. Example:
				// an 8-character price string gets the size on indexes 1 to 5.
				unitPriceSpan.setSpan(new AbsoluteSizeSpan(textSize), 1, unitPriceSpan.length()-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				tvPrice.setText(unitPriceSpan);

				tvPrice1.setVisibility(View.GONE);

				TextView tvCount = (TextView) child.findViewById(R.id.tv_product_count);

				// Lines with a positive tiao number show it with the quantity, using the exact
				// format once the order is checked; other lines show the quantity with one
				// decimal.
				if (option.getTiaoNumber() > 0) {
					String fmt = "";
					
					if ( !orderData.orderChecked() ){
						fmt = mContext.getString(R.string.product_tiao_num_fmt);
						fmt = String.format(fmt, option.getTiaoNumber(),
								AppUtils.formatNoDecimals(option.getNumber()), orderDetailData.getUnitName());
					}
					else{
						fmt = mContext.getString(R.string.product_tiao_num_fmt_exact);
						fmt = String.format(fmt, option.getTiaoNumber(),
								AppUtils.formatNoDecimals(option.getNumber()), orderDetailData.getUnitName());
					}

					tvCount.setText(fmt);
				} 
				else {
					String fmt = OrdersFragment.this
							.getString(R.string.product_knit_num_fmt);

					tvCount.setText(String.format(fmt,
							AppUtils.formatOneDecimal(option.getNumber()), orderDetailData.getUnitName()));

				}

				TextView tv_cut_fee = (TextView) child.findViewById(R.id.tv_order_cfm_sample_cut_fee);
				TextView tv_cut_fee_delete = (TextView) child.findViewById(R.id.tv_order_cfm_sample_cut_fee_delete);

				UIImageView ivSampleImg = (UIImageView)child.findViewById(R.id.iv_sample_image);

				// All three fee views start hidden, and only the branch below that matches the
				// line makes any of them visible.
				tv_cut_fee.setVisibility(View.GONE);
				tv_cut_fee_delete.setVisibility(View.GONE);
				ivSampleImg.setVisibility(View.GONE);
				
				String cutFeeFmt = mContext.getResources().getString(R.string.product_price_fmt_sample_cut_new);

				// A line with no-score flag 0 is handled by its rights id; a flag of 1 shows the
				// plain sample cut fee; any other flag shows nothing.
				if(orderDetailData.getIsNoScoreCustomer() == 0){

					if(orderDetailData.getRightsId() == 0){

						// Equal charged and needed fees show nothing. Otherwise a charged fee of 0
						// shows the doubled needed fee struck through. Example: needed fee 5 and
						// quantity 3 give 10 each and 30 in all. A nonzero charged fee that
						// differs shows nothing.
						if(orderDetailData.getOrderSampleCutFee() - orderDetailData.getOrderNeedSampleCutFee() == 0){

							tv_cut_fee.setVisibility(View.GONE);
							tv_cut_fee_delete.setVisibility(View.GONE);

							ivSampleImg.setVisibility(View.GONE);						
						}
						else{

							if(orderDetailData.getOrderSampleCutFee() == 0){

								tv_cut_fee.setVisibility(View.GONE);	
								tv_cut_fee_delete.setVisibility(View.VISIBLE);

								ivSampleImg.setVisibility(View.GONE);

								double cutFee = orderDetailData.getOrderNeedSampleCutFee()*2;

								double totalCutFee = cutFee*option.getNumber();

								tv_cut_fee_delete.setText(String.format(cutFeeFmt, AppUtils.formatTwoDecimals(totalCutFee), AppUtils.formatTwoDecimals(cutFee)));
								tv_cut_fee_delete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);							
							}
						}
					}
					else if(orderDetailData.getRightsId() == 1){

						tv_cut_fee_delete.setVisibility(View.GONE);	
						tv_cut_fee.setVisibility(View.VISIBLE);

						ivSampleImg.setVisibility(View.GONE);

						// Total fee is the unit fee times the quantity, for example 4 × 3 = 12.
						double deductCutFee = orderDetailData.getSampleCutFee();

						double totalCutFee = deductCutFee*option.getNumber();

						String cutFeeContent = String.format(cutFeeFmt, AppUtils.formatTwoDecimals(totalCutFee), AppUtils.formatTwoDecimals(deductCutFee));
						tv_cut_fee.setText(cutFeeContent);
					}
					else if(orderDetailData.getRightsId() == 2){//half cut fee deducted

						ivSampleImg.setVisibility(View.VISIBLE);
						ivSampleImg.setBackgroundResource(R.mipmap.icon_sample_cut_half);

						tv_cut_fee_delete.setVisibility(View.GONE);	
						tv_cut_fee.setVisibility(View.VISIBLE);

						// The half badge is shown with the paid total as fee times quantity and
						// the unit as twice the fee. Example: fee 4 and quantity 3 show 12 and 8.
						double oldCutFee = orderDetailData.getSampleCutFee()*2;
						double deductCutFee = orderDetailData.getSampleCutFee();

						double payTotal = deductCutFee*option.getNumber();

						String cutFeeContent = String.format(cutFeeFmt, AppUtils.formatTwoDecimals(payTotal), AppUtils.formatTwoDecimals(oldCutFee));
						tv_cut_fee.setText(cutFeeContent);					
					}
					else if(orderDetailData.getRightsId() == 3){//all cut fee deducted

						ivSampleImg.setVisibility(View.VISIBLE);
						ivSampleImg.setBackgroundResource(R.mipmap.icon_sample_cut_all);

						tv_cut_fee.setVisibility(View.GONE);	
						tv_cut_fee_delete.setVisibility(View.VISIBLE);

						// Built like the zero-fee case of rights id 0: the doubled needed fee is
						// struck through next to the full badge.
						double cutFee = orderDetailData.getOrderNeedSampleCutFee()*2;

						double totalCutFee = cutFee*option.getNumber();

						tv_cut_fee_delete.setText(String.format(cutFeeFmt, AppUtils.formatTwoDecimals(totalCutFee), AppUtils.formatTwoDecimals(cutFee)));
						tv_cut_fee_delete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
					}
					else{

						tv_cut_fee.setVisibility(View.GONE);
						tv_cut_fee_delete.setVisibility(View.GONE);

						ivSampleImg.setVisibility(View.GONE);						
					}
				}
				else{
					if(orderDetailData.getIsNoScoreCustomer() == 1){

						tv_cut_fee_delete.setVisibility(View.GONE);	
						tv_cut_fee.setVisibility(View.VISIBLE);

						ivSampleImg.setVisibility(View.GONE);

						double deductCutFee = orderDetailData.getSampleCutFee();

						double totalCutFee = deductCutFee*option.getNumber();

						String cutFeeContent = String.format(cutFeeFmt, AppUtils.formatTwoDecimals(totalCutFee), AppUtils.formatTwoDecimals(deductCutFee));
						tv_cut_fee.setText(cutFeeContent);
					}		
				}

				RoundAngleImageView ivPreview = (RoundAngleImageView) child
						.findViewById(R.id.iv_product_preview);

				String url = HttpModule.getProductSmallImageUrl(option.getFileName());

				// The image loader fills the preview asynchronously, using the shared options and
				// the app-wide listener.
				mImageLoader.displayImage(url, ivPreview, mImageOptions, AppUtils.getImageListener());

				View bottomLine = child.findViewById(R.id.line_product_bottom);

				// Only the last line gets a 1dp bottom rule in the line color, which closes off
				// the group of items.
				if (i == orderDetail.size() - 1) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomLine
							.getLayoutParams();
					params.height = getResources().getDimensionPixelSize(R.dimen.value_1dp);
					bottomLine.setLayoutParams(params);

					bottomLine.setBackgroundResource(R.color.new_line_color);
				}

				View tvOption = child
						.findViewById(R.id.tv_product_option);
				tvOption.setVisibility(View.GONE);
			}

			// orderType is fragment-wide, so every row shows the same buttons. Type 4 also sets an
			// alternate label, and type 5 keeps the label from the layout.
			if ( orderType == 4 || orderType == 5) {
				if( orderType == 4 ){
					holder.againButton.setText(R.string.str_order_again1);
				}			
				holder.againButton.setVisibility(View.VISIBLE);			
				holder.againButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if(!AppUtils.tryAcquireClick()){
							return;
						}

						showAgainDialog(orderData);
					}
				});
			}
			else{
				// The else branches hide the buttons and make them unclickable, because recycled
				// rows may still have them turned on.
				holder.againButton.setClickable(false);
				holder.againButton.setVisibility(View.GONE);	
			}

			if( orderType == 5){	
				holder.deleteButton.setVisibility(View.VISIBLE);

				holder.deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if(!AppUtils.tryAcquireClick()){
							return;
						}

						confirmDelete(orderData);
					}
				});			
			}
			else
			{
				holder.deleteButton.setClickable(false);
				holder.deleteButton.setVisibility(View.GONE);	
			}

			double ordermoney = orderData.getOrderMoney();//all order money
			double orderDiscount = orderData.getOrderDiscount();
			double deliveryCost = orderData.getDeliveryCost();
			orderData.getOrderPay();
			double orderPorcess = orderData.getProcessCost();

			boolean hasDiscount = false;
			// A discount counts only when it is above 0.0001 and differs from the order money by
			// more than 0.0001. Example: money 100 and discount 90 give two lines, 100 and then 90
			// plus delivery and process costs.
			if ( !(orderDiscount <= 0.0001)
					&& !(Math.abs(ordermoney - orderDiscount) <= 0.0001)) {
				hasDiscount = true;
			}

			String totalFmt = "";

			if (hasDiscount) {
				holder.extraTotalView.setVisibility(View.VISIBLE);

				// Unchecked orders with tiao lines use the "about" formats, as their totals are
				// estimates.
				if ( !orderData.orderChecked() && tiaoCount > 0) {
					holder.totalView.setText(String.format(
							OrdersFragment.this
									.getString(R.string.str_order_total_fmt1_about),
							String.valueOf(orderDetail.size()),
							AppUtils.formatTwoDecimals(ordermoney)));

					totalFmt = OrdersFragment.this
							.getString(R.string.str_order_total_fmt3_about);
					totalFmt = String.format(totalFmt,
							AppUtils.formatTwoDecimals(orderDiscount
							+ deliveryCost + orderPorcess));
					holder.extraTotalView.setText(totalFmt);

				} 
				else {
					holder.totalView.setText(String.format(
							OrdersFragment.this
									.getString(R.string.str_order_total_fmt1),
							String.valueOf(orderDetail.size()),
							AppUtils.formatTwoDecimals(ordermoney)));

					totalFmt = OrdersFragment.this
							.getString(R.string.str_order_total_fmt3);
					totalFmt = String.format(totalFmt,
							AppUtils.formatTwoDecimals(orderDiscount
							+ deliveryCost + orderPorcess));
					holder.extraTotalView.setText(totalFmt);

				}
			}
			else {
				holder.extraTotalView.setVisibility(View.GONE);

				if ( !orderData.orderChecked() && tiaoCount > 0) {
					totalFmt = OrdersFragment.this
							.getString(R.string.str_order_total_fmt1_about);
					// With no discount, one line shows the money plus delivery and process costs.
					// Example: 100 + 8 + 2 shows 110.
					totalFmt = String.format(totalFmt,
							String.valueOf(orderDetail.size()),
							AppUtils.formatTwoDecimals(ordermoney
							+ deliveryCost + orderPorcess));

					holder.totalView.setText(totalFmt);
				}
				else {
					totalFmt = OrdersFragment.this
							.getString(R.string.str_order_total_fmt1);
					totalFmt = String.format(totalFmt,
							String.valueOf(orderDetail.size()),
							AppUtils.formatTwoDecimals(ordermoney
							+ deliveryCost + orderPorcess));
					holder.totalView.setText(totalFmt);
				}
			}

			// Picks the extra-fee note from whether each cost reaches 0.0001: process only,
			// delivery only, both, or none. Example: process 0 and delivery 8 use the second
			// format with 8.
			if ( orderPorcess >= 0.0001 && deliveryCost < 0.0001 ) {
				holder.extraFeeView.setVisibility(View.VISIBLE);

				String extraFmt1 = OrdersFragment.this
						.getString(R.string.str_order_extra_fmt1);
				extraFmt1 = String
						.format(extraFmt1, AppUtils.formatTwoDecimals(orderPorcess));
				holder.extraFeeView.setText(extraFmt1);
			}
			else if ( orderPorcess < 0.0001 && deliveryCost >= 0.0001 ) {
				holder.extraFeeView.setVisibility(View.VISIBLE);

				String extraFmt2 = OrdersFragment.this
						.getString(R.string.str_order_extra_fmt2);
				extraFmt2 = String.format(extraFmt2,
						AppUtils.formatTwoDecimals(deliveryCost));
				holder.extraFeeView.setText(extraFmt2);
			}
			else if ( orderPorcess >= 0.0001 && deliveryCost >= 0.0001 ) {
				holder.extraFeeView.setVisibility(View.VISIBLE);

				String extraFmt3 = OrdersFragment.this
						.getString(R.string.str_order_extra_fmt3);
				extraFmt3 = String.format(extraFmt3,
						AppUtils.formatTwoDecimals(orderPorcess),
						AppUtils.formatTwoDecimals(deliveryCost));
				holder.extraFeeView.setText(extraFmt3);
			}
			else {
				holder.extraFeeView.setVisibility(View.GONE);
			}

			return view;
		}

		/**
		 * Holds the row's views found at inflation, so getView does not search the layout again on
		 * each bind.
		 */
		private class ViewHolder {
			public TextView shopName;
			public TextView serviceType;
			public TextView dateView;
			public TextView deliveryView;
			public TextView statusView;
			public TextView payTypeView;
			public UILinearLayout itemsContainer;
			public TextView againButton;
			public TextView deleteButton;
			public TextView totalView;
			public TextView extraTotalView;
			public TextView extraFeeView;
		}	
	}
}
