/*
 * Shows a paged grid of products for the product id passed in the launching Intent, lets the user
 * pick items and passes the picks to ProductColorAddCartActivity. onCreate reads the extras before
 * initViews, and initViews ends by requesting page 1. Later requests go through loadPage, which
 * asks for currentPage + 1 on a pull-up or scroll, or restarts at page 1 on a pull-down. Each
 * reply goes through loadProducts, which updates the paging fields and refereeId, and then through
 * finishLoading, which resets the loading flags and either redraws the grid or rolls currentPage
 * back. products is shared with the adapter, so rows change in place and appear only after
 * notifyDataSetChanged.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.ProductColorAdapter;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductColorActivity extends UMBaseActivity implements
        OnClickListener, Observer {

    private PullToRefreshGridView gridView;
    private UIImageView toTopButton;
    /**
     * Shared list backing the adapter; loadProducts appends to it, and clears it only when a
     * refresh succeeds or returns an empty first page.
     */
    private List<BaseData> products = new ArrayList<BaseData>();
    private ProductColorAdapter adapter;
    private int screenHeight;
    /**
     * Both stay -1 when the Intent has no extras; when extras exist but lack a key, the getLong
     * default makes the value 0.
     */
    private long productId = -1, refereeId = -1;
    /**
     * Read from the PAGE_INDEX extra; loadProducts takes a parameter of the same name, so requests
     * use that parameter and not this field.
     */
    private int pageIndex = 1;
    // 当前页
    private int currentPage = 0;
    // 最后一页（总页数）
    private int maxPage = Integer.MAX_VALUE;
    // 历史最后一页（恢复页）
    private int lastPage = 0;
    // 是否处于读取页面的过程中
    private boolean isLoading = false;
    // 已经加载过第一页数据
    private boolean initialLoaded = false;
    // 正在读取下一页数据
    private boolean loadingMore = false;
    // 正在刷新数据
    private boolean refreshing = false;
    // 默认取第一页
    private int pageCounter = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the application's activity list; onDestroy removes it again.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_productcolor);
        // Extras must be read before initViews, because initViews ends with loadPage(true), and
        // that request uses productId and refereeId.
        loadIntentExtras();
        initViews();
    }

    @Override
    public void update(Observable obser, Object arg) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on resultCode, not requestCode. 102 closes this screen. 101 and 8001 retry
        // the first page only while initialLoaded is false, so a result that arrives after a
        // successful load leaves the grid as it is.
        switch (resultCode) {
            case 102:
                this.finish();
                break;
            case 8001:
            case 101:
                if (!initialLoaded) {
                    loadPage(true);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    private void loadIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            productId = extras.getLong("PRO_ID", 0);
            refereeId = extras.getLong("PRODUCT_REFEREEID", 0);
            pageIndex = extras.getInt("PAGE_INDEX", 1);
        }
    }

    /**
     * Requests one page for productId. The pageIndex parameter shadows the field. onSuccess,
     * onDataError and onFailure each call finishLoading, so loadingMore and the pull indicator are
     * reset on every outcome.
     */
    private void loadProducts(long productId, final int pageIndex) {
        String url = HttpModule.buildProductSeries(productId, pageIndex, refereeId);
        new DataRequester(url, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(int code, String msg, Object data) {
                try {
                    JSONObject json = (JSONObject) data;
                    // A JSONException here or below is caught, and finishLoading(true) still runs
                    // afterwards. A malformed reply therefore counts as a success, and any rows
                    // appended before the error are shown.
                    JSONArray jData = json.getJSONArray("products");
                    // NOTE:只有在处理第一页的时候处理这个错误
                    int data_length = jData.length();
                    // This return comes before updatePageState. A refresh clears the old rows,
                    // and loading is finished before returning.
                    if (data_length == 0 && currentPage < 2) {
                        Toast.makeText(ProductColorActivity.this,
                                R.string.str_no_recommend_products,
                                Toast.LENGTH_SHORT).show();
                        if (refreshing) {
                            products.clear();
                            refreshing = false;
                        }
                        finishLoading(true);
                        return;
                    }
                    // 处理分页
                    int pageCount = json.getInt("page_count");
                    // page_index is read only for a non-empty array. An empty page reaches this
                    // line only when currentPage >= 2, and then the requested index is used.
                    // Example: at currentPage 3, a request for page 4 that returns nothing gives
                    // pageIdx 4; updatePageState sees 4 > page_count 3 and shows the no-more
                    // toast.
                    int pageIdx = jData.length() == 0 ? pageIndex : json
                            .getInt("page_index");
                    updatePageState(pageCount, pageIdx);
                    // 处理refereeId
                    refereeId = json.getLong("referee_id");

                    // Old rows are dropped only once the reply has parsed this far, so a refresh
                    // that fails keeps showing the previous list.
                    if (refreshing) {
                        products.clear();
                        refreshing = false;
                    }
                    for (int i = 0; i < jData.length(); i++) {
                        JSONObject jo = jData.getJSONObject(i);
                        BaseData obj = new BaseData(jo);
                        products.add(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finishLoading(true);
            }

            @Override
            public void onDataError(int code, String msg) {
                finishLoading(false);
                if(refreshing)
                    refreshing = false;
                // When a dialog takes the code, the toast is skipped.
                if(AppUtils.showDialogForCode(ProductColorActivity.this, code, msg))
                    return;
                Toast.makeText(ProductColorActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int code) {
                finishLoading(false);
                if(refreshing)
                    refreshing = false;
                NavigationHelper.startNetErrorForResult(ProductColorActivity.this);
            }
        }).fetchAndLog();
    }
    
    /**
     * Stores the server's page count and current index, then sets which pulls are allowed. Count 3
     * with index 1 gives BOTH. Count 1 with index 1 gives PULL_FROM_START, which turns pull-up off
     * for a single page. Count 3 with index 3 leaves the mode unchanged. Count 3 with index 4 also
     * leaves it unchanged but shows the no-more toast.
     */
    private void updatePageState(int pageCount, int pageIndex) {
        maxPage = pageCount;
        currentPage = pageIndex;
        if (currentPage >= maxPage) {
            if (currentPage >= 2) {
                if (currentPage > maxPage)
                    Toast.makeText(ProductColorActivity.this,
                            R.string.str_product_no_recommend_products,
                            Toast.LENGTH_SHORT).show();
            } else
                gridView.setMode(Mode.PULL_FROM_START);
        } else {
            gridView.setMode(Mode.BOTH);
        }
    }
    
    private void openAddCart(Map<Integer, BaseData> select_objs){
        
        // Copies the adapter's selection into an array, in the order the map's values iterate; an
        // empty selection shows a prompt instead of opening the next screen.
        BaseData[] select = new BaseData[select_objs.size()];
        int index = 0;
        for (BaseData tmp : select_objs.values()) {
            select[index++] = tmp;
        }

        if (select.length == 0) {
            Toast.makeText(this, R.string.PLZ_SELECT_PRODUCT, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Intent intent = new Intent(this, ProductColorAddCartActivity.class);
            Bundle b = new Bundle ();

            // The array and refereeId go under the same keys that
            // ProductColorAddCartActivity.loadIntentExtras reads back.
            b.putSerializable("PRODUCT_DATA", select);
            b.putLong("PRODUCT_REFEREEID", refereeId);

            intent.putExtras(b);
            startActivity(intent);
        }
    }

    private void initViews() {
        TitleBar bar = (TitleBar) findViewById(R.id.tb_product_color);
        bar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view, boolean canSelected) {

            }
        });

        gridView = (PullToRefreshGridView) findViewById(R.id.gv_product_color);
        WindowManager wm = this.getWindowManager();
        // Display height in pixels, read once; updateToTopVisibility shows the to-top button after
        // the grid has scrolled twice this distance.
        screenHeight = wm.getDefaultDisplay().getHeight();
        toTopButton = (UIImageView) findViewById(R.id.iv_btn_toTop);
        /**
         * 设置 返回顶部按钮 事件
         */
        toTopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Runs the jump to position 0 from the view's message queue instead of inside the
                // click callback.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.getRefreshableView()
                                .setSelection(0);
                    }
                });
            }
        });
        ((UITextView) findViewById(R.id.tv_product_color_add_cart_next))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // When tryAcquireClick returns false, the tap is ignored.
                        if(!AppUtils.tryAcquireClick()) return;
                        
                        openAddCart(adapter.getSelectedProducts());
                    }
                });

        adapter = new ProductColorAdapter(this, products, this);
        gridView.setAdapter(adapter);
        // PauseOnScrollListener pauses image loading while the grid scrolls or flings, and passes
        // scroll events on to the listener wrapped below.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), true, true, new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Within four items of the end this sets loadingMore and requests the next page.
                // A first visible position of 0 never qualifies, so a list that fits on screen is
                // never marked.
                synchronized (ProductColorActivity.this) {
                    updateToTopVisibility();
                    // Once currentPage reaches maxPage, scrolling requests no more pages. maxPage
                    // starts at Integer.MAX_VALUE, so this check never blocks before the first
                    // reply.
                    if (currentPage >= maxPage)
                        return;
                    if (!loadingMore && (firstVisibleItem > 0)
                            && (totalItemCount > 0)
                            && (firstVisibleItem + visibleItemCount + 4 >= totalItemCount)) {
                        // Example: firstVisibleItem 10, visibleItemCount 8 and totalItemCount 22
                        // give 22 >= 22, which triggers a request for currentPage + 1. loadingMore
                        // stays set until finishLoading clears it.
                        loadingMore = true;
                        loadPage(false);
                    }
                }
            }
        }));

        // Both pulls start enabled; updatePageState narrows this after each reply.
        gridView.setMode(Mode.BOTH);
        gridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadPage(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pull-up asks for currentPage + 1 directly, without the loadingMore check that
                // the scroll listener uses.
                loadPage(false);
            }
        });
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if(!AppUtils.tryAcquireClick()) return;
                
                // Nothing opens when the adapter returns null for the position.
                BaseData obj = (BaseData) parent.getAdapter().getItem(position);
                if (obj != null) {
                    NavigationHelper.openProductWithoutExtras(ProductColorActivity.this, obj, true);
                }
            }
        });

        ILoadingLayout proxy = gridView.getLoadingLayoutProxy();
        proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));

        // The first page is requested only after the adapter and listeners exist, so its reply has
        // a grid to update.
        loadPage(true);
    }

    /*
     * 加载第一页其成功后会进行相关的初始化递增计数器为1，不成功则会显示一些错误信息并不会对计数器进行递增
     * 也不参数控件的显示状态。 加载其它页只有在上一页成功后才会显示，并递增计数器，不成功则会显示一些错误信息并不会对计数器进行递增
     * 也不参数控件的显示状态。
     */
    public void loadPage(boolean firstPage) {
        // A refresh restarts from page 1. The old currentPage is saved in lastPage so that
        // finishLoading can restore it on failure, and refreshing tells a successful reply to
        // replace the rows instead of appending. Example: at page 3, a pull-down sets lastPage to
        // 3 and requests page 1; if that fails, currentPage goes back to 3.
        if (firstPage) {
            // 记录之前的页面，失败时恢复
            this.lastPage = currentPage;
            currentPage = 0;
            refreshing = true;
            // 未自动加载第一页
            initialLoaded = false;
        }
        // Outside a refresh this requests the page after the last one stored; for example,
        // currentPage 2 requests page 3. currentPage advances only when a reply arrives.
        loadProducts(productId, currentPage + 1);
    }

    public void updateToTopVisibility() {
        UIImageView btnView = toTopButton;

        // Example: a screenHeight of 1280 gives a threshold of 2560 pixels.
        if (getScrolledDistance() >= screenHeight * 2) { // 拖动距离大于显示屏的2倍
            btnView.setVisibility(View.VISIBLE);
        } else {
            btnView.setVisibility(View.GONE);
        }
    }

    /**
     * Ends any load by clearing loadingMore and stopping the pull indicator. On success it sets
     * initialLoaded, which onActivityResult checks, and redraws the grid. On failure it restores
     * the page saved by a refresh; a lastPage of 0 means there is nothing to restore, so
     * currentPage stays as it is.
     */
    public void finishLoading(boolean success) {
        loadingMore = false;
        // 关闭loading动画
        gridView.onRefreshComplete();
        // 请求成功
        if (success) {
            // 自动加载第一页成功
            this.initialLoaded = true;
            // 清除记录
            lastPage = 0;

            adapter.notifyDataSetChanged();
        } else if (lastPage > 0) {
            currentPage = lastPage;
            lastPage = 0;
        }
    }

    /**
     * Estimates the scroll offset as the hidden top part of the first child plus the first visible
     * position times that child's height. Example: top -30, position 6 and height 200 give 30 +
     * 1200 = 1230. With no children it returns 0.
     */
    public int getScrolledDistance() {
        View childViewAt = gridView.getRefreshableView().getChildAt(0);
        if (childViewAt == null) {
            return 0;
        }
        return -childViewAt.getTop()
                + gridView.getRefreshableView()
                        .getFirstVisiblePosition() * childViewAt.getHeight();
    }

    @Override
    public void onClick(View view) {
        if(!AppUtils.tryAcquireClick()) return;
    }
}
