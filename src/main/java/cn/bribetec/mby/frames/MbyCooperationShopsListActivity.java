/*
 * Shows a paged grid of cooperation shops fetched from the server, growing it page by page and
 * resetting it on pull-down. onCreate builds the views and requests page 1. loadPage sends the
 * request, and its callback either appends the parsed shops to the list the adapter shares or
 * rolls the paging state back. The fields loading, loadingMore, refreshing, currentPage and
 * previousPage are shared by the scroll listener, the pull listeners, refresh and the callbacks,
 * and loading lets only one request run at a time. setPageInfo, called on success, turns pull-up
 * off once the last page is reached.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.CooperationShopAdapter;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.CooperationShopsData;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MbyCooperationShopsListActivity extends UMBaseFragmentActivity {
    private TitleBar titleBar;
    private PullToRefreshGridView gridView;
    private CooperationShopAdapter adapter;
    // 数据项列表
    private ArrayList<CooperationShopsData> shops = new ArrayList<CooperationShopsData>();
    /**
     * Starts at Integer.MAX_VALUE so the scroll check currentPage >= totalPages cannot stop paging
     * before the first response sets the real count.
     */
    private int totalPages=Integer.MAX_VALUE;
    /**
     * Holds the page number that was current when a refresh began, so a failed refresh can put
     * currentPage back; 0 means there is nothing to restore.
     */
    private int previousPage=0;
    private int currentPage=0; // 当前页号
    private boolean loading = false; // 是否处于加载状态
    /**
     * Set by the first successful response and never cleared; onActivityResult retries the first
     * load only while it is still false.
     */
    private boolean loaded = false;
    /**
     * Set by the scroll listener before it asks for the next page, so later scroll events skip the
     * prefetch; every callback clears it.
     */
    private boolean loadingMore = false;
    private boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_cooperation_shop);
        initViews();
        loadPage(currentPage + 1);
    }

    @Override
    public void initFragments() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 101 and 8001 retry page 1 only if no page has loaded yet; 102 closes this
        // screen as well.
        switch (resultCode) {
            case 102:
                finish();
                return;
            case 101:
            case 8001:
                if (!loaded) {
                    loadPage(currentPage + 1);
                }
                return;
        }
    }

    private void setPageInfo(int totalPages, int pageIndex) {
        this.totalPages = totalPages;
        currentPage = pageIndex;
        // Example: page_count 3 with page_index 3 gives PULL_FROM_START, so only pull-down refresh
        // stays; at page_index 2 pull-up can still load page 3.
        if (currentPage >= this.totalPages)
            gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        else
            gridView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.tb_cooperation_shop);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean isOpenOrFavorite) {

            }
        });

        //加载 Gridview
        gridView = (PullToRefreshGridView)findViewById(R.id.gv_cooperation_shop);

        adapter = new CooperationShopAdapter(this);
        adapter.setShops(shops);
        gridView.setAdapter(adapter);

        // PauseOnScrollListener pauses ImageLoader while scrolling and flinging, then passes each
        // event on to the inner listener, which does the prefetch.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true,new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                synchronized (MbyCooperationShopsListActivity.this) {
                    if (currentPage >= totalPages) return;
                    if (loadingMore == true) return;
                    // Prefetches when the last visible cell is within 4 of the end: first 10,
                    // visible 6 and total 20 give 10 + 6 + 4 = 20 >= 20, so the next page loads.
                    // firstVisibleItem > 0 keeps a grid resting at its top from triggering it.
                    if (firstVisibleItem > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
                        loadingMore = true;
                        loadPage(currentPage + 1);
                    }
                }
            }
        }));
        // 设置下拉刷新监听器
        gridView.setMode(PullToRefreshBase.Mode.DISABLED);
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadPage(currentPage + 1);
            }
        });
        // 行点击事件监听器
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!AppUtils.tryAcquireClick()){
                    return ;
                }
                // The item is taken from the grid's adapter at the clicked position, and its id
                // goes to the detail screen under the key STR_COOPERATION_ID.
                CooperationShopsData data = (CooperationShopsData) parent.getAdapter().getItem(position);
                Intent intent = new Intent(MbyCooperationShopsListActivity.this, MbyCooperationShopsContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("STR_COOPERATION_ID", data.getCooperationShopid());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        com.handmark.pulltorefresh.library.ILoadingLayout proxy = gridView.getLoadingLayoutProxy();
        proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));
    }

    /**
     * Ignored while a request runs. Resets currentPage to 0 so loadPage asks for page 1, and keeps
     * the old page in previousPage; the old shops stay on screen until a response arrives.
     */
    private void refresh() {
        if (loading) return;
        previousPage = currentPage;
        currentPage = 0;
        refreshing = true;
        loadPage(currentPage + 1);
    }

    /**
     * Drops the call if a request is already running; all three callbacks clear loading, which
     * lets the next call through. page is the 1-based page number put into the URL.
     */
    public void loadPage(int page) {
        if (loading) return;
        loading = true;
        String url = HttpModule.buildPartnerShop(page);
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int statusCode) {
                loading = false;
                loadingMore = false;
                refreshing = false;
                // Undoes a failed refresh: with previousPage 3, currentPage becomes 3 again and
                // the next pull-up asks for page 4.
                if (previousPage > 0) {
                    currentPage = previousPage;
                    previousPage = 0;
                }
                gridView.onRefreshComplete();
                NavigationHelper.startNetErrorForResult(MbyCooperationShopsListActivity.this);
            }

            @Override
            public void onDataError(int statusCode, String message) {
                loading = false;
                loadingMore = false;
                refreshing = false;
                if (previousPage > 0) {
                    currentPage = previousPage;
                    previousPage = 0;
                }
                gridView.onRefreshComplete();
                Toast.makeText(MbyCooperationShopsListActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, String message, Object data) {
                gridView.onRefreshComplete();
                loading = false;
                loaded = true;
                loadingMore = false;
                previousPage = 0;
                // On a refresh the old shops are removed as soon as the response arrives, before
                // the JSON is read, so page 1 replaces the list instead of extending it.
                if (refreshing) {
                    refreshing = false;
                    shops.clear();
                }
                JSONObject joData = (JSONObject) data;
                try {
                    // The server's page_index, not the page that was requested, becomes
                    // currentPage.
                    setPageInfo(joData.getInt("page_count"), joData.getInt("page_index"));
                    JSONArray jaData = joData.getJSONArray("partner_shop");
                    for (int i = 0; i < jaData.length(); i++) {
                        shops.add(new CooperationShopsData(jaData.getJSONObject(i)));
                    }
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).fetchAndLog();
    }
}
