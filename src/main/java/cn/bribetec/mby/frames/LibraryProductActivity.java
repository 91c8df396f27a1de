/*
 * Shows the products of one library book, whose id comes from the "STR_BOOK_ID" extra, in a paged
 * pull-to-refresh grid with a back-to-top button. loadPage picks the page number: page 1 when it
 * resets, otherwise pageIndex + 1. loadProducts then fetches that page. A successful response sets
 * the title, the page state and the grid mode, replaces or appends the products, and
 * onLoadFinished then notifies the adapter. initViews starts the first load itself, so initData
 * must run first to set bookId. Each scroll event updates the to-top button and may request the
 * next page.
 */
package cn.bribetec.mby.frames;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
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
import cn.bribetec.mby.data.SearchData;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功  能：图书馆-图书-产品列表
 */
public class LibraryProductActivity extends UMBaseFragmentActivity {

    private static boolean firstLoad = false;   // 首次加载标志

	private TitleBar titleBar;   // 标题栏
    private UIImageView toTopButton;   // 到顶按钮
	
	private PullToRefreshGridView gridView;   // 刷新控件
    private SearchAdapter productAdapter;  // 产品适配器

    /**
     * Height of the screen in pixels; the to-top button appears once the grid has scrolled two of
     * these.
     */
    private int screenHeight;   // 屏幕高度

    private String bookId;  // 图书分类号

    /**
     * The same list is given to SearchAdapter and indexed directly by the click handler, so grid
     * positions map one-to-one to its entries.
     */
    private ArrayList<SearchData> products = new ArrayList<SearchData>();  // 产品数据
    
    /**
     * Integer.MAX_VALUE lets the scroll checks pass until the first response sets the real count.
     */
    private int pageCount = Integer.MAX_VALUE;   // 总页数
    /**
     * Page saved when a reset sets pageIndex to 0. onLoadFinished restores it after a failure and
     * clears it after a success.
     */
    private int savedPageIndex = 0;   // 保存页号
    private int pageIndex = 0;   // 页号

    private boolean loading = false;    // 加载标志
    /**
     * Set by the scroll listener and cleared by onLoadFinished after success or failure, so each
     * near-end scroll starts at most one request.
     */
    private boolean loadingMore = false;  // 滚动加载标志
    /**
     * Set by a reset. Success clears the products before appending, and the failure callbacks
     * clear it as well.
     */
    private boolean refreshing = false;   // 刷新加载标志

    /**
     * 更新页数
     * @param pageCount 总页数
     * @param pageIndex 当前页数
     */
    private void updatePageState(int pageCount, int pageIndex) {
        // Example with page_count 3. Page 1 of 1 allows only pull-down. Page 3 of 3 leaves the
        // mode unchanged, so pull-up can still fire. A requested page 4 that comes back empty
        // gives index 4 > 3, which shows the "no recommended products" toast.
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;

        if (this.pageIndex >= this.pageCount) {
            if (pageIndex < 2) {
                gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else if (pageIndex > this.pageCount){
                Toast.makeText(this, R.string.str_product_no_recommend_products, Toast.LENGTH_SHORT).show();
            }
        } else {
            gridView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    /**
     * 更新Title
     * @param itemName 图书名
     */
    private void updateTitle(String itemName) {
        titleBar = (TitleBar) findViewById(R.id.tb_book_product);
        titleBar.setTitle(itemName);
    }
	
	@Override
	public void initFragments() {
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();

		bookId = intent.getStringExtra("STR_BOOK_ID");

        firstLoad = false;
	}

    /**
     * 初始化控件
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initViews() {
        // 标题栏
        titleBar = (TitleBar) findViewById(R.id.tb_book_product);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {  LibraryProductActivity.this.finish();  }

            @Override
            public void onRightClick(View v, boolean checked) {

            }
        });

        // 获取屏幕高度
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        gridView = (PullToRefreshGridView) findViewById(R.id.ll_home_content);

        toTopButton = (UIImageView) findViewById(R.id.iv_btn_toTop);
        toTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues the jump on the grid's message queue; setSelection(0) moves the list to
                // the first item.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.getRefreshableView().setSelection(0);
                    }
                });
            }
        });

        productAdapter = new SearchAdapter(this);
        productAdapter.setResults(products);

        gridView.setAdapter(productAdapter);

        // 设置监听器：判断是否滚动滚动
        gridView.setOnScrollListener(new PauseOnScrollListener(
                ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                synchronized (LibraryProductActivity.this) {
                    // -------------------------到顶按钮处理-------------------------
                    updateToTopButton();

                    if (pageIndex >= pageCount) return;

                    // 如果正在加载数据
                    if (loadingMore) return;

                    // 首次登陆，或者进度较小时不加载
                    if ((firstVisibleItem == 0) || (totalItemCount == 0)) return;

                    // Within 4 items of the end, e.g. 10 + 9 + 4 >= 23, loadingMore is set and the
                    // next page is requested. Later scroll events then return early until
                    // onLoadFinished clears it.
                    if (firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
                        loadingMore = true;
                        loadPage(false);
                    }
                }
            }
        }));

        // Pulling stays disabled until updatePageState sets a mode from the first response.
        gridView.setMode(PullToRefreshBase.Mode.DISABLED);

        // 刷新加载处理
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pull-down restarts at page 1.
                loadPage(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pull-up requests the next page without setting loadingMore.
                loadPage(false);
            }
        });

        // 产品单击跳转处理
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!AppUtils.tryAcquireClick()) return;

                SearchData productData = products.get(position);
                NavigationHelper.openProductWithoutExtras(LibraryProductActivity.this, productData, true);
            }
        });

        // First load: the reset saves pageIndex 0 and requests page 1.
        loadPage(true);
    }

    /**
     * 加载数据
     * @param reset 重置页号？
     */
    public void loadPage(boolean reset) {

        // 重置页面状态
        if (reset) {
            // Example: on page 3, a reset stores 3 in savedPageIndex and sets pageIndex to 0, so
            // page 1 is requested. Nothing in this method stops a second request while one is
            // still pending.
            savedPageIndex = pageIndex;
            pageIndex = 0;
            refreshing = true;
            loading = false;
        }

        // Without a reset, page 2 leads to a request for page 3.
        loadProducts(bookId, pageIndex + 1);
    }

    /**
     * 数据加载完成
     */
    public void onLoadFinished(boolean success) {
        // Cleared on both outcomes so that later scrolling can trigger loading again.
        loadingMore = false;
        gridView.onRefreshComplete();

        if (success) {
            loading = true;
            savedPageIndex = 0;
            // The adapter is notified only here, after onSuccess has changed the products.
            productAdapter.notifyDataSetChanged();
        } else {
            // A failed reset from page 3 returns pageIndex to 3, so pulling up continues with page
            // 4.
            if (savedPageIndex > 0) {
                pageIndex = savedPageIndex;
                savedPageIndex = 0;
            }
        }
    }

    // 显示或者隐藏到顶按钮
    public void updateToTopButton() {

        // Example: with a 1920-pixel screen the button appears at a scroll offset of 3840 pixels
        // or more.
        if (getScrollOffset() >= (screenHeight * 2)) {
            toTopButton.setVisibility(View.VISIBLE);
        } else {
            toTopButton.setVisibility(View.GONE);
        }
    }

    // 获取列表滚动距离
    public int getScrollOffset() {
        // Estimates the offset from the first visible child's position and height, assuming every
        // earlier step has that height. Example: position 6, height 300 and top −120 give 120 + 6
        // * 300 = 1920.
        View c = gridView.getRefreshableView().getChildAt(0);

        // An empty grid has no child, which counts as offset 0.
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = gridView.getRefreshableView()
                .getFirstVisiblePosition();

        int top = c.getTop();

        return -top + firstVisiblePosition * c.getHeight();

    }

    /**
     * 加载图书产品
     * @param productId 图书标识
     * @param pageIndex 页数
     */
    private void loadProducts(final String productId, final int pageIndex) {
        new DataRequester(HttpModule.buildLibraryBookProducts(productId, pageIndex),
                new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int resultCode) {
                // Runs before refreshing is cleared; it restores any page saved by a reset.
                onLoadFinished(false);

                // Clearing the flag keeps a later append from wiping the list.
                if (refreshing) {
                    refreshing = false;
                }
                
                // Opens the network error screen for a result.
                NavigationHelper.startNetErrorForResult(LibraryProductActivity.this);
            }

            @Override
            public void onDataError(int resultCode, String resultMessage) {
                onLoadFinished(false);

                if (refreshing) {
                    refreshing = false;
                }

                // Only when showDialogForCode returns false is the message toasted here.
                if (!AppUtils.showDialogForCode(
                		LibraryProductActivity.this, resultCode, resultMessage)) {
                    Toast.makeText(LibraryProductActivity.this,
                            resultMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(int resultCode, String resultMessage, Object result) {
                try {
                    JSONObject productObj = (JSONObject) result;

                    // The title is set from the response's book_name on every successful page.
                    updateTitle(productObj.getString("book_name"));

                    JSONArray prdArray = productObj.getJSONArray("products");
                    // Reads the field, which still holds the page from before this response. After
                    // a reset it is 0, so an empty first page shows the "no products" toast.
                    if ((prdArray.length() == 0) && (LibraryProductActivity.this.pageIndex < 2)) {
                        Toast.makeText(LibraryProductActivity.this, R.string.str_no_products,
                                Toast.LENGTH_SHORT).show();
                    }
                    
                    // An empty page keeps the requested number. Example: asking for page 4 when
                    // page_count is 3 passes 4 to updatePageState, which shows the toast.
                    int index = (prdArray.length() == 0) ? pageIndex
                            : productObj.getInt("page_index");
                    updatePageState(productObj.getInt("page_count"), index);

                    // Clearing after updatePageState means a refresh replaces the list only when
                    // the response parsed that far.
                    if (refreshing) {
                    	products.clear();
                        refreshing = false;
                    }

                    for (int i = 0; i < prdArray.length(); i++) {
                        JSONObject featuresObj = prdArray.getJSONObject(i);

                        SearchData product = new SearchData(featuresObj);
                        products.add(product);
                    }

                } catch (JSONException e) {
                    // A missing key skips the steps that follow, but onLoadFinished(true) below
                    // still runs and notifies the adapter with whatever was added.
                    e.printStackTrace();
                }
                onLoadFinished(true);
            }
        }).fetchAndLog();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        // Registered with MBYApplication here and removed again in onDestroy.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
	    setLayout(R.layout.activity_library_product, 0);

		// 初始化变量
        initData();

		// Runs after initData because its first loadPage call sends bookId in the request.
		initViews();
	}
	
	@Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

}
