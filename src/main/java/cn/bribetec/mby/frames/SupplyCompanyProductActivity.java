/*
 * Lists a supplier's products in a pull-to-refresh grid, fetched page by page for the recommend id
 * from the intent and the text in a search box placed in the title bar. loadProducts decides which
 * page to ask for and requestProducts sends the request. Its callback appends the parsed items,
 * updates the page count and grid mode through setPageInfo, and every path ends in onLoadFinished,
 * which refreshes the adapter or restores the page on failure. The fields pageIndex,
 * previousPageIndex, pageCount, isRefreshing and loadingMore carry this paging state between
 * calls. onCreate must read the intent before initViews, which builds the search box and starts
 * the first load.
 */
package cn.bribetec.mby.frames;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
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
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.ClearEditText;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.SearchData;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupplyCompanyProductActivity extends UMBaseActivity {

    private TitleBar titleBar;

    private PullToRefreshGridView refreshGrid;

    private UIImageView toTopButton;

    private SearchAdapter productAdapter;

    /**
     * Backing list shared with productAdapter; callbacks change it in place and
     * notifyDataSetChanged makes the changes visible.
     */
    private ArrayList<SearchData> products = new ArrayList<SearchData>();

    /**
     * Page that was loaded before a load from the top reset pageIndex, kept so a failed refresh
     * can restore it; zero means there is nothing to restore.
     */
    private int previousPageIndex = 0;

    /**
     * Last page loaded, counting from 1, or zero before the first response; the next request asks
     * for pageIndex + 1.
     */
    private int pageIndex = 0;

    /**
     * Starts at Integer.MAX_VALUE so the end-of-list checks cannot trigger before the server has
     * reported page_count.
     */
    private int pageCount = Integer.MAX_VALUE;

    private boolean refreshed = false;

    /**
     * Set by the scroll listener near the end of the grid and cleared in onLoadFinished.
     */
    private boolean loadingMore = false;

    /**
     * Set by a load from the top; the next successful response clears products before adding its
     * items, so the old list stays visible until then.
     */
    private boolean isRefreshing = false;

    /**
     * Display height in pixels, used as the unit for deciding when the back-to-top button appears.
     */
    private int screenHeight;

    private EditText searchEdit;

    /**
     * Whether the search box is open on this screen.
     */
    private boolean searchVisible = false;

    private String recommendId;

    private String keyword;

    private List<String> searchHistory = new ArrayList<String>();

    /**
     * Stores the server paging and picks the grid's pull mode. While pages remain, both pull
     * directions are on. When the last page is reached at page 0 or 1, only pull-down remains.
     * Past the last page from page 2 on, a toast reports there are no more products, and reaching
     * it exactly leaves the mode unchanged. For example, page_count 3 at page 1 gives BOTH,
     * page_count 1 at page 1 gives PULL_FROM_START, and an empty page 4 with page_count 3 shows
     * the toast.
     */
    private void setPageInfo(int count, int index) {
        pageCount = count;
        pageIndex = index;
        if (pageIndex >= pageCount) {
            if (pageIndex >= 2) {
                if (pageIndex > pageCount) {
                    Toast.makeText(this, R.string.str_product_no_recommend_products,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                refreshGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        } else {
            refreshGrid.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    private void requestProducts(String recommendId, final int pageIndex, String keyword) {
        DataRequester requester = new DataRequester(HttpModule.buildSupplierProducts(recommendId,
                pageIndex, keyword), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int code, String message, Object data) {
                try {
                    JSONObject results = (JSONObject) data;
                    JSONArray productArray = results.getJSONArray("products");
                    // The check reads the field, which still holds the last loaded page, so the
                    // no-results toast appears only when page 1 or 2 comes back empty.
                    if (productArray.length() == 0 && SupplyCompanyProductActivity.this.pageIndex < 2) {
                        Toast.makeText(SupplyCompanyProductActivity.this,
                                R.string.str_no_search_products, Toast.LENGTH_SHORT).show();
                    }
                    int currentPage;
                    // An empty page carries the requested page number forward instead of
                    // page_index, so setPageInfo can see that the request went past the last page.
                    if (productArray.length() == 0) {
                        currentPage = pageIndex;
                    } else {
                        currentPage = results.getInt("page_index");
                    }
                    // 设置页数
                    setPageInfo(results.getInt("page_count"), currentPage);
                    // The list is cleared only once new data has arrived, so a refresh that fails
                    // keeps the old items.
                    if (isRefreshing) {
                        products.clear();
                        isRefreshing = false;
                    }
                    for (int i = 0; i < productArray.length(); i++) {
                        JSONObject object = productArray.getJSONObject(i);
                        products.add(new SearchData(object));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs even after a JSONException, so the pull indicator always stops; items
                // parsed before the error stay in the list.
                onLoadFinished(true);
            }

            @Override
            public void onDataError(int code, String errorMessage) {
                onLoadFinished(false);
                // Dropping the flag keeps a later pull-up success from wiping the list, because
                // the failed refresh never cleared it.
                if (isRefreshing) {
                    isRefreshing = false;
                }
                // When AppUtils.showDialogForCode reports the code as handled, the toast is
                // skipped.
                if (AppUtils.showDialogForCode(SupplyCompanyProductActivity.this,
                        code, errorMessage)) {
                    return;
                }
                Toast.makeText(SupplyCompanyProductActivity.this, errorMessage, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onFailure(int errorCode) {
                onLoadFinished(false);
                if (isRefreshing) {
                    isRefreshing = false;
                }
                // A transport failure opens the network error screen for a result instead of
                // showing a toast.
                NavigationHelper.startNetErrorForResult(SupplyCompanyProductActivity.this);
            }
        });
        requester.fetchAndLog();
    }

    private void readIntentParams() {
        // createSearchBox later writes keyword into the box, so a null value is turned into an
        // empty string first.
        if (keyword == null) {
            keyword = "";
        }
        // The recommend id is sent with every product request; getStringExtra gives null when the
        // extra is absent.
        recommendId = getIntent().getStringExtra("STR_RECOMMEND_ID");
    }

    private void showSearchBox() {
        searchVisible = true;
        searchEdit.setVisibility(View.VISIBLE);
    }

    private void hideSearchBox() {
        searchVisible = false;
        searchEdit.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.tb_supply_company_product);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onRightClick(View titleBar, boolean isExpand) {
            }

            @Override
            public void onLeftClick(View titleBar) {
                SupplyCompanyProductActivity.this.finish();
            }
        });
        // createSearchBox adds the edit box to the title bar, so it must follow the titleBar
        // lookup. It must also run before loadProducts, which reads the box text.
        createSearchBox();
        ViewGroup tbContainer = (ViewGroup) titleBar.getTitleBar();
        // Builds the search icon as a vertical LinearLayout pinned to the title bar's right edge,
        // with sizes scaled through UIAttr.
        LinearLayout ll = new LinearLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rlp.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x50"));
        ll.setLayoutParams(rlp);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x44")),
                NumberUtils.roundToInt(UIAttr.getUIScale("x34"))));
        imageView.setImageResource(R.mipmap.icon_search_normal);
        ll.addView(imageView);

        tbContainer.addView(ll);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When AppUtils.tryAcquireClick returns false, the tap is dropped.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // Both branches act the same: a tap with the box hidden opens it, and a tap while
                // it is open reloads from page 1 with the typed text and then hides the box.
                if (searchHistory.size() > 0) {
                    if (!searchVisible) {
                        showSearchBox();
                    } else {
                        loadProducts(true);
                        hideSearchBox();
                    }
                } else {
                    if (!searchVisible) {
                        searchVisible = true;
                        searchEdit.setVisibility(View.VISIBLE);
                    } else {
                        loadProducts(true);
                        hideSearchBox();
                    }
                }
            }
        });
        Display display = getWindowManager().getDefaultDisplay();
        screenHeight = display.getHeight();
        refreshGrid = (PullToRefreshGridView) findViewById(R.id.ll_supply_company_product);
        toTopButton = (UIImageView) findViewById(R.id.iv_btn_toTop);
        toTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting runs the jump on the grid's message queue after pending work, and
                // setSelection(0) returns to the first item.
                refreshGrid.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGrid.getRefreshableView().setSelection(0);
                    }
                });
            }
        });
        productAdapter = new SearchAdapter(this);
        productAdapter.setResults(products);
        refreshGrid.setAdapter(productAdapter);
        // PauseOnScrollListener pauses image loading while the grid scrolls or flings, and
        // forwards scroll events to the inner listener.
        refreshGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true,
                true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Locks on the activity so the flag is checked and set as one step.
                synchronized (SupplyCompanyProductActivity.this) {
                    updateToTopButton();
                    if (pageIndex >= pageCount) {
                        return;
                    }
                    // Flags a load when the last visible item is within 4 of the end; for example,
                    // first 10, 6 visible and 20 total gives 10 + 6 + 4 = 20, which qualifies. The
                    // firstVisibleItem > 0 test skips a grid that has not been scrolled.
                    if (loadingMore == false && firstVisibleItem > 0 && totalItemCount > 0
                            && (firstVisibleItem + visibleItemCount + 4) >= totalItemCount) {
                        loadingMore = true;
                    }
                }
            }
        }));
        // Pulling stays off until the first response, when setPageInfo picks the mode.
        refreshGrid.setMode(PullToRefreshBase.Mode.DISABLED);
        // Pull-down reloads from page 1; pull-up asks for the page after the last one loaded.
        refreshGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadProducts(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadProducts(false);
            }
        });
        refreshGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                SearchData data = (SearchData) adapterView.getAdapter().getItem(i);
                NavigationHelper.openProductWithoutExtras(SupplyCompanyProductActivity.this, data, false);
            }
        });
        loadProducts(true);
    }

    /**
     * A load from the top saves the current page, resets pageIndex to 0 and marks the refresh, so
     * the request asks for page 1. Otherwise it asks for the page after pageIndex. The search text
     * is read on each call; for example, after page 2 a pull-up requests page 3 with whatever the
     * box holds.
     */
    public void loadProducts(boolean fromTop) {
        if (fromTop) {
            previousPageIndex = pageIndex;
            pageIndex = 0;
            isRefreshing = true;
            refreshed = false;
        }
        requestProducts(recommendId, pageIndex + 1, searchEdit.getText().toString());
    }

    public void createSearchBox() {
        searchEdit = new ClearEditText(this);
        searchEdit.setVisibility(View.GONE);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                NumberUtils.roundToInt(UIAttr.getUIScale("x480")),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        searchEdit.setLayoutParams(rlp);
        searchEdit.setBackgroundResource(R.drawable.shape_search_edittext);
        searchEdit.setHint(R.string.search_hint);
        searchEdit.setHintTextColor(getResources().getColor(R.color.dark_gray));
        searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                UIAttr.getUIScale(getString(R.string.mini_text_size)));
        searchEdit.setTextColor(getResources().getColor(R.color.theme_color1));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Search, done and go keyboard actions all reload from page 1 and report the
                // action as handled; other actions pass through.
                if (i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_ACTION_DONE
                        || i == EditorInfo.IME_ACTION_GO) {
                    loadProducts(true);
                    return true;
                }
                return false;
            }
        });
        searchEdit.setSingleLine(true);
        searchEdit.setText(keyword);
        int padding = NumberUtils.roundToInt(UIAttr.getUIScale("x10"));
        int hp = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        searchEdit.setPadding(hp, padding, hp, padding);
        try {
            // Sets TextView's private cursor-drawable field by reflection to give a custom cursor.
            // If the field cannot be found or set, the exception is printed and the default cursor
            // stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchEdit, R.drawable.et_cursor_shape);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((ViewGroup) titleBar.getTitleBar()).addView(searchEdit);
    }

    /**
     * Ends any load by clearing the load-more flag and stopping the pull indicator. On success it
     * shows the new list and forgets the saved page. On failure it puts back the page saved by a
     * refresh: on page 3 a pull-down saves 3 and sets 0, and if it fails pageIndex returns to 3,
     * so a pull-up continues with page 4.
     */
    public void onLoadFinished(boolean ok) {
        loadingMore = false;
        refreshGrid.onRefreshComplete();
        if (ok) {
            refreshed = true;
            previousPageIndex = 0;
            productAdapter.notifyDataSetChanged();
        } else {
            if (previousPageIndex > 0) {
                pageIndex = previousPageIndex;
                previousPageIndex = 0;
            }
        }
    }

    /**
     * Called on every scroll event; shows the button once the estimated offset reaches twice the
     * screen height, for example 2560 pixels on a 1280-pixel screen, and hides it otherwise.
     */
    public void updateToTopButton() {
        if (getScrollOffset() >= screenHeight * 2) {
            toTopButton.setVisibility(View.VISIBLE);
        } else {
            toTopButton.setVisibility(View.GONE);
        }
    }

    /**
     * Estimates pixels scrolled from the first visible child: its position times its height, plus
     * how far its top sits above the grid. With position 6, height 300 and top -100, this gives
     * 100 + 1800 = 1900. An empty grid gives 0.
     */
    public int getScrollOffset() {
        View c = refreshGrid.getRefreshableView().getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition =
                refreshGrid.getRefreshableView().getFirstVisiblePosition();
        int top = c.getTop();
        return -top + firstVisiblePosition * c.getHeight();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.acitivity_supply_company_product);
        // Intent values must be read before initViews, which fills the box with keyword and starts
        // the first request with recommendId.
        readIntentParams();
        initViews();
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }
}
