/*
 * Shows a paged list of online payment records with pull-down refresh and pull-up load-more.
 * initViews sets up the list, adapter and to-top button, then issues the first request. refresh
 * resets the page counters on a pull-down and asks requestPayList for page currentPage + 1. The
 * response handler stores page_index and page_count through updatePages, then clears or appends
 * OrderData2 rows in payList, which the adapter shares. onRequestFinished finally clears the
 * loading flags and notifies the adapter. A scroll listener shows the to-top button past two
 * screen heights and sets loadingMore near the list's end.
 */
package cn.bribetec.mby.frames;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpRequestSender;
import cn.bribetec.mby.common.JsonApiClient;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.ShopJsonBuilder;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.OrderData2;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlinePayActivity extends UMBaseActivity implements
		View.OnClickListener, Observer {

	private PullToRefreshListView listView = null;
	private PayListAdapter adapter = null;

	/**
	 * The same list object the adapter reads, so clearing or appending here changes the rows shown
	 * after notifyDataSetChanged.
	 */
	private List<OrderData2> payList = new ArrayList<OrderData2>();

	private UIImageView toTopButton;
	/**
	 * Display height in pixels taken once in initViews; it sets the to-top button threshold.
	 */
	private int screenHeight;
	/**
	 * Page saved by a pull-down refresh so a failed refresh can put it back; 0 means nothing is
	 * saved.
	 */
	private int lastPage = 0;
	/**
	 * Last page index taken from a response, 0 before any; each request asks for currentPage + 1.
	 */
	private int currentPage = 0;
	/**
	 * Starts at Integer.MAX_VALUE so the scroll check currentPage >= totalPages cannot pass before
	 * the first response supplies page_count.
	 */
	private int totalPages = Integer.MAX_VALUE;
	private boolean pendingRequest = false;
	private boolean hasLoaded = false;
	/**
	 * Set by the scroll listener near the end of the list and cleared when any request finishes.
	 */
	private boolean loadingMore = false;

	/**
	 * True from a pull-down until its response arrives; it tells the response handler to drop old
	 * rows before adding new ones.
	 */
	private boolean refreshing = false;

	private void handleIntent(Intent intent) {

	}

	private void initViews() {

		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_online_pay);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

			@Override
			public void onLeftClick(View v) {
				OnlinePayActivity.this.finish();
			}

			@Override
			public void onRightClick(View v, boolean checked) {

			}
		});

		listView = (PullToRefreshListView) findViewById(R.id.lv_online_pay);
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		toTopButton = (UIImageView) findViewById(R.id.iv_btn_toTop);
		toTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// post runs the jump on the list's UI queue, after any layout work already
				// pending.
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.getRefreshableView()
								.setSelection(0);
					}
				});
			}
		});

		adapter = new PayListAdapter(this, payList);
		listView.setAdapter(adapter);

		// PauseOnScrollListener pauses image loading while scrolling and flinging (the two true
		// flags) and forwards each scroll event to the inner listener.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Holds the activity's monitor while the paging fields are read and loadingMore is
				// written.
				synchronized (OnlinePayActivity.this) {
					updateToTopButton();

					// Once the last page has been loaded, loadingMore is no longer set.
					if (currentPage >= totalPages)
						return;

					if (!loadingMore && firstVisibleItem > 0
							&& totalItemCount > 0) {
						int totalLoadedItemsCount = firstVisibleItem
								+ visibleItemCount;
						// Example: first visible 10, 8 visible, 22 total: 10 + 8 + 4 = 22 >= 22,
						// so loadingMore becomes true; with 23 total it stays false.
						if (totalLoadedItemsCount + 4 >= totalItemCount) {
							loadingMore = true;
						}
					}
				}
			}
		}));
		// Both pull directions start enabled; updatePages narrows this to pull-from-start when a
		// single page holds everything.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh(false);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!AppUtils.tryAcquireClick())
					return;
			}
		});

		ILoadingLayout proxy = listView.getLoadingLayoutProxy();
		proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
		proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
		proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));

		// The first load is a pull-down style refresh, so it requests page 1.
		refresh(true);
	}

	@Override
	public void update(Observable observable, Object data) {

	}

	/**
	 * Example: with currentPage 3, a pull-down saves lastPage 3, resets to 0 and requests page 1;
	 * a pull-up leaves currentPage at 3 and requests page 4.
	 */
	public void refresh(boolean toTop) {
		if (toTop) {
			lastPage = currentPage;
			currentPage = 0;
			refreshing = true;
			hasLoaded = false;
		}
		requestPayList(currentPage + 1);
	}

	private void requestPayList(int pageIndex) {
		// The page-index JSON is parsed by Gson into a string map that HttpRequestSender sends as
		// request parameters.
		String levelInfoJSON = ShopJsonBuilder.buildPageIndexJson(pageIndex);
		Gson gson = new Gson();
		HashMap<String, String> root = new HashMap<String, String>();
		Map<String, String> map = gson.fromJson(levelInfoJSON.toString(), root
				.getClass());
		// Final copy for the callback; it becomes the page index when the server returns an empty
		// list.
		final int page = pageIndex;
		HttpRequestSender sdk = new HttpRequestSender(map, "trade/online",
				"get", true, new JsonApiClient.LegacyJsonCallback() {
					@Override
					public void onFailure(int resultCode) {
						// onRequestFinished(false) puts back the saved page before refreshing is
						// cleared, so a later pull-up response does not wipe the rows.
						onRequestFinished(false);
						if (refreshing) {
							refreshing = false;
						}
						// A request failure opens the network error screen for a result.
						NavigationHelper.startNetErrorForResult(OnlinePayActivity.this);
					}
					
					@Override
					public void onDataError(int errNo, String errMsg) {
						// The server's error message is shown and the saved page is restored just
						// as for a failure.
						onRequestFinished(false);
						if (refreshing) {
							refreshing = false;
						}
						
						Toast.makeText(OnlinePayActivity.this,
								errMsg, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int code, String msg,
							Object obj) {
						try {
							JSONObject jsonObj = (JSONObject) obj;
							JSONArray pageList = jsonObj.getJSONArray("list");
							// An empty list while currentPage is below 2 shows the "no online pay"
							// toast, clears the old rows on a refresh and finishes the request
							// without reading paging.
							if (pageList.length() == 0 && currentPage < 2) {
								// Here currentPage is read at response time, so after a pull-down
								// it is 0 and any empty reply takes this branch.
								Toast.makeText(OnlinePayActivity.this, R.string.str_no_online_pay, Toast.LENGTH_SHORT)
										.show();
								if (refreshing) {
									payList.clear();
									refreshing = false;
								}
								onRequestFinished(true);
								return;
							}
							// Example: on a pull-up from page 2 asking for page 3, an empty list
							// makes index 3; a non-empty list uses the server's page_index.
							int index = pageList.length() == 0 ? page
									: jsonObj.getInt("page_index");
							int total = jsonObj.getInt("page_count");
							updatePages(total, index);
							// Old rows are cleared only after page_index and page_count parse; if
							// parsing throws, the old rows stay and refreshing remains true.
							if (refreshing) {
								payList.clear();
								refreshing = false;
							}
							// Rows are appended in server order after any clearing, so a pull-up
							// extends the list and a refresh replaces it.
							for (int i = 0; i < pageList.length(); i++) {
								JSONObject obj1 = pageList.getJSONObject(i);
								OrderData2 order = new OrderData2(obj1);
								payList.add(order);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Also reached after a caught JSONException, so the list finishes loading
						// even when the response could not be parsed.
						onRequestFinished(true);
					}
				});
		sdk.sendRequest(OnlinePayActivity.this, "get");
	}

	/**
	 * Holds the activity's payList by reference rather than a copy; item ids are simply row
	 * positions.
	 */
	private class PayListAdapter extends BaseAdapter {
		private Context context;
		private List<OrderData2> items;

		public PayListAdapter(Context context, List<OrderData2> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderData2 item = items.get(position);
			LayoutInflater inflater = LayoutInflater.from(context);
			ViewHolder viewHolder;

			// A new row inflates the layout once and caches its TextViews in the tag; a recycled
			// row reuses that cached holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_online_pay,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.orderId = (TextView) convertView
						.findViewById(R.id.tv_orderid);
				viewHolder.cusName = (TextView) convertView
						.findViewById(R.id.tv_cusname);
				viewHolder.company = (TextView) convertView
						.findViewById(R.id.tv_company);
				viewHolder.totalOrderMoney = (TextView) convertView
						.findViewById(R.id.tv_total_order_money);
				viewHolder.totalFee = (TextView) convertView
						.findViewById(R.id.tv_total_fee);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.tv_time);
				viewHolder.tradeName = (TextView) convertView
						.findViewById(R.id.tv_trade_name);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Each getter result goes through String.valueOf before it fills its string resource's
			// format template, so a null object shows as "null".
			viewHolder.orderId.setText(String.format(
					context.getString(R.string.online_pay_orderid),
					String.valueOf(item.getOrderId())));
			viewHolder.cusName.setText(String.format(
					context.getString(R.string.online_pay_cusname),
					String.valueOf(item.getCustomerName())));
			viewHolder.company.setText(String.format(
					context.getString(R.string.online_pay_company),
					String.valueOf(item.getCompany())));
			viewHolder.totalOrderMoney.setText(String.format(
					context.getString(R.string.online_pay_total_order_money),
					String.valueOf(item.getTotalMoney())));
			viewHolder.totalFee.setText(String.format(
					context.getString(R.string.online_pay_total_fee),
					String.valueOf(item.getTotalFee())));
			viewHolder.time.setText(String.format(
					context.getString(R.string.online_pay_time),
					String.valueOf(item.getTime())));
			viewHolder.tradeName.setText(String.format(
					context.getString(R.string.online_pay_trade_name),
					String.valueOf(item.getTradeName())));

			return convertView;
		}

		private class ViewHolder {
			public TextView orderId;
			public TextView cusName;
			public TextView company;
			public TextView totalOrderMoney;
			public TextView totalFee;
			public TextView time;
			public TextView tradeName;
		}
	}

	@Override
	public void onClick(View v) {
		// When AppUtils.tryAcquireClick returns false the click is dropped.
		if (!AppUtils.tryAcquireClick())
			return;

	}

	/**
	 * On every completion this clears loadingMore and calls listView.onRefreshComplete(). If a refresh failed, it
	 * restores the saved page. For example, lastPage 3 puts currentPage back to 3, so the next
	 * pull-up asks for page 4. lastPage 0 means nothing to restore.
	 */
	public void onRequestFinished(boolean success) {
		loadingMore = false;
		listView.onRefreshComplete();
		if (success) {
			hasLoaded = true;
			// Clearing lastPage here stops a later failure from restoring a page from an older
			// refresh.
			lastPage = 0;
			adapter.notifyDataSetChanged();
		} else if (lastPage > 0) {
			currentPage = lastPage;
			lastPage = 0;
		}
	}

	/**
	 * Estimates pixels scrolled by assuming every row is as tall as the first visible child.
	 * Example: first visible position 5, child top -30, height 100 gives 30 + 500 = 530; an empty
	 * list gives 0.
	 */
	public int getScrollOffset() {
		View view = listView.getRefreshableView().getChildAt(0);
		if (view == null)
			return 0;
		int firstIndex = listView.getRefreshableView()
				.getFirstVisiblePosition();
		return -view.getTop() + firstIndex * view.getHeight();
	}

	/**
	 * Example: total 5, current 2 keeps both pull directions; total 1, current 1 allows pull-down
	 * only; total 3, current 3 leaves the mode as it was; current 4, total 3 also shows a toast.
	 */
	private void updatePages(int total, int current) {
		totalPages = total;
		currentPage = current;
		if (currentPage < totalPages) {
			listView.setMode(PullToRefreshBase.Mode.BOTH);
			return;
		}
		if (currentPage < 2) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			return;
		}
		if (currentPage > totalPages) {
			Toast.makeText(this, R.string.str_product_no_recommend_products,
					Toast.LENGTH_SHORT).show();
		}
	}

	public void updateToTopButton() {
		int distance = getScrollOffset();
		// Example: with a 1920-pixel screen the button appears once the offset reaches 3840.
		if (distance >= 2 * screenHeight) {
			toTopButton.setVisibility(View.VISIBLE);
		} else {
			toTopButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_online_pay);
		// initViews also sends the first list request.
		initViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The list is not reloaded when a new intent arrives here.
		handleIntent(intent);
	}
}
