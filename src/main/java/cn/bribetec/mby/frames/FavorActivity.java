/*
 * Shows the user's collected products in a pull-to-refresh grid, fetched page by page from the
 * server. loadPage sets the paging fields and calls requestFavors, whose callback parses the
 * products array into searchDataList, moves pageIndex and pageCount through updatePagingMode, and
 * ends in onLoadComplete. onLoadComplete refreshes the adapter, or on failure restores the page
 * index saved before a refresh. The grid starts with pulling disabled and gets a pull mode only
 * once a response arrives.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.SearchAdapter;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.SearchData;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavorActivity extends UMBaseActivity {
	/**
	 * Handed to SearchAdapter by reference in initViews, so clearing or appending here is what the
	 * grid shows after notifyDataSetChanged.
	 */
	private ArrayList<SearchData> searchDataList = new ArrayList<>();
	private SearchAdapter adapter;
	private PullToRefreshGridView gridView;
	/**
	 * Page index from before a first-page reload, put back by onLoadComplete(false); 0 means
	 * nothing to restore.
	 */
	private int savedPageIndex = 0;
	/**
	 * Last page reported as loaded, 1-based once a response arrives and 0 right after
	 * loadPage(true); each request asks for this plus 1.
	 */
	private int pageIndex = 0;
	/**
	 * Integer.MAX_VALUE until the first response, so the scroll listener's pageIndex >= pageCount
	 * test cannot stop paging early.
	 */
	private int pageCount = Integer.MAX_VALUE;
	private boolean pendingLoad = false;
	/**
	 * Set by onLoadComplete(true) and cleared by loadPage(true); onActivityResult reloads only
	 * while it is false.
	 */
	private boolean loaded = false;
	private boolean loadingMore = false;
	/**
	 * True from loadPage(true) until a reply; while set, the next successful page replaces the
	 * list instead of appending to it.
	 */
	private boolean refreshing = false;
	private int screenHeight;
	/**
	 * Passed as the recommend id to buildCollectList and never changed here, so every request uses
	 * 0.
	 */
	private int favorType = 0;

	private UIImageView toTopButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy; the two must stay together.
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_favor);
		initViews();
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Stores the server totals and picks the pull mode. For example, total 3 at page 1 gives BOTH;
	 * total 1 at page 1 gives PULL_FROM_START; total 2 at page 3 shows the no-more-products toast
	 * and leaves the mode unchanged.
	 */
	private void updatePagingMode(int totalPage, int pageIndex) {
		this.pageCount = totalPage;
		this.pageIndex = pageIndex;
		if (this.pageIndex >= this.pageCount) {
			if (this.pageIndex < 2) {
				this.gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			} else {
				if (this.pageIndex > this.pageCount) {
					Toast.makeText(
							FavorActivity.this,
							R.string.str_product_no_recommend_products,
							Toast.LENGTH_SHORT).show();
				} else {
					Log.d("sss", "sssss");
				}
			}

		} else {
			this.gridView.setMode(PullToRefreshBase.Mode.BOTH);
		}
	}

	/**
	 * pageIndex here is 1-based, since loadPage passes the field plus 1.
	 */
	private void requestFavors(int recommendId, final int pageIndex) {
		// Success, data error and network failure each end in onLoadComplete, which clears
		// loadingMore and stops the refresh animation.
		new DataRequester(HttpModule.buildCollectList(recommendId, pageIndex), new ApiClient.ApiCallback() {

			@Override
			public void onFailure(int netWorkFaultType) {
				// Runs before refreshing is cleared, so a failed refresh leaves the old list on
				// screen and restores the saved page index.
				onLoadComplete(false);
				if (refreshing) {
					refreshing = false;
				}
				// The error screen's result code comes back through onActivityResult below.
				NavigationHelper.startNetErrorForResult(FavorActivity.this);
			}

			@Override
			public void onDataError(int status, String msg) {
				onLoadComplete(false);
				if (refreshing) {
					refreshing = false;
				}
				// When showDialogForCode does not handle the status, the server message is shown
				// as a toast instead.
				if (!AppUtils.showDialogForCode(FavorActivity.this, status,
						msg)) {
					Toast.makeText(FavorActivity.this, msg,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSuccess(int status, String msg, Object obj) {
				JSONObject jsonObject = (JSONObject) obj;
				try {
					JSONArray productsJson = jsonObject
							.getJSONArray("products");
					if (productsJson.length() == 0) {
						// Tests the field, not the requested page. After loadPage(true) the field
						// is 0, so an empty first page clears the list and completes the load here.
						if (FavorActivity.this.pageIndex < 2) {// 商品列表为空
							Toast.makeText(FavorActivity.this,
									R.string.str_no_collect_products,
									Toast.LENGTH_SHORT).show();
							if (FavorActivity.this.refreshing) {
								FavorActivity.this.searchDataList.clear();
								FavorActivity.this.refreshing = false;
							}
							FavorActivity.this.gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							FavorActivity.this.onLoadComplete(true);
							return;
						}
					}
					// For an empty page past the first, the requested page number is used instead
					// of page_index. For example, asking for page 4 and getting nothing stores 4.
					int resultPageIndex = productsJson.length() == 0 ? pageIndex
							: jsonObject.getInt("page_index");
					int pageTotal = jsonObject.getInt("page_count");
					// Moves pageIndex to the page just returned, which the next loadPage(false)
					// adds 1 to.
					FavorActivity.this.updatePagingMode(pageTotal, resultPageIndex);

					// If page_index or page_count is missing, getInt has already thrown, the list
					// is left as it was and onLoadComplete(true) still runs below.
					if (FavorActivity.this.refreshing) {
						FavorActivity.this.searchDataList.clear();
						FavorActivity.this.refreshing = false;
					}
					for (int i = 0; i < productsJson.length(); ++i) {
						jsonObject = productsJson.getJSONObject(i);
						FavorActivity.this.searchDataList.add(new SearchData (jsonObject));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs after a caught JSONException too, so a malformed body still counts as a
				// successful load.
				FavorActivity.this.onLoadComplete(true);
			}
		}).requestWhenOnline(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on the result code, not the request code: 101 and 8001 reload the first page
		// only if nothing has loaded yet, 102 closes this screen.
		switch (resultCode) {
		case 101:
		case 8001:
			if (!this.loaded) {
				this.loadPage(true);
			}
			break;
		case 102:
			finish();
			break;
		}
	}

	private void initViews() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.tb_favor);
		titlebar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

			@Override
			public void onRightClick(View v, boolean submit) {
			}

			@Override
			public void onLeftClick(View v) {
				FavorActivity.this.finish();
			}
		});
		this.gridView = (PullToRefreshGridView) findViewById(R.id.gv_favor);
		// Feeds updateToTopVisibility, which compares the scroll offset against twice this height.
		Display d = getWindowManager().getDefaultDisplay();
		this.screenHeight = d.getHeight();
		this.toTopButton = (UIImageView) findViewById(R.id.iv_btn_toTop);
		this.toTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posted so the jump to the first item runs on the UI thread after pending layout.
				FavorActivity.this.gridView.post(new Runnable() {
					@Override
					public void run() {
						PullToRefreshGridView gridView = FavorActivity.this.gridView;
						GridView view = gridView.getRefreshableView();
						view.setSelection(0);
					}
				});
			}
		});
		this.adapter = new SearchAdapter(this);
		this.adapter.setResults(searchDataList);
		this.gridView.setAdapter(this.adapter);
		this.gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Updates the to-top button on every scroll, then sets loadingMore when more pages
				// remain and the view is near the end. For example, first 10, visible 6, total 20
				// give 10 + 6 + 4 = 20 >= 20.
				synchronized (FavorActivity.this) {
					FavorActivity.this.updateToTopVisibility();
					if (FavorActivity.this.pageIndex >= FavorActivity.this.pageCount
							|| FavorActivity.this.loadingMore) {
						return;
					}
					if (firstVisibleItem > 0
							&& totalItemCount > 0
							&& (firstVisibleItem + visibleItemCount + 4 >= totalItemCount)) {
						FavorActivity.this.loadingMore = true;
					}
				}

			}
		}));
		// No pulling until a response sets PULL_FROM_START or BOTH.
		this.gridView.setMode(PullToRefreshBase.Mode.DISABLED);
		this.gridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						FavorActivity.this.loadPage(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						FavorActivity.this.loadPage(false);
					}
				});
		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A false result drops the tap, so no product opens for it.
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				Object object = parent.getAdapter().getItem(position);
				if (object != null) {
					NavigationHelper.openProductWithoutExtras(
							FavorActivity.this, (BaseData) object, true);
				}
			}
		});
		ILoadingLayout loadingLayoutProxy = this.gridView
				.getLoadingLayoutProxy();
		loadingLayoutProxy.setPullLabel(this
				.getString(R.string.PULL_TO_REFRESH));
		loadingLayoutProxy.setRefreshingLabel(this
				.getString(R.string.PULL_REFRESHING));
		loadingLayoutProxy
				.setReleaseLabel(this.getString(R.string.PULL_RELEASE));
		// The first request goes out as soon as the views are wired.
		loadPage(true);
	}

	/**
	 * A first-page load saves the index, resets it to 0 and marks a refresh, so page 1 is
	 * requested; otherwise pageIndex plus 1. For example, after page 2 loads, loadPage(false) asks
	 * for page 3.
	 */
	public void loadPage(boolean firstPage) {
		if (firstPage) {
			this.savedPageIndex = this.pageIndex;
			this.pageIndex = 0;
			this.refreshing = true;
			this.loaded = false;
		}
		requestFavors(this.favorType, this.pageIndex + 1);
	}

	public void updateToTopVisibility() {
		// For example, on a 1920-px screen the button appears from an offset of 3840.
		if (this.getScrollOffset() >= (this.screenHeight * 2)) {
			this.toTopButton.setVisibility(View.VISIBLE);
		} else {
			this.toTopButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Always clears loadingMore and ends the pull animation. On failure, a non-zero saved index
	 * means a refresh failed, so the earlier page index returns and a later pull-up resumes from
	 * it.
	 */
	public void onLoadComplete(boolean success) {
		this.loadingMore = false;
		this.gridView.onRefreshComplete();
		if (success) {
			this.loaded = true;
			this.savedPageIndex = 0;
			this.adapter.notifyDataSetChanged();
		} else {
			if (this.savedPageIndex > 0) {
				this.pageIndex = this.savedPageIndex;
				this.savedPageIndex = 0;
			}
		}
	}

	/**
	 * Multiplies the first visible row by the top child's height and adds how far that child
	 * is cut off. For example, row 12, 300-px children and top -50 give 12*300 + 50 = 3650.
	 */
	public int getScrollOffset() {
		View topChild = this.gridView.getRefreshableView().getChildAt(0);
		// No laid-out child means the grid is empty or not measured yet, so the offset is 0.
		if (topChild == null) {
			return 0;
		}
		PullToRefreshGridView gridView = this.gridView;
		GridView view = gridView.getRefreshableView();
		int firstVisiblePosition = view.getFirstVisiblePosition();
		int itemHeight = topChild.getHeight();
		// Integer division turns the position into a row; every row is counted at the top child's
		// height.
		return firstVisiblePosition / view.getNumColumns() * itemHeight - topChild.getTop();
	}
}
