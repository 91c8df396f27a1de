/*
 * Shows a pull-to-refresh list of visited products fetched from a single server endpoint, with a
 * back-to-top button and row taps that open the product. initViews wires the list, adapter,
 * scroll, refresh and click listeners, and onCreate then calls loadProducts once. loadProducts
 * guards with the shared requesting flag, parses the returned JSON array into BaseData and appends
 * it to products, which FavorAdapter also renders. The flags requesting, loadingMore, refreshing,
 * hasMore and loaded are read and written by the scroll listener, the request callbacks and
 * onActivityResult, so their order of updates decides whether another request may start.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.FavorAdapter;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;

public class VisitActivity extends UMBaseActivity implements View.OnClickListener, Observer {

    private PullToRefreshListView listView;
    private FavorAdapter adapter;
    /**
     * One list shared with FavorAdapter: onSuccess appends to it (or clears it first on refresh)
     * and then calls notifyDataSetChanged, so the adapter always reads this same instance.
     */
    private List<BaseData> products = new ArrayList<BaseData>();

    //标记是否在请求
    private boolean requesting = false;

    /**
     * Set on the first successful response; onActivityResult reloads only while it is still false.
     */
    private boolean loaded = false;
    //标记load more
    private boolean loadingMore = false;
    //标记刷新
    private boolean refreshing = false;
    //返回数据超过10条时置为true
    private boolean hasMore = false;

    /**
     * Raw display height in pixels; updateToTopButton uses twice this value as the scroll distance
     * at which the back-to-top button appears.
     */
    private int screenHeight;
    private UIImageView toTopButton;

    // 初始化视图
    private void initViews() {

        // 全局TitleBar
        TitleBar titleBar = (TitleBar) findViewById(R.id.tb_favor);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean isChecked) {
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.lv_favor);

        //获取屏幕高度
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        toTopButton = (UIImageView) findViewById(R.id.iv_btn_toTop);
        //返回顶部
        toTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting defers the jump until the list's pending layout has run, so
                // setSelection(0) acts on the current rows.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.getRefreshableView().setSelection(0);
                    }
                });
            }
        });

        adapter = new FavorAdapter(this, products, this);
        listView.setAdapter(adapter);
        //滚动时暂停加载图片，接近底部时加载更多
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Takes the activity's monitor while the scroll callback reads and updates the
                // loading flags.
                synchronized (VisitActivity.this) {
                    updateToTopButton();
                    //接近底部时加载更多
                    if (!loadingMore && firstVisibleItem > 0 && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
                        // Triggers when the last visible row is within 4 rows of the end, for
                        // example first 10 + visible 6 + 4 = 20 >= total 20; firstVisibleItem > 0
                        // keeps the first layout of a short list from starting a load.
                        loadingMore = true;
                        loadProducts();
                    }
                    // When the last row is fully visible and its bottom lines up with the list's
                    // bottom edge while hasMore is set, the user is told by toast, so it fires
                    // only at the very end of the scroll.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore) {
                        ListView rows = listView.getRefreshableView();
                        View lastVisibleItemView = rows.getChildAt(rows.getChildCount() - 1);
                        if (lastVisibleItemView != null && lastVisibleItemView.getBottom() == rows.getHeight()) {
                            Toast.makeText(VisitActivity.this, R.string.str_product_no_recommend_products, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }));
        // With pull mode disabled, the pull listeners below only run if a mode is enabled later.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadProducts();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap is ignored when AppUtils.tryAcquireClick refuses it.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // The item comes from the AdapterView's own adapter so that the position i, which
                // counts any list headers, indexes the same rows it was reported for.
                BaseData info = (BaseData) adapterView.getAdapter().getItem(i);
                if (info != null) {
                    NavigationHelper.openProductWithoutExtras(VisitActivity.this, info, true);
                }
            }
        });

        ILoadingLayout loadingLayoutProxy = listView.getLoadingLayoutProxy();
        loadingLayoutProxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        loadingLayoutProxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        loadingLayoutProxy.setReleaseLabel(getString(R.string.PULL_RELEASE));
    }

    /**
     * Sets refreshing only when no request is in flight, so onSuccess clears the old rows before
     * adding the new ones.
     */
    private void refresh() {
        if (!requesting) {
            refreshing = true;
            loadProducts();
        }
    }

    /**
     * Only one request runs at a time. onAuthFailed, onFailure and onDataError each clear requesting,
     * loadingMore and refreshing.
     */
    private void loadProducts() {

        // Only one request runs at a time; a call made while one is pending is dropped rather than
        // queued.
        if (requesting) {
            return;
        }
        requesting = true;
        String url = HttpModule.buildProductFootprint();
        new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
                requesting = false;
                loadingMore = false;
                refreshing = false;
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(int code) {
                requesting = false;
                loadingMore = false;
                refreshing = false;
                listView.onRefreshComplete();
                NavigationHelper.startNetErrorForResult(VisitActivity.this);
            }

            @Override
            public void onDataError(int code, String message) {
                requesting = false;
                loadingMore = false;
                refreshing = false;
                listView.onRefreshComplete();
                Toast.makeText(VisitActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {

                // Ends any pull animation and clears loadingMore so the scroll listener may start
                // another load.
                listView.onRefreshComplete();
                loaded = true;
                loadingMore = false;
                // On a refresh the old rows are dropped before the response is appended; otherwise
                // new rows add to the existing ones.
                if (refreshing) {
                    refreshing = false;
                    products.clear();
                }
                JSONArray array = (JSONArray) data;

                try {
                    for (int i = 0; i < array.length(); i++) {
                        BaseData product = new BaseData(array.getJSONObject(i));
                        products.add(product);
                    }
                    // An empty array clears hasMore and shows the no-visits toast; more than 10
                    // items sets hasMore; 1 to 10 items leave hasMore as it was.
                    if (array.length() == 0) {
                        hasMore = false;
                        Toast.makeText(VisitActivity.this, R.string.str_no_visit_products, Toast.LENGTH_SHORT).show();
                    } else if (array.length() > 10) {
                        hasMore = true;
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).requestWhenOnline(this);

    }

    public void updateToTopButton() {
        // The button appears after scrolling at least two screens, for example 3840 px on a 1920
        // px high display, and is removed from layout otherwise.
        if (getScrollDistance() >= screenHeight * 2) {
            toTopButton.setVisibility(View.VISIBLE);
        } else {
            toTopButton.setVisibility(View.GONE);
        }
    }

    /**
     * Estimates how far the list has scrolled from the first visible child alone, treating every
     * row as that child's height.
     */
    public int getScrollDistance() {

        ListView refreshableView = listView.getRefreshableView();
        View c = refreshableView.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisibleItemPosition = refreshableView.getFirstVisiblePosition();
        int top = c.getTop();

        // Example: first visible position 3, row height 200 and top -50 give 50 + 3 * 200 = 650
        // px; returns 0 when the list has no children.
        return -top + firstVisibleItemPosition * c.getHeight();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code rather than the request code: 102 closes this screen, and
        // 8001 or 101 loads the list if no load has succeeded yet.
        switch (resultCode) {

            case 102:
                finish();
                break;
            case 8001:
            case 101:
                if (!loaded) {
                    loadProducts();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (!AppUtils.tryAcquireClick()) {
            return;
        }
    }

    @Override
    public void update(Observable observable, Object o) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_visit);

        initViews();
        // Runs after initViews because the request callbacks use listView and adapter.
        loadProducts();
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }
}
