/*
 * Shows a paged list of news items fetched from the server page by page, and opens the article
 * screen on a tap. onCreate builds the views and requests page 1. loadPage sends the request, and
 * its callback parses the page and then either appends it to the items list the adapter shares or,
 * after a refresh, replaces that list. Scroll prefetch, pull-up, pull-down and the retry in
 * onActivityResult all go through loadPage, and the loading flag lets only one request run at a
 * time. currentPage, previousPage, loadingMore and refreshing carry the paging state between those
 * entry points and the callbacks.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.InfoListAdapter;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.MbyInformationData;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MbyInfoListActivity extends UMBaseFragmentActivity {
    private TitleBar titleBar;
    private InfoListAdapter adapter;
    private PullToRefreshListView listView;
    private ArrayList<MbyInformationData> items = new ArrayList<MbyInformationData>();
    /**
     * Integer.MAX_VALUE until the first response arrives, so the scroll check cannot stop paging
     * early.
     */
    private int totalPages=Integer.MAX_VALUE;
    /**
     * Page that was current when a refresh began; 0 means there is nothing to restore on failure.
     */
    private int previousPage=0;
    private int currentPage=0; // 当前页号
    private boolean loading = false; // 是否处于加载状态
    /**
     * Set by the first successful response and never reset; the retry in onActivityResult runs
     * only while it is false.
     */
    private boolean loaded = false;
    private boolean loadingMore = false;
    private boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_mby_info_list);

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

        // 101 and 8001 retry page 1 only if nothing has loaded yet; 102 closes the screen.
        switch (resultCode) {
            case 102:
                finish();
                return;
            case 101:
            case 8001:
                if (!loaded) {
                    loadPage(currentPage + 1);
                }
        }
    }

    private void setPageInfo(int totalPages, int pageIndex) {
        this.totalPages = totalPages;
        currentPage = pageIndex;
        // With page_count 5 and page_index 5 only pull-down is left; below the last page, pull-up
        // stays on for the next page.
        if (currentPage >= this.totalPages)
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        else
            listView.setMode(PullToRefreshBase.Mode.BOTH);
    }
    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.tb_mby_info);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean isOpenOrFavorite) {

            }
        });

        //加载 Listview
        listView = (PullToRefreshListView)findViewById(R.id.lv_mby_info);

        //文章列表适配器
        adapter = new InfoListAdapter(this);
        adapter.setInfos(items);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true,new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                synchronized (MbyInfoListActivity.this) {
                    if (currentPage >= totalPages) return;
                    if (loadingMore == true) return;
                    // Loads the next page once the last visible row is within 4 of the end, for
                    // example first 12, visible 5 and total 20: 12 + 5 + 4 = 21 >= 20. It does not
                    // trigger while the first row is at the top.
                    if (firstVisibleItem > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
                        loadingMore = true;
                        loadPage(currentPage + 1);
                    }
                }
            }
        }));

        // Both pull directions stay off until the first response lets setPageInfo choose.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(currentPage + 1);
            }
        });

        // 行点击事件监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!AppUtils.tryAcquireClick()){
                    return ;
                }
                // The tapped item's id is passed under STR_MBY_INFO_ID, the key
                // MbyInfoContentActivity reads in onCreate.
                MbyInformationData data = (MbyInformationData) parent.getAdapter().getItem(position);
                Intent intent = new Intent(MbyInfoListActivity.this, MbyInfoContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("STR_MBY_INFO_ID", data.getInfoId());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        com.handmark.pulltorefresh.library.ILoadingLayout proxy = listView.getLoadingLayoutProxy();
        proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));
    }

    /**
     * Skipped while a request runs. Asks for page 1 and keeps the old page number, so a failed
     * refresh can return to it.
     */
    private void refresh() {
        if (loading) return;
        previousPage = currentPage;
        currentPage = 0;
        refreshing = true;
        loadPage(currentPage + 1);
    }

    /**
     * Drops the call while another request runs; each callback clears loading, so the next call
     * goes through.
     */
    public void loadPage(int page) {
        if (loading) return;
        loading = true;
        String url = HttpModule.buildNewsList(page);
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int statusCode) {
                loading = false;
                loadingMore = false;
                refreshing = false;
                // Example: a refresh from page 4 fails, so currentPage is 4 again and the next
                // pull-up asks for page 5.
                if (previousPage > 0) {
                    currentPage = previousPage;
                    previousPage = 0;
                }
                listView.onRefreshComplete();
                NavigationHelper.startNetErrorForResult(MbyInfoListActivity.this);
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
                listView.onRefreshComplete();
                Toast.makeText(MbyInfoListActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, String message, Object data) {
                listView.onRefreshComplete();
                loading = false;
                loaded = true;
                loadingMore = false;
                // Copied before previousPage is zeroed, so the parse-error path below can still
                // restore it.
                int restorePage = previousPage;
                previousPage = 0;
                // Items are cleared only once the new page 1 has arrived and parsed, so a failed
                // refresh keeps the old list.
                boolean wasRefreshing = refreshing;
                refreshing = false;
                JSONObject joData = (JSONObject) data;
                try {
                    int pageCount = joData.getInt("page_count");
                    int pageIndex = joData.getInt("page_index");
                    JSONArray jaData = joData.getJSONArray("news");
                    ArrayList<MbyInformationData> fetched = new ArrayList<MbyInformationData>();
                    for (int i = 0; i < jaData.length(); i++) {
                        fetched.add(new MbyInformationData(jaData.getJSONObject(i)));
                    }
                    // Page info is applied only after every item has parsed, so a bad item leaves
                    // both the paging state and the list unchanged.
                    setPageInfo(pageCount, pageIndex);
                    if (wasRefreshing) {
                        items.clear();
                    }
                    items.addAll(fetched);
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    // A parse error during a refresh puts back the page that was current before
                    // it; otherwise currentPage keeps its value, since setPageInfo was not
                    // reached.
                    if (restorePage > 0) {
                        currentPage = restorePage;
                    }
                    e.printStackTrace();
                }
            }
        }).fetchAndLog();
    }
}
