/*
 * Lists shops in a paged pull-to-refresh grid and opens LocalShopContentActivity for the tapped
 * shop. loadPage is the single request path: onCreate, the pull-up gesture, the near-end scroll
 * trigger and refreshPage all call it, and the loading flag lets one request run at a time. The
 * server's page_count and page_index drive updatePaging, which decides whether pulling up is still
 * offered. refreshPage resets paging and marks the next success to clear the list first,
 * remembering the old page to restore if the request fails.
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
import cn.bribetec.mby.adapter.ShopAdapter;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.LocalShopsData;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalShopsActivity extends UMBaseFragmentActivity {

    private PullToRefreshGridView gridView;
    private ShopAdapter adapter;
    /**
     * Shared with the adapter by reference, so adding to or clearing this list and then notifying
     * updates the grid.
     */
    private ArrayList<LocalShopsData> shops = new ArrayList<LocalShopsData>();

    /**
     * Starts at MAX_VALUE so the scroll trigger is not blocked before the first page reports the
     * real count.
     */
    private int pageCount = Integer.MAX_VALUE;
    /**
     * Page index saved while a refresh is in flight; 0 means there is nothing to restore.
     */
    private int previousPageIndex = 0;
    /**
     * Last page the server reported as loaded; 0 before any load.
     */
    private int pageIndex = 0;

    private boolean loading = false;
    /**
     * Set on the first successful page and never cleared; onActivityResult uses it to decide
     * whether to retry.
     */
    private boolean loaded = false;

    private boolean loadingMore = false;
    private boolean refreshing = false;

    private void handleIntent(Intent intent) {
    }

    /**
     * Example: page_count 3 with page_index 3 leaves only pull-down refresh, while page_index 2
     * keeps both directions.
     */
    private void updatePaging(int pageCount, int pageIndex) {
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
        gridView.setMode(this.pageIndex >= this.pageCount
                ? PullToRefreshBase.Mode.PULL_FROM_START
                : PullToRefreshBase.Mode.BOTH);
    }

    private void initViews() {

        UIImageView iv = (UIImageView) findViewById(R.id.iv_mby_shop_back);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalShopsActivity.this.finish();
            }
        });

        gridView = (PullToRefreshGridView) findViewById(R.id.gv_local_shop);
        adapter = new ShopAdapter(this);
        adapter.setShops(shops);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new PauseOnScrollListener(
                ImageLoader.getInstance(),
                true, true,
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                        // Loads the next page once the last visible item is within four of the
                        // end, e.g. 10 + 6 + 4 >= 20 with 20 items. firstVisibleItem > 0 requires
                        // the grid to have scrolled. loadingMore stays set until a callback of
                        // that request clears it, so repeated scroll events don't keep calling
                        // loadPage.
                        synchronized (LocalShopsActivity.this) {
                            if (pageIndex >= pageCount)
                                return;

                            if (loadingMore)
                                return;
                            if (firstVisibleItem > 0 && totalItemCount > 0 &&
                                    firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
                                loadingMore = true;
                                loadPage(pageIndex + 1);
                            }
                        }
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }
                }));
        // Pulling is disabled until the first successful page; updatePaging then switches it on.
        gridView.setMode(PullToRefreshBase.Mode.DISABLED);
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                refreshPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Same request path as the scroll trigger; the loading check in loadPage drops the
                // call if a request is already running.
                loadPage(pageIndex + 1);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // The item comes from the adapter at the tapped position. Its ID is passed as a
                // long under the key that LocalShopContentActivity reads in onCreate.
                LocalShopsData data = (LocalShopsData) adapterView.getAdapter().getItem(position);
                Intent it = new Intent(LocalShopsActivity.this, LocalShopContentActivity.class);
                Bundle bd = new Bundle();
                bd.putLong("STR_LOCAL_SHOP_ID", data.getLocalShopid());
                it.putExtras(bd);
                startActivity(it);
            }
        });

		ILoadingLayout layoutProxy = gridView
				.getLoadingLayoutProxy();
		layoutProxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
		layoutProxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
		layoutProxy.setReleaseLabel(getString(R.string.PULL_RELEASE));

    }

    /**
     * Example: with page 3 shown, a refresh sets previousPageIndex to 3 and pageIndex to 0, then
     * loads page 1. Success replaces the list; failure puts pageIndex back to 3.
     */
    private void refreshPage() {
        if (loading)
            return;

        previousPageIndex = pageIndex;

        pageIndex = 0;
        refreshing = true;

        loadPage(pageIndex + 1);
    }

    @Override
    public void initFragments() {
    }

    public void loadPage(int page) {
        if (loading)
            return;

        // Set before the request and cleared in every callback, so one request runs at a time and
        // a dropped call is not queued.
        loading = true;
        String url = HttpModule.buildShopDisplay(page);
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {

                loading = false;
                loadingMore = false;
                refreshing = false;

                // Restores the page from before a failed refresh so further scrolling continues
                // after it.
                if (previousPageIndex > 0) {
                    pageIndex = previousPageIndex;
                    previousPageIndex = 0;
                }

                gridView.onRefreshComplete();
                NavigationHelper.startNetErrorForResult(LocalShopsActivity.this);
            }

            @Override
            public void onDataError(int code, String msg) {

                loading = false;
                loadingMore = false;
                refreshing = false;

                if (previousPageIndex > 0) {
                    pageIndex = previousPageIndex;
                    previousPageIndex = 0;
                }

                gridView.onRefreshComplete();
                Toast.makeText(LocalShopsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String msg, Object data) {
                // Stops the pull indicator before any parsing, so it stops even when the JSON is
                // malformed.
                gridView.onRefreshComplete();

                loading = false;
                loaded = true;
                loadingMore = false;

                previousPageIndex = 0;

                // Only a refresh clears the list; next-page loads append to it.
                if (refreshing) {
                    refreshing = false;
                    shops.clear();
                }

                JSONObject obj = (JSONObject) data;
                try {
                    // Paging is updated before the shop array is read. A JSONException is printed
                    // and skips the notify call.
                    updatePaging(obj.getInt("page_count"), obj.getInt("page_index"));
                    JSONArray array = obj.getJSONArray("shop");
                    for (int i = 0; i < array.length(); i++) {
                        shops.add(new LocalShopsData(array.getJSONObject(i)));
                    }
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).fetchAndLog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code only: 101 or 8001 retries the next page if no page has
        // loaded yet, and 102 closes this screen.
        switch (resultCode) {
            case 101:
            case 8001:
                if (!loaded)
                    loadPage(pageIndex + 1);
                break;
            case 102:
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_local_shops);
        initViews();
        // pageIndex is still 0 here, so this requests page 1.
        loadPage(pageIndex + 1);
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
