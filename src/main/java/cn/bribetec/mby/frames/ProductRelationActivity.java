/*
 * Shows a grid of products related to one product id passed in the launching intent, fetched from
 * a URL built by HttpModule. onCreate reads the id, wires the grid, adapter and listeners, then
 * starts the first load; loadRelatedProducts parses the returned JSON array into SearchData items
 * in the shared relatedProducts list that SearchAdapter displays. Boolean flags coordinate the
 * requests: requesting blocks overlapping calls, refreshing makes the next success replace rather
 * than append, loadingMore stops repeated scroll triggers, and loaded lets onActivityResult retry
 * only when nothing has arrived yet. Scroll events also show or hide a back-to-top button.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搭配推荐
 */
public class ProductRelationActivity extends UMBaseActivity {

    // 图片列表
    private PullToRefreshGridView refreshGridView;
    // 图片适配器
    private SearchAdapter productAdapter;
    // 商品列表数据
    private ArrayList<SearchData> relatedProducts = new ArrayList<SearchData>();
    /**
     * Set at the start of loadRelatedProducts and cleared by the auth, data-error and failure
     * callbacks, so a new request can start after an error.
     */
    private boolean requesting = false;
    private boolean loaded = false;
    private boolean loadingMore = false;
    private boolean refreshing = false;
    /**
     * Set true only when a response holds more than 10 items and false when it holds none;
     * responses of 1 to 10 items leave it unchanged.
     */
    private boolean hasMoreItems = false;

    /**
     * Stays -1 when the intent has no extras, which makes loadRelatedProducts return before
     * building a request; a bundle without "PRO_ID" gives 0 instead.
     */
    private long productId = -1; // 传入的 id
    private UIImageView toTopButton; // 返回顶部
    private int screenHeight; // 设备高度

    private void readExtras(){
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        productId = bundle.getLong("PRO_ID", 0);
    }

    private void initViews() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.tb_relation);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean isSelect) {

            }
        });
        refreshGridView = (PullToRefreshGridView) findViewById(R.id.gv_relation);

        // Used by updateToTopVisibility as the unit for how far the grid must scroll before the
        // back-to-top button appears.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        toTopButton = (UIImageView) findViewById(R.id.iv_btn_toTop);
        toTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted so the jump to the first item runs on the view's message queue after any
                // pending layout.
                refreshGridView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGridView.getRefreshableView().setSelection(0);
                    }
                });
            }
        });

        productAdapter = new SearchAdapter(this);
        // The adapter is given the same list object that the request callbacks fill, so
        // notifyDataSetChanged is enough to show new items.
        productAdapter.setResults(relatedProducts);
        refreshGridView.setAdapter(productAdapter);
        refreshGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Locks on the activity while reading and setting loadingMore, so the check and
                // the set happen together.
                synchronized (ProductRelationActivity.this) {
                    updateToTopVisibility();
                    // 现在是已经往上推 4个 以后的item就加载数据
                    if (!loadingMore && firstVisibleItem > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
                        loadingMore = true;
                        loadRelatedProducts();
                    }
                    // The toast needs all three: the last item is visible, its bottom sits exactly
                    // on the grid's bottom edge, and hasMoreItems is set.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && hasMoreItems) {
                        View lastVisibleItemView = view.getChildAt(view.getChildCount() - 1);
                        if (lastVisibleItemView != null) {
                            if (lastVisibleItemView.getBottom() == view.getHeight()) {
                                // 没有更多了
                                Toast.makeText(ProductRelationActivity.this, R.string.str_product_no_recommend_products, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }));
        // With the mode disabled the pull gestures are off, so loading depends on the scroll
        // listener above rather than on the refresh listener below.
        refreshGridView.setMode(PullToRefreshBase.Mode.DISABLED);
        refreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                startRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadRelatedProducts();
            }
        });

        refreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips the tap when AppUtils.tryAcquireClick refuses it, which filters rapid
                // repeated taps from opening the product twice.
                if (AppUtils.tryAcquireClick() == false) {
                    return;
                }

                Object object = parent.getAdapter().getItem(position);
                if (object == null)
                    return;
                NavigationHelper.openProductWithoutExtras(ProductRelationActivity.this, (BaseData) object, true);
            }
        });

        com.handmark.pulltorefresh.library.ILoadingLayout loadingLayoutProxy = refreshGridView.getLoadingLayoutProxy();
        loadingLayoutProxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        loadingLayoutProxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        loadingLayoutProxy.setReleaseLabel(getString(R.string.PULL_RELEASE));
    }

    /**
     * Marks the next success as a replacement, so the list is cleared before the new items are
     * added; ignored while a request is running.
     */
    private void startRefresh() {
        if (requesting == false) {
            refreshing = true;
            loadRelatedProducts();
        }
    }

    private void loadRelatedProducts() {
        if (requesting)
            return;
        requesting = true;

        if (productId == -1)
            return;

        String urlString = HttpModule.buildProductConnection(productId);

        DataRequester requester = new DataRequester(urlString, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
                requesting = false;
                loadingMore = false;
                refreshing = false;
                refreshGridView.onRefreshComplete();
            }

            @Override
            public void onSuccess(int resultCode, String resultMsg, Object resultData) {
                // Completes the pull-to-refresh state first so the indicator stops even if parsing
                // fails below.
                refreshGridView.onRefreshComplete();
                loaded = true;
                loadingMore = false;
                // Only a refresh clears the old items; a scroll-triggered load appends to them.
                if (refreshing) {
                    refreshing = false;
                    relatedProducts.clear();
                }
                JSONArray array = (JSONArray) resultData;
                try {
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject object = array.getJSONObject(i);
                        SearchData product = new SearchData(object);
                        relatedProducts.add(product);
                    }
                    // Items parsed before an exception stay in the list, but the adapter is then
                    // not notified.
                    if (array.length() == 0) {
                        hasMoreItems = false;
                        Toast.makeText(ProductRelationActivity.this, R.string.str_no_recommend_products, Toast.LENGTH_SHORT).show();
                    } else if (array.length() > 10) {
                        hasMoreItems = true;
                    }
                    productAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDataError(int resultCode, String resultMsg) {
                requesting = false;
                loadingMore = false;
                refreshing = false;
                refreshGridView.onRefreshComplete();
                Toast.makeText(ProductRelationActivity.this, resultMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int resultCode) {
                // Flags are reset so that a retry after the network error screen, which reports
                // back through onActivityResult, can start a new request.
                requesting = false;
                loadingMore = false;
                refreshing = false;
                refreshGridView.onRefreshComplete();
                // Opens the error screen for a result; its result code is handled in
                // onActivityResult.
                NavigationHelper.startNetErrorForResult(ProductRelationActivity.this);
            }
        });
        requester.requestWhenOnline(this);
    }

    public void updateToTopVisibility() {
        // The button shows once the estimated offset reaches twice the screen height; with a 1280
        // px screen that is 2560 px.
        toTopButton.setVisibility(getScrollOffset() >= (screenHeight * 2) ? View.VISIBLE : View.GONE);
    }

    /**
     * Estimates the scrolled distance from the first visible child, assuming every earlier
     * position has that child's height: position 12, height 300 and top -50 give 50 + 3600 = 3650.
     */
    public int getScrollOffset() {
        View firstVisibleItem = refreshGridView.getRefreshableView().getChildAt(0);
        // With no children laid out yet the offset is taken as 0, which keeps the button hidden.
        if (firstVisibleItem == null) {
            return 0;
        } else {
            int firstVisibleItemPosition = refreshGridView.getRefreshableView().getFirstVisiblePosition();
            int itemHeight = firstVisibleItem.getHeight();
            return (-firstVisibleItem.getTop()) + firstVisibleItemPosition
                    * itemHeight;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            // Result codes 8001 and 101 retry the load only when no response has succeeded yet, so
            // already shown items are not loaded again.
            case 8001:
            case 101:
                if (this.loaded == false)
                    loadRelatedProducts();
                break;
            // Result code 102 closes this screen as well.
            case 102:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_productrelation);

        // The id must be read before the first load, and the views must exist before it, because
        // the callbacks use refreshGridView and productAdapter.
        readExtras();
        initViews();
        loadRelatedProducts();
    }

    @Override
    protected void onDestroy() {
        // Removes the entry added to the application's activity list in onCreate.
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

}
