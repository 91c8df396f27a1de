/*
 * Shows a paged grid of recommended products for the recommendation id passed in the intent, with
 * a title-bar search box, keyword tags and a share button. refreshProducts drives every load: it
 * picks the next page number or resets to page 1, loadProducts requests it, the success callback
 * appends items and updates paging through updatePageState, and onLoadFinished ends the cycle,
 * restoring the old page after a failed reload. The flags refreshing and loadingMore and the field
 * lastPage are shared between these steps, and the scroll listener starts the next page when the
 * user nears the end. initViews must build the views before the first load, because every load
 * reads the search box text.
 */
package cn.bribetec.mby.frames;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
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
import cn.bribetec.base.ui.UILinearLayout;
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
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.SearchData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.ShareDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.xyzlf.share.library.bean.ShareEntity;
import com.xyzlf.share.library.util.ShareUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiseProductActivity extends UMBaseFragmentActivity {

    public static String TAG = "AdvertiseProductActivity";

    private TitleBar titleBar;


    /**
     * Page to restore if a reload fails; set by refreshProducts(true) and cleared when a load
     * finishes.
     */
    private int lastPage = 0;

    /**
     * Last page index taken from the server; the next request asks for currentPage + 1.
     */
    private int currentPage = 0;

    /**
     * Starts at the maximum so the scroll listener does not treat the list as finished before the
     * first answer.
     */
    private int totalPages = Integer.MAX_VALUE;

    /**
     * Items shown in the grid, appended page by page and cleared only when a reload's answer
     * arrives.
     */
    private ArrayList<SearchData> products = new ArrayList<>();

    private PullToRefreshGridView productGrid;

    private boolean hasLoaded = false;

    /**
     * Keeps the scroll listener from starting a second page request until onLoadFinished resets
     * it.
     */
    private boolean loadingMore = false;

    /**
     * True between a reload request and its answer; the success path uses it to drop the old items
     * first.
     */
    private boolean refreshing = false;

    private UIImageView toTopButton;

    private int screenHeight;

    /**
     * Static, so the value is shared by every instance of this activity; readIntentExtras resets
     * it on each create. It decides what the title-bar search icon does on the next tap.
     */
    private static boolean searchVisible;

    private String keyword;

    private EditText searchEdit;

    /**
     * Keywords from the latest answer; whether it is empty picks the search-icon branch.
     */
    private List<String> keywords = new ArrayList<>();

    private ViewGroup labelContainer;

    private UILinearLayout recommendSearchLayout;

    private SearchAdapter adapter;

    /**
     * Name and first-item file name from the latest answers, used to build the share entry.
     */
    private String typeName = "";
    private String firstFileName = "";

    private ShareEntity shareEntity;

    private ShareDialog shareDialog;
    /**
     * Recommendation id from the intent, sent with every product request and put into shared
     * links.
     */
    private long recommendId;

    /**
     * Requests one page of the recommendation filtered by key and feeds the answer into the paging
     * state and the product list. Both error paths end the load as failed and clear refreshing, so
     * the next reload starts clean.
     */
    private void loadProducts(long recommendId, int page, String key) {
        DataRequester requester = new DataRequester(HttpModule.buildHomeRecommend(recommendId, page, key),
                new ApiClient.ApiCallback() {

            @Override
            public void onFailure(int errorCode) {
                onLoadFinished(false);
                if(refreshing) {
                    refreshing = false;
                }
                // Network failures open the network-error screen for a result instead of showing a
                // toast.
                NavigationHelper.startNetErrorForResult(AdvertiseProductActivity.this);
            }

            @Override
            public void onDataError(int errorCode, String message) {
                onLoadFinished(false);
                if (refreshing) {
                    refreshing = false;
                }
                // Codes that AppUtils answers with its own dialog skip the toast.
                if (AppUtils.showDialogForCode(AdvertiseProductActivity.this, errorCode, message))
                    return;
                Toast.makeText(AdvertiseProductActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int returnCode, String message, Object rspObject) {
                try {
                    JSONObject rspReslut = (JSONObject) rspObject;
                    setTitleText(rspReslut.getString("typename"));
                    typeName = rspReslut.getString("typename");
                    // This local array shadows the products field, which is why the field is
                    // reached through AdvertiseProductActivity.this below.
                    JSONArray products = rspReslut.getJSONArray("list");
                    // currentPage still holds the previous page here: 0 during a reload and 1
                    // while loading page 2, so the empty-result toast shows for either of the
                    // first two pages.
                    if (products.length() == 0 && currentPage < 2) {
                        Toast.makeText(AdvertiseProductActivity.this,
                                R.string.str_no_search_products, Toast.LENGTH_SHORT).show();
                    }

                    int newPageIndex;

                    // An empty page has no usable page_index, so the requested page stands in;
                    // asking for page 4 of 3 makes currentPage 4, which updatePageState reports as
                    // no more products.
                    if (products.length() == 0) {
                        newPageIndex = page;
                    } else {
                        newPageIndex = rspReslut.getInt("page_index");
                    }
                    updatePageState(rspReslut.getInt("page_count"), newPageIndex);

                    // Old items are cleared only now, so the grid keeps showing them while a
                    // reload is in flight.
                    if (refreshing) {
                        AdvertiseProductActivity.this.products.clear();
                        refreshing = false;
                    }
                    for (int pi = 0; pi < products.length(); pi++) {
                        JSONObject product = products.getJSONObject(pi);
                        // Taken from the first item of every non-empty page, so after loading more
                        // it names the first item of the newest page.
                        if (pi == 0) {
                            SearchData searchData = new SearchData(products.getJSONObject(0));
                            firstFileName = searchData.getFileName();
                        }
                        AdvertiseProductActivity.this.products.add(new SearchData(product));
                    }

                    // Keywords are replaced on each answer, but tags are redrawn only for a
                    // non-empty list, so an empty list leaves the previous tags on screen.
                    keywords = new ArrayList<>();
                    JSONArray jsonKeyArr = rspReslut.getJSONArray("key");
                    for (int i = 0; i < jsonKeyArr.length(); i++) {
                        keywords.add(jsonKeyArr.getString(i));
                    }

                    if (keywords.size() > 0){
                        addKeywordTags(keywords);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLoadFinished(true);
            }
        });

        requester.fetchAndLog();
    }

    /**
     * Builds the share dialog; its three buttons pass different channel codes to ShareUtil with
     * the same entity and request code. The QQ button first rewrites the URL on the shareEntity
     * field to the spread_recommend page for this recommendation.
     */
    private void showShareDialog(final ShareEntity shareEntity, final int requestCode){
        shareDialog = new ShareDialog(AdvertiseProductActivity.this, R.style.AppDialogStyle,
                new ShareDialog.ShareListener() {

                    @Override
                    public void onWechatShare() {
                        ShareUtil.startShare(AdvertiseProductActivity.this, 1, shareEntity, requestCode);
                    }

                    @Override
                    public void onMomentsShare() {
                        ShareUtil.startShare(AdvertiseProductActivity.this, 2, shareEntity, requestCode);
                    }

                    @Override
                    public void onQqShare(){
                        AdvertiseProductActivity.this.shareEntity.setUrl(AppConfig.getWebBaseUrl(true)
                                + "spread_recommend?typeid=" + recommendId);
                        ShareUtil.startShare(AdvertiseProductActivity.this, 8, shareEntity, requestCode);
                    }
                });

        shareDialog.show();
    }

    /**
     * Looks the title bar up on every call, so it works whether or not initViews has stored it
     * yet.
     */
    private void setTitleText(String titleStr){
        titleBar = (TitleBar) findViewById(R.id.tb_category);
        titleBar.setTitle(titleStr);
    }

    /**
     * Rebuilds the tag panel from the given keywords, one tappable TextView per keyword with the
     * keyword as its tag, and wires the panel's close button.
     */
    private void addKeywordTags(List<String> keywords) {
        // Every answer brings the tags again; show them once.
        labelContainer.removeAllViews();
        //用label显示关键字
        View.OnClickListener keyShopListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns at once when AppUtils refuses the click.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                // The tapped keyword is read back from the view tag set in the loop below.
                String keyword = (String) v.getTag();

                Intent intent = new Intent(AdvertiseProductActivity.this,
                        SearchResultActivity.class);
                intent.putExtra("SEARCH_KEY", keyword);
                startActivity(intent);

                // After opening the result screen the panel and box are closed, and searchVisible
                // ends false.
                searchVisible = true;
                hideSearch();
                searchVisible = false;
            }
        };

        // One scaled x10 unit serves for all four margins and the vertical padding; horizontal
        // padding is three times it, e.g. 10 px gives 30 px left and right.
        int addMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x10"));
        for (String keyword : keywords) {
            TextView keyView = new TextView(this);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = addMargin;
            layoutParams.leftMargin = addMargin;
            layoutParams.bottomMargin = addMargin;
            layoutParams.topMargin = addMargin;
            keyView.setLayoutParams(layoutParams);
            int horizontalPadding = addMargin * 3;
            keyView.setPadding(horizontalPadding, addMargin, horizontalPadding, addMargin);

            keyView.setBackgroundResource(R.drawable.theme_gray_radius_shap);
            keyView.setText(keyword);
            keyView.setTextColor(getResources().getColor(R.color.new_black_color));
            keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    UIAttr.getUIScale(getString(R.string.small_text_size)));

            keyView.setOnClickListener(keyShopListener);
            keyView.setTag(keyword);
            labelContainer.addView(keyView);
        }

        // The close listener is set again on every rebuild; it only hides the panel and box.
        UIImageView closeBtn = (UIImageView) findViewById(R.id.iv_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearch();
            }
        });
    }

    /**
     * Stores the server's paging and sets which pulls the grid allows. While pages remain, both
     * pulls work; a finished one-page result keeps only pull-down. From page 2 on the mode is left
     * as it was, and going past the end shows a toast. E.g. count 3 index 1 gives BOTH, count 3
     * index 3 returns quietly, count 3 index 4 toasts, count 1 index 1 gives PULL_FROM_START.
     */
    private void updatePageState(int pageCount, int pageIndex) {
        totalPages = pageCount;
        currentPage = pageIndex;
        if (currentPage >= totalPages) {
            if (currentPage >= 2) {
                if (currentPage > totalPages) {
                    Toast.makeText(this, R.string.str_product_no_recommend_products, Toast
                            .LENGTH_SHORT).show();
                }
                return;
            }
            productGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            productGrid.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    /**
     * Reads the recommendation id, defaulting to 0 when the extra is absent. keyword is assigned
     * nowhere else, so it becomes an empty string and the search box starts empty.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        recommendId = intent.getLongExtra("STR_RECOMMEND_ID", 0L);
        if (keyword == null) {
            keyword = "";
        }
        searchVisible = false;
    }

    /**
     * Builds the title bar with its added share and search icons, the search box, and the grid
     * with its scroll, refresh and item listeners, then starts the first load. It must run after
     * the layout is set, and the reload at its end needs searchEdit, productGrid and adapter
     * already in place.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initViews() {

        recommendSearchLayout = (UILinearLayout) findViewById(R.id.ll_recommend_search);
        labelContainer = (ViewGroup) findViewById(R.id.fl_recommend_label);


        titleBar = (TitleBar) findViewById(R.id.tb_category);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                AdvertiseProductActivity.this.finish();
            }

            @Override
            public void onRightClick(View view, boolean isChecked) {

            }
        });
        // initSearchBox adds the box to the title bar, so titleBar must be assigned before this
        // call.
        initSearchBox();
        ViewGroup doubleLayout = (ViewGroup) titleBar.getTitleBar();

        LinearLayout shareLayout = new LinearLayout(this);
        // RelativeLayout params assume the title bar view is a RelativeLayout; both added icons
        // align to its right edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        shareLayout.setLayoutParams(params);
        shareLayout.setOrientation(LinearLayout.VERTICAL);
        shareLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView shareImageView = new ImageView(this);
        shareImageView.setLayoutParams((new LinearLayout.LayoutParams(
                NumberUtils.roundToInt(UIAttr.getUIScale("x40")), NumberUtils.roundToInt(UIAttr.getUIScale("x40")))));
        shareImageView.setImageResource(R.mipmap.icon_share_black);
        shareLayout.addView(shareImageView);

        doubleLayout.addView(shareLayout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // typeName and firstFileName come from the most recent product answer.
                shareEntity = new ShareEntity(typeName, "向您推荐好产品");
                shareEntity.setUrl(AppConfig.getWebBaseUrl(true)
                        + "home_recommend?typeid=" + recommendId);
                shareEntity.setImgUrl(AppConfig.getImageUrl(true) + "/"
                        + AppConfig.getInstance().replaceTempPath
                        ("product")
                        + "/middle/" + firstFileName);
                showShareDialog(shareEntity, 20112);
                // fetchShareInfo runs alongside the dialog; it needs a login token and does
                // nothing with a successful answer.
                fetchShareInfo();
            }
        });

        LinearLayout searchLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams searchparams = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        searchparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // The x90 right margin puts the search icon to the left of the share icon, which sits at
        // x20.
        searchparams.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x90"));
        searchLayout.setLayoutParams(searchparams);
        searchLayout.setOrientation(LinearLayout.VERTICAL);
        searchLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView shareImageView2 = new ImageView(this);
        shareImageView2.setLayoutParams((new LinearLayout.LayoutParams(
                NumberUtils.roundToInt(UIAttr.getUIScale("x44")), NumberUtils.roundToInt(UIAttr.getUIScale("x34")))));
        shareImageView2.setImageResource(R.mipmap.icon_search_normal);
        searchLayout.addView(shareImageView2);
        doubleLayout.addView(searchLayout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // With keywords, the first tap opens the tag panel and the box; the next tap
                // reloads using the box text and closes both. Without keywords, the first tap
                // shows only the box and the next tap reloads and hides it.
                if (keywords.size() > 0){
                    if (!searchVisible) {
                        showSearch();
                    }else {
                        refreshProducts(true);
                        hideSearch();
                    }
                } else{
                    if (!searchVisible) {
                        searchVisible = true;
                        searchEdit.setVisibility(View.VISIBLE);
                    } else {
                        refreshProducts(true);
                        hideSearch();
                    }
                }
            }
        });

        // Screen height in pixels is the unit for the back-to-top threshold.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        productGrid = (PullToRefreshGridView) findViewById(R.id.ll_home_content);
        toTopButton = (UIImageView) findViewById(R.id.iv_btn_toTop);
        toTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting queues the jump on the UI thread behind work already waiting there.
                productGrid.post(new Runnable() {
                    @Override
                    public void run() {
                        productGrid.getRefreshableView().setSelection(0);
                    }
                });
            }
        });

        adapter = new SearchAdapter(this);
        adapter.setResults(products);
        productGrid.setAdapter(adapter);

        // PauseOnScrollListener pauses image loading while scrolling and flinging and forwards
        // events to the inner listener.
        productGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true,
                true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                synchronized (AdvertiseProductActivity.this) {
                    updateToTopVisibility();
                    // With no pages left only the back-to-top button is updated.
                    if (currentPage >= totalPages) {
                        return;
                    }
                    // Loads the next page once the last visible item is within four of the end,
                    // e.g. first 8 + visible 8 + 4 >= 20 items. firstVisibleItem > 0 keeps it from
                    // firing at the top, and loadingMore blocks repeats until the load ends.
                    if (!loadingMore && firstVisibleItem > 0 && totalItemCount > 0 &&
                            firstVisibleItem + visibleItemCount + 4 >=
                                    totalItemCount) {
                        loadingMore = true;
                        refreshProducts(false);
                    }
                }
            }
        }));
        // Pulling stays off until a successful answer reaches updatePageState and sets a mode.
        productGrid.setMode(PullToRefreshBase.Mode.DISABLED);
        productGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pull-down reloads from page 1; pull-up asks for the next page.
                refreshProducts(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                refreshProducts(false);
            }
        });

        productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // The grid position indexes the products list directly.
                SearchData data = products.get(position);
                NavigationHelper.openProductWithoutExtras(
                        AdvertiseProductActivity.this, data, true);
            }
        });

        // First load: page 1, filtered by the search box text.
        refreshProducts(true);
    }

    /**
     * Sends the share request only when a user token exists; errors lead to the network-error
     * screen or a toast, and a successful answer is not used.
     */
    private void fetchShareInfo() {
        if (UserSession.getInstance().getToken(true) == null)
            return;
        DataRequester dataRequester = new DataRequester(HttpModule.buildShare(), new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorCode) {
                NavigationHelper.startNetErrorForResult(AdvertiseProductActivity.this);
            }

            @Override
            public void onDataError(int errorCode, String message) {
                if (AppUtils.showDialogForCode(AdvertiseProductActivity.this, errorCode, message))
                    return;
                Toast.makeText(AdvertiseProductActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int returnCode, String message, Object rspObject) {

            }
        });
        dataRequester.requestWhenOnline(this);
    }

    /**
     * Opens the panel and box together and keeps searchVisible in step; hideSearch below undoes
     * all three.
     */
    private void showSearch() {
        searchVisible = true;
        recommendSearchLayout.setVisibility(View.VISIBLE);
        searchEdit.setVisibility(View.VISIBLE);
    }

    private void hideSearch() {
        searchVisible = false;
        recommendSearchLayout.setVisibility(View.GONE);
        searchEdit.setVisibility(View.GONE);
    }

    @Override
    public void initFragments() {

    }

    /**
     * With reload, the current page is saved in lastPage and the count reset, so page 1 is
     * requested and onLoadFinished can restore the page on failure; e.g. from page 3, a failed
     * reload puts currentPage back to 3. Without reload it asks for currentPage + 1. The search
     * box text is sent as the filter either way.
     */
    public void refreshProducts(boolean reload) {
        if (reload) {
            lastPage = currentPage;
            currentPage = 0;
            refreshing = true;
            hasLoaded = false;
        }

        loadProducts(recommendId, currentPage + 1,
                searchEdit.getText().toString());
    }

    /**
     * Ends any load by clearing loadingMore and the pull indicator. On success lastPage is dropped
     * and the grid redraws; on failure a page saved by a reload is restored, while a failed first
     * load (lastPage 0) leaves currentPage at 0.
     */
    public void onLoadFinished(boolean successful) {
        loadingMore = false;
        productGrid.onRefreshComplete();
        if (successful) {
            hasLoaded = true;
            lastPage = 0;
            adapter.notifyDataSetChanged();
        } else {
            if (lastPage > 0) {
                currentPage = lastPage;
                lastPage = 0;
            }
        }
    }

    /**
     * Creates the hidden search field and adds it centred in the title bar; titleBar must already
     * be set.
     */
    public void initSearchBox() {
        searchEdit = new ClearEditText(this);
        searchEdit.setVisibility(View.GONE);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams
                (NumberUtils.roundToInt(UIAttr.getUIScale("x440")), ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        searchEdit.setLayoutParams(titleParams);
        searchEdit.setBackgroundResource(R.drawable.shape_search_edittext);
        searchEdit.setHint(R.string.search_hint);
        searchEdit.setHintTextColor(getResources().getColor(R.color.dark_gray));
        searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                UIAttr.getUIScale(getString(R.string.mini_text_size)));
        searchEdit.setTextColor(getResources().getColor(R.color.theme_color1));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go, Done and Search reload with the box text and consume the action; other
                // actions return false for default handling.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                                actionId == EditorInfo.IME_ACTION_SEARCH) {
                    refreshProducts(true);
                } else {
                    return false;
                }
                return true;
            }
        });
        searchEdit.setSingleLine();
        searchEdit.setText(keyword);
        int pandding = NumberUtils.roundToInt(UIAttr.getUIScale("x10"));
        int panddingleft = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        searchEdit.setPadding(panddingleft, pandding, panddingleft, pandding);
        try {
            // Sets the cursor drawable through the hidden TextView field
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchEdit, R.drawable.et_cursor_shape);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        ((ViewGroup) titleBar.getTitleBar()).addView(searchEdit);
    }



    /**
     * Shows the back-to-top button once the estimated offset reaches two screen heights, e.g. 3840
     * px on a 1920 px screen.
     */
    public void updateToTopVisibility() {
        int offset = getScrollOffset();
        toTopButton.setVisibility(offset >= screenHeight * 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Estimates scrolled pixels as the first visible position times the first child's height minus
     * that child's top; e.g. position 6, height 300, top -50 gives 1850. With no children it
     * returns 0.
     */
    public int getScrollOffset() {
        int offset = 0;
        GridView grid = productGrid.getRefreshableView();
        View child = grid.getChildAt(0);
        if (child != null) {
            int firstVisibleItemPosition = grid.getFirstVisiblePosition();
            offset = (firstVisibleItemPosition) * child.getHeight() - child.getTop();
        }
        return offset;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        // The layout must be set before readIntentExtras and initViews, which look up its views.
        setLayout(R.layout.activity_advertiseproduct, 0);
        readIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }
}
