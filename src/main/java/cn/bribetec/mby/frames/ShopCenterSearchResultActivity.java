/*
 * Shows a grid of products that match a keyword passed in the intent, loaded page by page from a
 * seller search request. initViews wires up the pull-to-refresh grid and starts the first load.
 * After that, pulls and scrolling near the end call loadData, which calls loadPage; its callback
 * appends rows, updates paging and ends in onLoadFinished. The scroll listener, the refresh
 * listener and the request callbacks all share pageIndex, totalPages, resetRequested,
 * pendingPageIndex and loadingMore. A reset saves the old page so that a failed request can put it
 * back. readIntentExtras must run before initViews, which uses the keyword for the title and the
 * first request.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.SearchResultAdapter;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.SearchData;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能说明：店铺搜索页面，展示商品列表
 */
public class ShopCenterSearchResultActivity extends UMBaseActivity {

	// 总页数
	private int totalPages = Integer.MAX_VALUE;
	// 当前页数
	private int pageIndex = 0;
	// 上一页数
	private int pendingPageIndex = 0;
	// 标识刷新功能
	private boolean resetRequested = false;
	// 标识数据是否加载过
	private boolean dataLoaded = false;
	// 框架，在刷新时设置控件的styple
	private PullToRefreshGridView resultGrid;
	// 搜索的商品列表
	private ArrayList<SearchData> searchResults = new ArrayList<SearchData>();
	// 搜索结果显示
	private SearchResultAdapter adapter;
	// 搜索关键字
	private String searchKeyword;
	// 返回到顶部的图标
	private UIImageView toTopButton;
	// 屏幕高度，用于控制返回到顶部图标的显示与否
	private int screenHeight;
	// 标识正在刷新，为了防止重复加载
	private boolean loadingMore = false;

	/**
	 * 更新翻页信息
	 * 
	 * @param totalPage_
	 *            总页数
	 * @param currentPage
	 *            当前页
	 */
	private void updatePaging(int totalPage_, int currentPage) {
		// Applies the server's paging. Below the page count, both pull directions are enabled. At
		// or past the count with fewer than two pages, only pull-down is enabled. For example,
		// total 1 and current 1 gives PULL_FROM_START, total 3 and current 3 leaves the mode
		// unchanged, and total 3 and current 4 shows the no-more-products toast.
		totalPages = totalPage_;
		pageIndex = currentPage;
		if (pageIndex >= totalPages) {
			if (pageIndex >= 2) {
				if (pageIndex > totalPages) {
					Toast.makeText(this,
							R.string.str_product_no_recommend_products,
							Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				resultGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		} else {
			resultGrid.setMode(PullToRefreshBase.Mode.BOTH);
		}
	}

	/**
	 * 控件初始化
	 */
	private void initViews() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_shop_center_search_result);
		titleBar.setTitle(searchKeyword);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			@Override
			public void onRightClick(View rightView, boolean isTextView) {
			}

			@Override
			public void onLeftClick(View leftView) {
				finish();
			}
		});

		resultGrid = (PullToRefreshGridView) findViewById(R.id.gv_search_result);
		// 获取手机屏幕大小
		Display display = getWindowManager().getDefaultDisplay();
		// Stored once here; updateToTopButton compares the scroll offset against twice this
		// height.
		screenHeight = display.getHeight();
		toTopButton = (UIImageView) findViewById(R.id.iv_btn_toTop);
		toTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posted to the grid's message queue so the jump to the first item runs on a later
				// turn of the UI thread.
				resultGrid.post(new Runnable() {
					@Override
					public void run() {
						GridView gridView = resultGrid.getRefreshableView();
						gridView.setSelection(0);
					}
				});
			}
		});

		adapter = new SearchResultAdapter(this);
		adapter.setSearchResults(searchResults);
		resultGrid.setAdapter(adapter);
		// PauseOnScrollListener pauses image loading while the grid scrolls and flings, and
		// forwards scroll events to the inner listener.
		resultGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Locks on the activity while loadingMore is checked and set, so one near-end
				// scroll starts one request; only onLoadFinished clears loadingMore.
				synchronized (ShopCenterSearchResultActivity.this) {
					updateToTopButton();
					if (pageIndex < totalPages) {
						// 保证不多次重复加载
						if (loadingMore) {
							return;
						}
						// Needs at least one item scrolled past and the last visible item within
						// four of the end. For example, first 10, visible 6, total 20 gives 20 >=
						// 20, which triggers the load.
						if (firstVisibleItem > 0) {
							if (totalItemCount > 0) {
								if (firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
									loadingMore = true;
									loadData(false);
								}
							}
						}
					}
				}
			}
		}));
		// Both pull directions stay off until a non-empty first response reaches updatePaging.
		resultGrid.setMode(PullToRefreshBase.Mode.DISABLED);
		resultGrid
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
						// 下拉刷新，从第一页重新加载
						loadData(true);
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
						// 上拉加载下一页
						loadData(false);
					}
				});

		resultGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps that AppUtils.tryAcquireClick refuses are dropped; otherwise the tapped
				// position indexes searchResults directly.
				if (!AppUtils.tryAcquireClick()) {
					return;
				}

				final SearchData product = searchResults.get(position);
				NavigationHelper.openProductWithoutExtras(
						ShopCenterSearchResultActivity.this, product, true);
			}
		});
		// The first load runs as a reset, so page 1 replaces the list.
		loadData(true);
	}

	/**
	 * 读取传入参数——搜索关键字
	 */
	private void readIntentExtras() {
		searchKeyword = getIntent().getStringExtra("SEARCH_KEY");
		if (searchKeyword == null) {
			// An absent extra becomes empty, so the title and the request always get a string.
			searchKeyword = "";
		}
	}

	/**
	 * 请求商品列表
	 * 
	 * @param page
	 *            列表为空时使用的页码
	 */
	public void loadPage(final int page) {
		// The request always asks for pageIndex + 1. The page argument is only used as the current
		// page when a response returns an empty list.
		String jsonCall = HttpModule.buildSellerSearchList(searchKeyword,
				pageIndex + 1);

		DataRequester dataRequester = new DataRequester(jsonCall,
				new ApiClient.ApiCallback() {
					@Override
					public void onFailure(int errorCode) {
						onLoadFinished(false);
						if (resetRequested) {
							resetRequested = false;
						}

						// The failure path clears the reset flag, so a later retry appends instead
						// of clearing. The net error screen is opened for a result, and
						// onActivityResult reloads when it returns with 8001.
						NavigationHelper.startNetErrorForResult(
								ShopCenterSearchResultActivity.this);
					}

					@Override
					public void onDataError(int responseCode, String error) {
						onLoadFinished(false);
						if (resetRequested) {
							resetRequested = false;
						}

						Toast.makeText(ShopCenterSearchResultActivity.this,
								error, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int responseCode, String message,
							Object object) {
						try {
							JSONObject jsonObject = (JSONObject) object;

							// 返回的数据表
							JSONArray SearchResultDatasJsonArray = jsonObject
									.getJSONArray("list");
							// 返回空值
							if (SearchResultDatasJsonArray.length() == 0
									&& pageIndex < 2) {
								// An empty list on page 0 or 1 means no matches. The list is
								// cleared only for a reset, and updatePaging is skipped, so the
								// grid's mode stays as it was (DISABLED on the first load).
								Toast.makeText(
										ShopCenterSearchResultActivity.this,
										R.string.str_no_search_products,
										Toast.LENGTH_SHORT).show();
								if (resetRequested) {
									searchResults.clear();
									resetRequested = false;
								}
								onLoadFinished(true);
								return;
							}

							// A later page that comes back empty uses the requested number, so
							// pageIndex still advances. For example, from page 3, an empty page 4
							// with page_count 3 makes updatePaging show the end toast.
							int currentPage = SearchResultDatasJsonArray.length() == 0 ? page
									: jsonObject.getInt("page_index");

							// 更新页面信息
							updatePaging(jsonObject.getInt("page_count"),
									currentPage);

							// 重新加载数据
							if (resetRequested) {
								// Clearing waits until a response has parsed, so a failed reset
								// keeps the old rows on screen.
								searchResults.clear();
								resetRequested = false;
							}

							for (int i = 0; i < SearchResultDatasJsonArray
									.length(); i++) {
								JSONObject searchResultJsonObject = SearchResultDatasJsonArray
										.getJSONObject(i);
								SearchData product = new SearchData(
										searchResultJsonObject);
								searchResults.add(product);
							}

						} catch (JSONException e) {
							// A parse error still ends in onLoadFinished(true), so any rows
							// appended before it are shown and the page is not rolled back.
							e.printStackTrace();
						}

						onLoadFinished(true);
					}
				});
		dataRequester.fetchAndLog();
	}

	/**
	 * 请求商品列表后处理
	 * 
	 * @param isSuccess
	 */
	public void onLoadFinished(boolean isSuccess) {
		// 重置为非刷新
		loadingMore = false;
		// Stops the refresh spinner whether the request succeeded or failed.
		resultGrid.onRefreshComplete();
		if (isSuccess) {
			dataLoaded = true;
			pendingPageIndex = 0;
			adapter.notifyDataSetChanged();
		} else {
			// On failure, a reset's saved page is restored. For example, a reset from page 3 sets
			// pageIndex to 0, fails, and pageIndex returns to 3. A value of 0 means there is
			// nothing to restore.
			if (pendingPageIndex > 0) {
				pageIndex = pendingPageIndex;
				pendingPageIndex = 0;
			}
		}
	}

	/**
	 * 更新页面顶部按钮
	 */
	public void updateToTopButton() {
		int offset = getScrollOffset();
		// For example, with a screen height of 1280, the button appears once the offset reaches
		// 2560.
		if (offset >= screenHeight * 2) {
			toTopButton.setVisibility(View.VISIBLE);
		} else {
			// 隐藏掉此按钮
			toTopButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载数据
	 */
	public void loadData(boolean reset) {
		// 返回顶部时处理
		if (reset) {
			// The current page is kept so onLoadFinished(false) can put it back, and dataLoaded
			// false lets onActivityResult retry.
			pendingPageIndex = pageIndex;
			pageIndex = 0;
			resetRequested = true;
			dataLoaded = false;
		}
		// 请求数据
		loadPage(pageIndex + 1);
	}

	/**
	 * 获取列表的滚动距离
	 * 
	 * @return
	 */
	public int getScrollOffset() {
		View v = resultGrid.getRefreshableView().getChildAt(0);
		if (null == v) {
			return 0;
		}
		GridView gridView = resultGrid.getRefreshableView();
		int top = v.getTop();
		int position = gridView.getFirstVisiblePosition();
		int height = v.getHeight();
		// Offset is estimated from the first child. For example, first visible position 6, child
		// height 300 and top -50 give 50 + 1800 = 1850. With no children it returns 0.
		return -top + position * height;
	}

	/**
	 * 页面返回时，若数据未加载则重新加载
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 8001 retries, and only if no load has succeeded since the last reset;
		// the retry continues from the current pageIndex.
		if (resultCode == 8001) {
			if (!dataLoaded) {
				loadData(false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered with the application here and removed in onDestroy.
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_shop_center_search_result);
		readIntentExtras();
		initViews();
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

}
