/*
 * Shows a paged list of activities loaded from the server, adding each new page when the user
 * scrolls near the end or pulls up, and replacing the whole list on pull-down refresh. Every
 * request goes through loadPage. Its callbacks clear the state flags, update the page bounds
 * through updatePageInfo and fill the shared items list that the adapter reads. The flags loading,
 * loadingMore and refreshing link the scroll listener, the pull listeners and refresh, so a second
 * request is ignored while one is still running.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.InfoListAdapter;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient.ApiCallback;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.controls.TitleBar.TitleBarClickListener;
import cn.bribetec.mby.data.MbyInformationData;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MbyActivityListActivity extends UMBaseFragmentActivity {
	private TitleBar titleBar;
	private PullToRefreshListView listView;
	private InfoListAdapter adapter;
	private ArrayList<MbyInformationData> items = new ArrayList<MbyInformationData>();

	/**
	 * pageCount starts at Integer.MAX_VALUE so the scroll check currentPage < pageCount passes
	 * before the first response supplies the real count. savedPage holds the page shown before a
	 * refresh, so a failed refresh can put it back.
	 */
	private int pageCount = Integer.MAX_VALUE, savedPage = 0, currentPage = 0;
	private boolean loading = false, hasLoaded = false, loadingMore = false,refreshing = false;

	private void handleIntent(Intent intent) {

	}

	private void updatePageInfo(int aPageCount, int aCurrentPage) {
		pageCount = aPageCount;
		currentPage = aCurrentPage;
		// currentPage comes from the server's page_index, not from the requested page. For
		// example, index 3 of 3 gives PULL_FROM_START, which turns off pull-up, while index 2 of 3
		// gives BOTH.
		listView.setMode(currentPage >= pageCount ? Mode.PULL_FROM_START : Mode.BOTH);
	}

	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.tb_mby_info);
		titleBar.setOnTitleBarClickListener(new TitleBarClickListener() {

			@Override
			public void onLeftClick(View v) {
				finish();
			}

			@Override
			public void onRightClick(View v, boolean mulitCliek) {

			}
		});
		listView = (PullToRefreshListView) findViewById(R.id.lv_mby_info);
		adapter = new InfoListAdapter(this);
		adapter.setInfos(items);
		listView.setAdapter(adapter);

		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Locking on the activity keeps the test of loadingMore and the setting of it
				// together, so one scroll burst triggers only one page request.
				synchronized (MbyActivityListActivity.this) {
					// load the next page when the list is scrolled close to its end
					if (currentPage < pageCount && !loadingMore) {
						// firstVisibleItem > 0 stops a short list that has not been scrolled from
						// loading the next page on its own.
						if (firstVisibleItem > 0 && totalItemCount > 0) {
							// Loads when the user is within four rows of the end. For example,
							// first 10 + visible 8 + 4 = 22 >= total 20, so it loads.
							if (firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
								loadingMore = true;
								loadPage(currentPage + 1);
							}
						}
					}
				}
			}
		}));

		// Pull gestures stay off until the first successful response sets the mode in
		// updatePageInfo.
		listView.setMode(Mode.DISABLED);
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage(currentPage + 1);
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				// The item is read through the parent's adapter rather than from items, so the
				// position matches what the list view itself holds.
				MbyInformationData data = (MbyInformationData) parent.getAdapter().getItem(position);
				Intent intent = new Intent(MbyActivityListActivity.this, MbyActivityDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("STR_MBY_ACTIVITY_ID", data.getInfoId());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		ILoadingLayout proxy = listView.getLoadingLayoutProxy();
		proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
		proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
		proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));
	}

	private void refresh() {
		// Ignored while a request is running. Otherwise it resets to page 1 and sets refreshing,
		// which makes the success callback clear the old rows before adding the new ones.
		if (!loading) {
			savedPage = currentPage;
			currentPage = 0;
			refreshing = true;
			loadPage(currentPage + 1);
		}
	}

	@Override
	public void initFragments() {

	}

	public void loadPage(int page) {
		// Only one request at a time. Each of the three callbacks clears loading again, or later
		// loads would never start.
		if (loading)
			return;
		loading = true;

		final String url = HttpModule.buildActivityPage(page);
		new DataRequester(url, new ApiCallback() {
			@Override
			public void onSuccess(int code, String msg, final Object ordata) {
				listView.onRefreshComplete();
				loading = false;
				hasLoaded = true;
				loadingMore = false;
				// A successful response makes the remembered page no longer needed.
				savedPage = 0;
				if (refreshing) {
					refreshing = false;
					// Old rows are cleared only here, after data has arrived, so a failed refresh
					// leaves them on screen.
					items.clear();
				}
				JSONObject data = (JSONObject) ordata;
				try {
					updatePageInfo(data.getInt("page_count"), data.getInt("page_index"));
					JSONArray array = data.getJSONArray("activity");
					for (int i = 0; i < array.length(); i++) {
						items.add(new MbyInformationData(array.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					// A malformed body is only logged. The flags were already reset above, so
					// later loads still run.
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int nHttpCode) {
				loading = false;
				loadingMore = false;
				refreshing = false;
				// restore the page that was shown before a failed refresh
				if (savedPage > 0) {
					currentPage = savedPage;
					savedPage = 0;
				}
				listView.onRefreshComplete();
				NavigationHelper.startNetErrorForResult(MbyActivityListActivity.this);

			}

			@Override
			public void onDataError(int nHttpCode, String strMessage) {
				loading = false;
				loadingMore = false;
				refreshing = false;
				// Same restore as in onFailure. It applies only when a refresh has saved a page
				// above 0.
				if (savedPage > 0) {
					currentPage = savedPage;
					savedPage = 0;
				}
				listView.onRefreshComplete();
				Toast.makeText(MbyActivityListActivity.this, strMessage, Toast.LENGTH_SHORT).show();
			}
		}).fetchAndLog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on resultCode. 8001 and 101 retry the load only if nothing has loaded yet, and
		// 102 closes this screen.
		switch (resultCode) {
		case 8001:
		case 101:
			if(!hasLoaded)
			{
				loadPage(currentPage+1);
			}
			break;
		case 102:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered with the application here and removed in onDestroy, so the two calls stay
		// paired.
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_mby_activity_list);
		initViews();
		// currentPage starts at 0, so the first request is for page 1.
		loadPage(currentPage + 1);
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
}
