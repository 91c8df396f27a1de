/*
 * Lists the color products of one variety in a paged grid and sends the items picked in the
 * adapter, with this variety's index, to SelectedColorProductActivity. reload(true) saves the
 * current page, resets paging and marks a refresh; reload(false) asks for the page after
 * pageIndex. The request callback updates pageIndex and pageCount through applyPageInfo, appends
 * the items and then calls onLoadFinished, which clears loadingMore, ends the pull indicator and
 * restores the saved page when a request fails. Near-end scrolling, both pull gestures and
 * activity results all start loads through reload.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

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

/**
 * 品种颜色列表页
 */
public class VarietyColorProductActivity extends UMBaseActivity implements Observer, View.OnClickListener {
    // region Views
    private PullToRefreshGridView gridView;
    // endregion

    private ProductColorAdapter adapter;
    /**
     * The same list is handed to the adapter in initViews, and the request callback appends to it.
     */
    private List<BaseData> products = new ArrayList();

    /**
     * Page number saved by a refreshing reload. onLoadFinished(false) restores it, and
     * onLoadFinished(true) resets it to 0.
     */
    private int prevPageIndex = 0;
    /**
     * Last page that was loaded, 0 before any; the next request asks for pageIndex + 1.
     */
    private int pageIndex = 0;

    // 需要加载的产品总页数
    private int pageCount = Integer.MAX_VALUE;
    // 延迟加载标识
    private boolean hasPendingLoad = false;
    // 数据加载完成标识
    private boolean dataLoaded = false;
    // 正在加载更多数据标识
    private boolean loadingMore = false;
    // 正在刷新数据标识
    private boolean refreshing = false;
    // 品种ID
    private long varietyId = -1;
    // 选布的索引(用于更新前一个页面显示的是第几个品种)
    private int selectIndex = 0;

    /**
     * @param create 是否刷新
     * @功能 请求服务器中属于该品种的产品
     * @备注 加载状态通过接口设置
     */
    public void reload(boolean create) {
        // Example: with pageIndex 3, reload(true) saves 3, requests page 1, and puts pageIndex
        // back to 3 if that request fails.
        if (create) {
            prevPageIndex = pageIndex;
            pageIndex = 0;
            refreshing = true;
            dataLoaded = false;
        }

        requestProducts(pageIndex + 1);
    }

    /**
     * @param response 加载状态
     * @功能 请求数据回调后运行的程序
     * @备注 刷新列表 / 恢复页码
     */
    public void onLoadFinished(boolean response) {
        // Runs on every outcome, so scroll-triggered loads can start again and the pull indicator
        // always stops.
        loadingMore = false;
        gridView.onRefreshComplete();

        if (response) {
            dataLoaded = true;
            adapter.notifyDataSetChanged();

            prevPageIndex = 0;
        } else if (prevPageIndex > 0) {
            pageIndex = prevPageIndex;
            prevPageIndex = 0;
        }
    }

    /**
     * @param pageCount 总页数
     * @param pageIndex 当前页
     * @功能 加载中设置标识位的值
     * @备注 加载状态 / 刷新状态
     */
    private void applyPageInfo(int pageCount, int pageIndex) {
        // With page count 3 and page index 1, both pull directions are enabled. With 1 and 1, only
        // pull-down stays enabled. With 3 and 3, the mode is left as it was. With page index 4 and
        // page count 3, the no-more-products toast is shown.
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;

        if (this.pageIndex >= this.pageCount) {
            if (this.pageIndex < 2) {
                // 设置刷新状态
                this.gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                if (this.pageIndex > this.pageCount) {
                    Toast.makeText(this, R.string.str_product_no_recommend_products, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // 设置加载状态
            this.gridView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    /**
     * @param page 页面索引
     * @功能 请求该品种的所属产品
     * @备注 调用applyPageInfo方法
     */
    private void requestProducts(final int page) {
        String varietyProductsUrl = HttpModule.buildVarietyProducts(varietyId, page);

        DataRequester requester = new DataRequester(varietyProductsUrl, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                // onLoadFinished runs before refreshing is cleared; it restores the saved page,
                // and dataLoaded stays false so that a later activity result reloads.
                VarietyColorProductActivity.this.onLoadFinished(false);

                if (refreshing) {
                    refreshing = false;
                }

                NavigationHelper.startNetErrorForResult(VarietyColorProductActivity.this);
            }

            @Override
            public void onDataError(int code, String message) {
                VarietyColorProductActivity.this.onLoadFinished(false);

                if (refreshing) {
                    refreshing = false;
                }

                // When showDialogForCode handles the code, the toast is skipped.
                if (AppUtils.showDialogForCode(VarietyColorProductActivity.this, code, message)) {
                    return;
                }

                Toast.makeText(VarietyColorProductActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String msg, Object data) {
                try {
                    JSONObject json = (JSONObject) data;
                    JSONArray pds = json.getJSONArray("products");

                    // An empty result on the first page shows a toast, clears the old items on a
                    // refresh and finishes loading without reading paging.
                    if (pds.length() == 0 && VarietyColorProductActivity.this.pageIndex < 2) {
                        Toast.makeText(VarietyColorProductActivity.this, R.string.str_no_recommend_products, Toast.LENGTH_SHORT).show();
                        if (refreshing) {
                            products.clear();
                            refreshing = false;
                        }
                        VarietyColorProductActivity.this.onLoadFinished(true);
                        return;
                    }

                    // An empty later page keeps the requested page number instead of reading
                    // page_index; an empty page 5 sets pageIndex to 5.
                    int newPageIndex = pds.length() == 0 ? page : json.getInt("page_index");
                    int newPageCount = json.getInt("page_count");

                    // Paging is applied before the old items are cleared, so a refresh replaces
                    // the list only after the new page info has been read.
                    VarietyColorProductActivity.this.applyPageInfo(newPageCount, newPageIndex);

                    if (refreshing) {
                        products.clear();
                        refreshing = false;
                    }

                    for (int i = 0; i < pds.length(); ++i) {
                        JSONObject jobj = pds.getJSONObject(i);
                        products.add(new BaseData(jobj));
                    }
                } catch (JSONException ex) {
                    // A parse error is only logged; onLoadFinished(true) still runs, so loading
                    // ends and dataLoaded is set.
                    ex.printStackTrace();
                }

                VarietyColorProductActivity.this.onLoadFinished(true);
            }
        });

        requester.fetchAndLog();
    }

    /**
     * 逐项选择颜色品种并下个界面
     *
     * @param varities 已选的产品
     */
    private void openSelectedColors(Map<Integer, BaseData> varities) {
        // Copies the selected values into an array in the map's iteration order; an empty map
        // shows a toast instead of opening the next screen.
        BaseData[] b = new BaseData[varities.size()];

        int i = 0;
        for (BaseData p : varities.values()) {
            b[i] = p;
            i++;
        }

        if (b.length == 0) {
            Toast.makeText(this, R.string.PLZ_SELECT_PRODUCT, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent3 = new Intent(this, SelectedColorProductActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("STR_VARIETY_SELECT_INDEX", selectIndex);//索引，该布属于哪个品种
            bundle.putSerializable("PRODUCT_DATA", b);
            intent3.putExtras(bundle);
            startActivity(intent3);
        }
    }

    /**
     * @功能 获取intent传递过来的品种ID和索引 并赋值
     */
    private void readIntentExtras() {
        // Without extras, varietyId stays -1 and selectIndex stays 0; if only a key is missing,
        // getLong gives 0 and getInt gives 0.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // 获取品种ID
            varietyId = extras.getLong("STR_BOOKING_VARIETY_ID", 0L);
            // 获取当前品种在预订页面显示的索引
            selectIndex = extras.getInt("STR_VARIETY_SELECT_INDEX", 0);
        }
    }

    /**
     * @功能 初始化页面控件以及控件显示字段并赋值
     */
    private void initViews() {
        final TitleBar titleBar = (TitleBar) findViewById(R.id.tb_product_color);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view, boolean isTextButton) {
            }
        });

        gridView = (PullToRefreshGridView) findViewById(R.id.gv_product_color);

        UITextView next = (UITextView) findViewById(R.id.tv_product_color_add_cart_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                Map<Integer, BaseData> varities = adapter.getSelectedProducts();
                openSelectedColors(varities);
            }
        });

        adapter = new ProductColorAdapter(this, products, this);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Because pageCount starts at Integer.MAX_VALUE, scroll loads are allowed until
                // the first response sets the real page count.
                synchronized (VarietyColorProductActivity.this) {
                    // This sets loadingMore and requests the next page; loadingMore stays set until
                    // onLoadFinished.
                    if ((pageIndex >= pageCount) || loadingMore || firstVisibleItem <= 0 || totalItemCount <= 0 || (firstVisibleItem + visibleItemCount + 4) < totalItemCount)
                        return;

                    loadingMore = true;
                    reload(false);
                }
            }
        }));

        // Both pull directions start enabled; applyPageInfo narrows the mode once paging is known.
        gridView.setMode(PullToRefreshBase.Mode.BOTH);
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                VarietyColorProductActivity.this.reload(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                VarietyColorProductActivity.this.reload(false);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                // A null item is ignored; otherwise the product screen opens for the tapped item.
                BaseData product = (BaseData) parent.getAdapter().getItem(position);

                if (product == null) {
                    return;
                }

                NavigationHelper.openProductWithoutExtras(VarietyColorProductActivity.this, product, true);
            }
        });

        ILoadingLayout proxy = gridView.getLoadingLayoutProxy();
        proxy.setPullLabel(this.getString(R.string.PULL_TO_REFRESH));
        proxy.setRefreshingLabel(this.getString(R.string.PULL_REFRESHING));
        proxy.setReleaseLabel(this.getString(R.string.PULL_RELEASE));

        // The first load goes through the refresh path, which saves page 0 and requests page 1.
        this.reload(true);
    }

    // region Implement Observer methods
    @Override
    public void update(Observable observable, Object data) {
    }
    // endregion

    // region Activity methods
    @Override
    public void onClick(View v) {
        if (!AppUtils.tryAcquireClick()) {
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8001 and 101 reload from page 1 only if nothing has loaded yet, and 102 closes the
        // screen; other codes are ignored.
        switch (resultCode) {
            case 8001:
            case 101: {
                if (!this.dataLoaded) {
                    this.reload(true);
                }
                break;
            }
            case 102: {
                this.finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);

        setContentView(R.layout.activity_variety_color_product);
        // Extras are read before initViews, because initViews starts the first request, which uses
        // varietyId.
        this.readIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }
    // endregion
}
