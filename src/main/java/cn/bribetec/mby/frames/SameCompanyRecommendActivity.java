/*
 * Shows a paged grid of products recommended for the product id passed in the intent, with
 * pull-down to reload from page 1 and pull-up to fetch the next page. loadPage requests page
 * pageIndex + 1. The response callback parses items into products, which the adapter reads,
 * updates pageIndex and pageCount through updatePageState, and always ends in onLoadFinished.
 * onLoadFinished stops the refresh spinner and notifies the adapter on success. A refresh saves
 * the old page index so that a failed reload can restore it. Scroll events toggle a back-to-top
 * button once the grid has moved two screen heights.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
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
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SameCompanyRecommendActivity extends UMBaseActivity implements
		View.OnClickListener, Observer {

	private PullToRefreshGridView gridView;;

	private SearchAdapter adapter;
	/**
	 * Result codes checked in onActivityResult: GOODS_TO_NOR finishes this screen, and
	 * NOR_TO_GOODS reloads if nothing has loaded yet.
	 */
	private static final int NOR_TO_GOODS = 101;
	private static final int GOODS_TO_NOR = 102;
	/**
	 * Handed to the adapter through setResults and mutated in place; it is cleared only when a
	 * refresh response parses.
	 */
	private ArrayList<SearchData> products = new ArrayList<SearchData>();
	/**
	 * Page index saved when a refresh starts; 0 means there is nothing to restore.
	 */
	private int pageBeforeRefresh = 0;

	private int pageIndex = 0;
	/**
	 * MAX_VALUE until the first response, so the scroll check never treats the list as complete
	 * before any data arrives.
	 */
	private int pageCount = Integer.MAX_VALUE;
	private int screenHeight;
	private boolean isGoodsView = false;
	private boolean loaded = false;
	private UIImageView toTopButton = null;
	/**
	 * Set by onScroll near the end of the list and cleared by onLoadFinished.
	 */
	private boolean isLoadMore = false;

	/**
	 * Stays -1 without extras; a bundle without PRO_ID gives 0.
	 */
	private long productId = -1;
	private int pageIndexParam = 1;
	private int tagIndex = 1;

	/**
	 * True from the start of a refresh until its response, telling the success handler to clear
	 * the old items before appending.
	 */
	private boolean isRefresh = false;

	/**
	 * Count 3 and index 1 gives BOTH; count 1 and index 1 gives PULL_FROM_START, which removes
	 * pull-up; count 3 and index 3 leaves the mode unchanged; count 3 and index 4 shows the
	 * no-more-products toast.
	 */
	private void updatePageState(int pageCount, int pageIndex) {
		this.pageCount = pageCount;
		this.pageIndex = pageIndex;
		if (this.pageIndex >= this.pageCount) {
			if (this.pageIndex >= 2) {
				if (this.pageIndex > this.pageCount) {
					Toast.makeText(this,
							R.string.str_product_no_recommend_products,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		} else {
			gridView.setMode(PullToRefreshBase.Mode.BOTH);
		}
	}

	private void requestRecommendations(final long productId, final int pageIndex) {
		String requestUrl = HttpModule.buildSupplyRecommend(productId,
				pageIndex);
		DataRequester requester = new DataRequester(requestUrl,
				new ApiClient.ApiCallback() {
					@Override
					public void onSuccess(int code, String message, Object result) {
						try {
							JSONObject json = (JSONObject) result;
							JSONArray productArray = json
									.getJSONArray("products");
							int newPageIndex;
							// The field pageIndex is read here, not the parameter. Below 2 means
							// page 1 or 2 was requested, and an empty result then counts as a
							// failed load with no change to the list.
							if (productArray.length() == 0
									&& SameCompanyRecommendActivity.this.pageIndex < 2) {
								Toast.makeText(
										SameCompanyRecommendActivity.this,
										R.string.str_no_recommend_products,
										Toast.LENGTH_SHORT).show();
								isRefresh = false;
								onLoadFinished(false);
								return;
							} else {
								if (productArray.length() == 0) {
									// An empty later page keeps the requested index; requesting
									// page 4 when the count is 3 then reaches updatePageState(3,
									// 4) and shows the end toast.
									newPageIndex = pageIndex;
								} else {
									newPageIndex = json
											.getInt("page_index");
								}
							}
							int pageCount = json.getInt("page_count");
							updatePageState(pageCount, newPageIndex);
							// Clearing only after page_count has parsed means a refresh that fails
							// earlier keeps the old items on screen.
							if (isRefresh) {
								products.clear();
								isRefresh = false;
							}
							for (int i = 0; i < productArray.length(); i++) {
								JSONObject productJson = productArray
										.getJSONObject(i);
								products.add(new SearchData(productJson));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						onLoadFinished(true);
					}

					@Override
					public void onFailure(int errorCode) {
						onLoadFinished(false);
						if (isRefresh) {
							isRefresh = false;
						}
						NavigationHelper.startNetErrorForResult(SameCompanyRecommendActivity.this);
					}

					@Override
					public void onDataError(int code, String message) {
						if (AppUtils.showDialogForCode(
								SameCompanyRecommendActivity.this, code, message)) {
							onLoadFinished(false);
							isRefresh = false;
							return;
						}
						onLoadFinished(false);
						if (isRefresh) {
							isRefresh = false;
						}
						Toast.makeText(SameCompanyRecommendActivity.this,
								message, Toast.LENGTH_SHORT).show();
					}
				});
		requester.fetchAndLog();
	}

	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			productId = bundle.getLong("PRO_ID", 0);
			pageIndexParam = bundle.getInt("PAGE_INDEX", 1);
		}
	}

	private void initViews() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_same_company_recommend);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			@Override
			public void onLeftClick(View btnLeftMenu) {
				finish();
			}

			@Override
			public void onRightClick(View btnRightMenu, boolean isShowMenu) {
			}
		});
		gridView = (PullToRefreshGridView) findViewById(R.id.gv_same_company);
		// Display height in pixels, used as the unit for the back-to-top threshold.
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();

		toTopButton = (UIImageView) findViewById(R.id.iv_btn_toTop);

		toTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Posting defers the jump to the grid's message queue; setSelection(0) moves
				// straight to the first item without animation.
				gridView.post(new Runnable() {
					@Override
					public void run() {
						gridView.getRefreshableView()
								.setSelection(0);
					}

				});

			}
		});

		adapter = new SearchAdapter(this);
		adapter.setResults(products);
		gridView.setAdapter(adapter);
		AbsListView.OnScrollListener otherListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				synchronized (SameCompanyRecommendActivity.this) {
					updateScrollToTopVisibility();
					// Once the last known page is loaded, no further load is marked.
					if (pageIndex >= pageCount) {
						return;
					}
					// Marks a pending load once the last rows come into view
					if (!isLoadMore && firstVisibleItem > 0
							&& totalItemCount > 0
							&& firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
						// For example, first visible 10, 12 visible, 4 extra and 26 total gives 26
						// >= 26, which marks a load; firstVisibleItem > 0 keeps this from firing
						// at the top.
						isLoadMore = true;

					}
				}
			}
		};
		// Pauses image loading during scroll and fling and forwards every scroll event to
		// otherListener.
		PauseOnScrollListener pauseOnScroll = new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true, otherListener);
		gridView.setOnScrollListener(pauseOnScroll);
		// Starts with both pull directions; updatePageState narrows this after responses.
		gridView.setMode(PullToRefreshBase.Mode.BOTH);
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				loadPage(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				loadPage(false);
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				BaseData product = (BaseData) parent.getAdapter().getItem(
						position);
				if (product != null) {
					NavigationHelper.openProductWithoutExtras(
							SameCompanyRecommendActivity.this, product, true);
				}
			}

		});
		ILoadingLayout startLabels = gridView.getLoadingLayoutProxy();
		startLabels.setPullLabel(getString(R.string.PULL_TO_REFRESH));// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.PULL_REFRESHING));// 刷新时
		startLabels.setReleaseLabel(getString(R.string.PULL_RELEASE));// 下来达到一定距离时，显示的提示
		// The first load runs as a refresh, so it requests page 1.
		loadPage(true);

	}

	/**
	 * After pages 1 to 3 have loaded, pull-up requests page 4, while pull-down saves 3 in
	 * pageBeforeRefresh and requests page 1.
	 */
	public void loadPage(boolean isRefresh) {
		if (isRefresh) {
			pageBeforeRefresh = pageIndex;
			pageIndex = 0;

			this.isRefresh = true;
			loaded = false;
		}
		requestRecommendations(productId, pageIndex + 1);
	}

	public void updateScrollToTopVisibility() {
		int offY = computeScrollOffset();
		// With a 1920 px screen, the button appears once the estimated offset reaches 3840 px.
		if (offY >= screenHeight * 2) {
			toTopButton.setVisibility(View.VISIBLE);

		} else {
			toTopButton.setVisibility(View.GONE);

		}

	}

	/**
	 * Always stops the pull spinner. On failure a saved index is put back, so a refresh from page
	 * 3 that fails leaves pageIndex at 3 and the next pull-up asks for page 4.
	 */
	public void onLoadFinished(boolean success) {
		isLoadMore = false;
		gridView.onRefreshComplete();
		if (success) {
			loaded = true;
			pageBeforeRefresh = 0;
			adapter.notifyDataSetChanged();
		} else {
			// Restores the page index saved before a failed refresh
			if (pageBeforeRefresh > 0) {
				pageIndex = pageBeforeRefresh;
				pageBeforeRefresh = 0;
			}
		}
	}

	/**
	 * Estimates the distance scrolled by assuming every row is as tall as the first visible child:
	 * rows above times row height, minus that child's top. For position 6 in 2 columns, 300 px
	 * rows and top -100, this gives 3 * 300 + 100 = 1000.
	 */
	public int computeScrollOffset() {

		GridView innerView = gridView.getRefreshableView();
		View firstView = innerView.getChildAt(0);
		if (firstView == null) {
			return 0;
		}
		int firstPosition = innerView.getFirstVisiblePosition();
		return firstPosition / innerView.getNumColumns() * firstView.getHeight() - firstView.getTop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode, not requestCode; 8001 is treated the same as NOR_TO_GOODS.
		switch (resultCode) {
		case GOODS_TO_NOR:
			finish();
			break;
		case NOR_TO_GOODS:
		case 8001:
			if (!loaded) {
				loadPage(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Only passes the click through the tryAcquireClick guard; no further action follows.
		if (!AppUtils.tryAcquireClick()) {
			return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_same_company_recommend);
		readIntentExtras();
		initViews();
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Observer callback that ignores every notification.
	 */
	@Override
	public void update(Observable observable, Object data) {

	}

}
