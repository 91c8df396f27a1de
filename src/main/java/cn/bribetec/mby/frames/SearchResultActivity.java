/*
 * Shows product search results in a pull-to-refresh grid, for either a keyword search or an
 * advanced search read from the launching intent. startLoading resets or keeps the paging state
 * and calls loadPage, whose callbacks parse products into the list, update paging through
 * updatePaging and always end in finishLoading, which either redraws the grid or rolls the page
 * index back. Scroll events load the next page as the list nears its end and toggle a back-to-top
 * button. The title bar gets a share button and, for advanced searches, a button that shows the
 * criteria in a read-only popup; share links carry the search parameters as URL-encoded JSON.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.SearchResultAdapter;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.DetailSearchData;
import cn.bribetec.mby.data.SearchData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.ShareDialog;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.xyzlf.share.library.bean.ShareEntity;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends UMBaseActivity {
    public static String TAG = "SearchResultActivity";
    private TitleBar titleBar;
    private TextView searchInput;
    private PullToRefreshGridView resultGrid;
    private SearchResultAdapter adapter;
    /**
     * Holds every loaded page in order: a refresh clears it on its next successful response, a
     * load-more appends to it, and item clicks index into it by grid position.
     */
    private ArrayList<SearchData> products = new ArrayList<SearchData>();
    private ShareEntity shareEntity;
    private ShareDialog shareDialog;
    /**
     * File name of the first product in the most recently loaded non-empty page, used to build the
     * share image URL.
     */
    private String firstFileName = "";
    /**
     * pageIndex is the last page the server confirmed, and the next request asks for pageIndex +
     * 1. totalPages starts at Integer.MAX_VALUE so the scroll guard pageIndex >= totalPages cannot
     * block loading before the first response sets the real count. previousPageIndex keeps the
     * page reached before a refresh so that a failed refresh can restore it.
     */
    private int         totalPages = Integer.MAX_VALUE, previousPageIndex = 0, pageIndex = 0;
    /**
     * refreshing makes the next successful response replace the list instead of appending to it;
     * dataLoaded records that some response has been applied; loadingMore stops the scroll
     * listener from starting a second load-more while one is in flight.
     */
    private boolean     refreshing = false, dataLoaded = false, loadingMore = false;
    /**
     * Set only for an advanced search; when it is null the activity runs a keyword search with
     * searchKey.
     */
    private DetailSearchData detailSearch;
    /**
     * Search criteria as JSON, URL-encoded into the share links; it holds either the eight
     * advanced fields or the single key.
     */
    private JSONObject searchParams;
    private String searchKey = "";
    private int screenHeight;
    private UIImageView toTopButton;

    /**
     * A refresh (true) saves the current page in previousPageIndex, restarts from page 0 and marks
     * the next result as a replacement; a load-more (false) keeps pageIndex as it is. Either way
     * the soft keyboard is hidden and page pageIndex + 1 is requested, so a refresh asks for page
     * 1 and a load-more after page 3 asks for page 4.
     */
    public void startLoading(boolean refreshing) {
        if (refreshing) {
            previousPageIndex = pageIndex;
            pageIndex = 0;
            this.refreshing = true;
            dataLoaded = false;
        }
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager.isActive()) {
            manager.hideSoftInputFromWindow(getContentView().getApplicationWindowToken(), 0);
        }
        loadPage(pageIndex + 1);
    }
    /**
     * Called on every outcome of loadPage; loadingMore is cleared first so scrolling can start the
     * next page. On success the saved page is dropped and the grid is redrawn. On failure a
     * refresh is undone: at page 3 a pull-down sets previousPageIndex to 3 and pageIndex to 0, and
     * if that request fails pageIndex goes back to 3, so the next load-more asks for page 4 rather
     * than page 1. A failed load-more changes nothing, because pageIndex only moves on success.
     */
    public void finishLoading(boolean loaded) {
        loadingMore = false;
        resultGrid.onRefreshComplete();
        if (loaded) {
            dataLoaded = true;
            previousPageIndex = 0;
            adapter.notifyDataSetChanged();
        } else if (previousPageIndex > 0) {
            pageIndex = previousPageIndex;
            previousPageIndex = 0;
        }
    }

    /**
     * Estimates the scroll offset as if every earlier row had the first visible child's
     * height. With one column, position 6, height 300 and top -120, this gives 120 + 1800 = 1920.
     */
    public int getScrollDistance() {
        GridView grid = resultGrid.getRefreshableView();
        View firstVisView = grid.getChildAt(0);
        if(firstVisView == null){//有时候为空会出现错误
            return 0;
        }
        int fistVisPosi = grid.getFirstVisiblePosition();//第一个可见item的Posi
        return -firstVisView.getTop() + fistVisPosi / grid.getNumColumns() * firstVisView.getHeight();//通过height进行调整
    }
    /**
     * Shows the back-to-top button once the estimated scroll reaches two screen heights and hides
     * it below that; with a 1920-pixel screen it appears at 3840 pixels. It runs on every scroll
     * event, and getScrollDistance is computed twice per call, once for the log line.
     */
    public void updateToTopVisibility() {
        Log.i(TAG, "滚动距离：" + getScrollDistance() + "---屏幕高度：" + screenHeight);
        if(getScrollDistance() >= 2*screenHeight){
            toTopButton.setVisibility(View.VISIBLE);
        }else{
            toTopButton.setVisibility(View.GONE);
        }
    }
    /**
     * The URL is built from the field this.pageIndex + 1, not from the parameter; startLoading
     * passes that same value, so the two agree. The parameter is kept as page and used only as the
     * page number when the server returns an empty list. Advanced searches send the
     * DetailSearchData fields and keyword searches send searchKey.
     */
    public void loadPage(int pageIndex) {
        String url;
        if (detailSearch != null) {
            url = HttpModule.buildAdvancedProductSearch("", detailSearch, 0, null, this.pageIndex + 1);
        } else {
            url = HttpModule.buildProductSearch(searchKey, 0, null, this.pageIndex + 1);
        }
        final int page = pageIndex;
        // The callbacks read and write the activity's paging fields, and each path calls
        // finishLoading so the pull indicator stops and loadingMore is released.
        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                finishLoading(false);
                // Cleared after a failed request so that the next successful load-more does not
                // wipe the list as if it were a refresh.
                if (refreshing) refreshing = false;
                // onActivityResult retries loading when a returning screen reports result code
                // 8001 and nothing has been loaded yet.
                NavigationHelper.startNetErrorForResult(SearchResultActivity.this);
            }
            @Override
            public void onDataError(int code, String message) {
                finishLoading(false);
                if (refreshing) refreshing = false;
                // The server's message is shown as it is; unlike onFailure, no retry screen is
                // opened.
                Toast.makeText(SearchResultActivity.this, message, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(int code, String message, Object content) {

                try {
                    JSONObject obj = (JSONObject) content;
                    JSONArray prslts = obj.getJSONArray("products");
                    // On an empty result while pageIndex is 0 or 1, this clears the old list on a
                    // refresh, shows the "no products" toast and finishes loading without reading
                    // paging.
                    if (prslts.length() == 0 && SearchResultActivity.this.pageIndex < 2) {
                        if (refreshing) {
                            products.clear();
                            refreshing = false;
                        }
                        Toast.makeText(SearchResultActivity.this, R.string.str_no_search_products, Toast.LENGTH_SHORT).show();
                        finishLoading(true);
                        return;
                    }
                    // An empty page past the second takes its page number from the request instead
                    // of the response: requesting page 4 and getting nothing sets pageIndex to 4,
                    // and with page_count 3 updatePaging shows its toast while the scroll guard
                    // stops further loads.
                    int serverPageIndex = prslts.length() == 0 ? page : obj.getInt("page_index");
                    updatePaging(obj.getInt("page_count"), serverPageIndex);
                    // The old list is cleared only after paging has been read, so a response
                    // without page_count throws before anything is removed.
                    if (refreshing) {
                        products.clear();
                        refreshing = false;
                    }
                    for (int i = 0; i < prslts.length(); i += 1) {
                        JSONObject data = prslts.getJSONObject(i);
                        // Each page overwrites firstFileName, so after a load-more the share image
                        // comes from the newest page rather than the top of the list.
                        if (i == 0) {
                            SearchData searchData = new SearchData(prslts.getJSONObject(0));
                            firstFileName = searchData.getFileName();
                        }
                        products.add(new SearchData(data));
                    }
                } catch (JSONException e) {
                    // A parse error is only logged; finishLoading(true) below still runs, so the
                    // grid is redrawn with whatever items were added before the error.
                    e.printStackTrace();
                }
                finishLoading(true);
            }
        });
        requester.fetchAndLog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Not a refresh, so it requests pageIndex + 1: after a failed first load pageIndex is
        // still 0 and page 1 is requested again.
        if (resultCode == 8001 && !dataLoaded) {
            startLoading(false);
        }
    }

    /**
     * Stores the server's page count and current page, then sets which pulls the grid allows. With
     * pages left (page 2 of 5) both directions are enabled. On or past the last page, a single
     * page (1 of 1) allows only pull-down, a page past the end (4 of 3) shows the
     * str_product_no_recommend_products toast, and a last page of 2 or more (3 of 3) keeps the
     * current mode while the scroll listener stops loading.
     */
    private void updatePaging(int totalPages, int currentPage) {
        this.totalPages = totalPages;
        this.pageIndex = currentPage;
        if (this.pageIndex >= this.totalPages) {
            if (this.pageIndex < 2) {
                resultGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else if (this.pageIndex > this.totalPages) {
                Toast.makeText(this, R.string.str_product_no_recommend_products, Toast.LENGTH_SHORT).show();
            }
        } else {
            resultGrid.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    /**
     * Runs before initViews and again from onNewIntent, since the title-bar layout, loadPage and
     * the share links all read detailSearch, searchKey or searchParams. A missing SEARCH_KEY
     * becomes an empty string, and searchParams is rebuilt from scratch each time.
     */
    private void readIntentExtras(Intent intent) {
        searchKey = intent.getStringExtra("SEARCH_KEY");
        if (searchKey == null) searchKey = "";
        searchParams = new JSONObject();
        Serializable dtDS = intent.getSerializableExtra("SEARCH_DATA");
        if (dtDS != null) {
            detailSearch = (DetailSearchData)dtDS;
            try {
                searchParams.put("definedid", detailSearch.getCode());
                searchParams.put("proname", detailSearch.getName());
                searchParams.put("component", detailSearch.getMaterial());
                searchParams.put("colorname", detailSearch.getColor());
                searchParams.put("s_weight", detailSearch.getMinWeight());
                searchParams.put("b_weight", detailSearch.getMaxWeight());
                searchParams.put("s_price", detailSearch.getMinPrice());
                searchParams.put("b_price", detailSearch.getMaxPrice());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Reset explicitly so that a new keyword intent does not keep the advanced criteria of
            // an earlier one.
            detailSearch = null;
            try {
                searchParams.put("key", searchKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //显示分享功能
    private void showShareDialog(final ShareEntity shareEntity, final int shareCode) {
        // WeChat and Moments shares replace the entity's URL with the products_list page before
        // sharing, while QQ keeps the spread_listsearch URL set by the share button. The listener
        // writes the URL to the shareEntity field but shares the parameter; the share button
        // passes that field, so both name the same object. The channel numbers 1, 2 and 8 and
        // shareCode go straight to ShareUtil.
        shareDialog = new ShareDialog(this, R.style.AppDialogStyle, new ShareDialog.ShareListener() {
            @Override
            public void onWechatShare() {
                SearchResultActivity.this.shareEntity.setUrl(AppConfig.getWebBaseUrl(true) + "products_list?msg=" + urlEncode(searchParams.toString()));
                com.xyzlf.share.library.util.ShareUtil.startShare(SearchResultActivity.this, 1, shareEntity, shareCode);
            }
            @Override
            public void onMomentsShare() {
                SearchResultActivity.this.shareEntity.setUrl(AppConfig.getWebBaseUrl(true) + "products_list?msg=" + urlEncode(searchParams.toString()));
                com.xyzlf.share.library.util.ShareUtil.startShare(SearchResultActivity.this, 2, shareEntity, shareCode);
            }

            @Override
            public void onQqShare() {
                com.xyzlf.share.library.util.ShareUtil.startShare(SearchResultActivity.this, 8, shareEntity, shareCode);
            }
        });
        shareDialog.show();
    }

    /**
     * Percent-encodes the search JSON as UTF-8 for the msg query parameter; if the charset is
     * reported unsupported it logs and returns an empty string.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds the title bar content in code: a share icon at the right edge, an extra criteria icon
     * for advanced searches, and a centered search field. It relies on readIntentExtras having
     * run, because detailSearch decides which icons and which field width are used.
     */
    private void initViews() {
        titleBar = (TitleBar)findViewById(R.id.tb_search_result);
        ViewGroup barItem = (ViewGroup)titleBar.getTitleBar();
        LinearLayout layout = new LinearLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // A right margin of x20 plus the x40-wide icon puts this icon's left edge x60 from the
        // right, which is the margin given to the criteria icon below so it sits just to the left.
        params.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView icon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x40")),
                NumberUtils.roundToInt(UIAttr.getUIScale("x40")));
        icon.setLayoutParams(iconParams);
        icon.setImageResource(R.mipmap.icon_share_black);
        layout.addView(icon);
        barItem.addView(layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.tryAcquireClick()) return;
                String msg;
                int advanced;
                if (detailSearch == null) {
                    msg = searchKey;
                    advanced = 0;
                } else {
                    // For an advanced search the share title lists each non-empty criterion
                    // followed by a space, and a range uses X for a missing bound: min weight 5
                    // with no max gives "5-X克 ". A range is left out only when both bounds are
                    // empty.
                    advanced = 1;
                    StringBuilder builder = new StringBuilder();
                    if (detailSearch.getCode().length() != 0) {
                        builder.append(detailSearch.getCode() + " ");
                    }
                    if (detailSearch.getName().length() != 0) {
                        builder.append(detailSearch.getName() + " ");
                    }
                    if (detailSearch.getMaterial().length() != 0) {
                        builder.append(detailSearch.getMaterial() + " ");
                    }
                    if (detailSearch.getColor().length() != 0) {
                        builder.append(detailSearch.getColor() + " ");
                    }
                    if (detailSearch.getMinWeight().length() != 0 || detailSearch.getMaxWeight().length() != 0) {
                        String weightMin = detailSearch.getMinWeight();
                        String weightMax = detailSearch.getMaxWeight();
                        if (weightMin.length() == 0) {
                            weightMin = "X";
                        }
                        if (weightMax.length() == 0) {
                            weightMax = "X";
                        }
                        builder.append(weightMin + "-" + weightMax + "克 ");
                    }
                    if (detailSearch.getMinPrice().length() != 0 || detailSearch.getMaxPrice().length() != 0) {
                        String priceMin = detailSearch.getMinPrice();
                        String priceMax = detailSearch.getMaxPrice();
                        if (priceMin.length() == 0) {
                            priceMin = "X";
                        }
                        if (priceMax.length() == 0) {
                            priceMax = "X";
                        }
                        builder.append(priceMin + "-" + priceMax + "元 ");
                    }
                    msg = builder.toString();
                }
                // The share URL carries advanced (0 or 1) and the encoded searchParams, and the
                // image URL is built from the first file name of the latest loaded page.
                shareEntity = new ShareEntity(msg, "请点击查看产品筛选结果");
                shareEntity.setUrl(AppConfig.getWebBaseUrl(true) + "spread_listsearch?advanced=" + advanced + "&msg=" + urlEncode(searchParams.toString()));
                shareEntity.setImgUrl(AppConfig.getImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath("product") + "/middle/" + firstFileName);
                showShareDialog(shareEntity, 20112);
                // Runs as soon as the dialog opens, not after a share completes.
                fetchUserData();
            }
        });

        // The field is x520 wide with the share icon alone and x440 when the criteria icon also
        // needs room.
        float searchWidth = detailSearch == null ? UIAttr.getUIScale("x520") : UIAttr.getUIScale("x440");
        if (detailSearch != null) {
            layout = new LinearLayout(this);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x60"));
            layout.setLayoutParams(params);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            icon = new ImageView(this);
            iconParams = new LinearLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x90")),
                    NumberUtils.roundToInt(UIAttr.getUIScale("x90")));
            icon.setLayoutParams(iconParams);
            icon.setImageResource(R.drawable.detail_search);
            layout.addView(icon);
            barItem.addView(layout);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (manager.isActive()) {
                        manager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }
                    showDetailSearchPopup();
                }
            });
        }
        // A TextView styled as a search box: it shows the current keyword but takes no typing, and
        // tapping it closes this screen instead of searching.
        searchInput = new TextView(this);
        params = new RelativeLayout.LayoutParams(NumberUtils.roundToInt(searchWidth), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        searchInput.setLayoutParams(params);
        searchInput.setBackgroundResource(R.drawable.shape_search_edittext);
        searchInput.setHint(R.string.search_hint);
        searchInput.setHintTextColor(getResources().getColor(R.color.dark_gray));
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.mini_text_size)));
        searchInput.setTextColor(getResources().getColor(R.color.theme_color1));
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setSingleLine();
        int pdValue = NumberUtils.roundToInt(UIAttr.getUIScale("x10"));
        int pdLeftRight = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        searchInput.setPadding(pdLeftRight, pdValue, pdLeftRight, pdValue);
        barItem.addView(searchInput);
        searchInput.setText(searchKey);
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean t) {

            }
        });
    }

    /**
     * Sends the share request only when UserSession has a token. A network failure opens the net
     * error screen; a data error goes first to AppUtils.showDialogForCode and becomes a toast only
     * when that returns false; success does nothing.
     */
    private void fetchUserData() {
        if (UserSession.getInstance().getToken(true) != null) {
            DataRequester requester = new DataRequester(HttpModule.buildShare(), new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code) {
                    NavigationHelper.startNetErrorForResult(SearchResultActivity.this);
                }
                @Override
                public void onDataError(int code, String message) {
                    if (AppUtils.showDialogForCode(SearchResultActivity.this, code, message)) return;
                    Toast.makeText(SearchResultActivity.this, message, Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onSuccess(int code, String message, Object content) {

                }
            });
            requester.requestWhenOnline(SearchResultActivity.this);
        }
    }

    /**
     * Reuses the advanced search layout as a read-only summary: each field has input disabled and
     * its hint cleared, then is filled from detailSearch. The popup spans the width and is
     * anchored at the top right, offset down by the title bar height so it opens just below it;
     * with a background set and outside touches enabled, a tap outside dismisses it.
     */
    private void showDetailSearchPopup() {
        LayoutInflater inflater= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View contentView= inflater.inflate(R.layout.view_detail_search, null);
        int pd = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        contentView.setPadding(pd, pd, pd, 0);
        contentView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView productCode = (TextView)contentView.findViewById(R.id.et_product_code);
        AppUtils.disableTextInput(productCode);
        productCode.setHint("");
        TextView productName = (TextView)contentView.findViewById(R.id.et_product_name);
        AppUtils.disableTextInput(productName);
        productName.setHint("");
        TextView productMat = (TextView)contentView.findViewById(R.id.et_product_material);
        AppUtils.disableTextInput(productMat);
        productMat.setHint("");
        TextView productColor = (TextView)contentView.findViewById(R.id.et_product_color);
        AppUtils.disableTextInput(productColor);
        productColor.setHint("");
        TextView minWeight = (TextView)contentView.findViewById(R.id.et_product_weight_min);
        AppUtils.disableTextInput(minWeight);
        minWeight.setHint("");
        TextView maxWeight = (TextView)contentView.findViewById(R.id.et_product_weight_max);
        AppUtils.disableTextInput(maxWeight);
        maxWeight.setHint("");
        TextView minPrice = (TextView)contentView.findViewById(R.id.et_product_price_min);
        AppUtils.disableTextInput(minPrice);
        minPrice.setHint("");
        TextView maxPrice = (TextView)contentView.findViewById(R.id.et_product_price_max);
        AppUtils.disableTextInput(maxPrice);
        maxPrice.setHint("");
        if (detailSearch != null) {
            productCode.setText(detailSearch.getCode());
            productName.setText(detailSearch.getName());
            productMat.setText(detailSearch.getMaterial());
            productColor.setText(detailSearch.getColor());
            minWeight.setText(detailSearch.getMinWeight());
            maxWeight.setText(detailSearch.getMaxWeight());
            minPrice.setText(detailSearch.getMinPrice());
            maxPrice.setText(detailSearch.getMaxPrice());
        }

        PopupWindow popupWin = new PopupWindow(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupWin.setAnimationStyle(R.style.RightInOutAnim);
        popupWin.setOutsideTouchable(true);
        popupWin.setFocusable(true);
        popupWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_stroke_shape));
        popupWin.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        popupWin.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWin.showAtLocation(getContentView(), Gravity.RIGHT | Gravity.TOP, 0, titleBar.getHeight());
        popupWin.update();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with MBYApplication here and removed again in onDestroy.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_search_result);
        readIntentExtras(getIntent());
        initViews();
        resultGrid = (PullToRefreshGridView) findViewById(R.id.gv_search);
        // Raw display height in pixels, the unit for the back-to-top threshold.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        toTopButton = (UIImageView)findViewById(R.id.iv_btn_toTop);
        toTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultGrid.post(new Runnable() {
                    @Override
                    public void run() {
                        // setSelection(0) jumps straight to the first item without a scroll
                        // animation.
                        resultGrid.getRefreshableView().setSelection(0);
                    }
                });
            }
        });

        adapter = new SearchResultAdapter(this);
        adapter.setSearchResults(products);
        resultGrid.setAdapter(adapter);
        // PauseOnScrollListener pauses image loading while the grid scrolls or flings and forwards
        // each event to the wrapped listener.
        resultGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true , new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                synchronized (SearchResultActivity.this) {
                    //整体判断根据是否超出接口设计的最大值
                    updateToTopVisibility();
                    // Once the last page is reached only the back-to-top check runs.
                    if (pageIndex >= totalPages) return;
                    // Loads the next page when the last visible item is within four of the end,
                    // but only after the user has scrolled off the top: with 20 items, first
                    // visible 12 and 4 visible, 4 + 12 + 4 = 20 starts a load. loadingMore is set
                    // before startLoading and cleared in finishLoading, so one load-more runs at a
                    // time.
                    if (!loadingMore && firstVisibleItem > 0 && totalItemCount > 0
                            && visibleItemCount + firstVisibleItem + 4 >= totalItemCount) {
                        loadingMore = true;
                        startLoading(false);
                    }
                }
            }
        }));
        // Pulling stays disabled until updatePaging picks a mode from the first response; an empty
        // first result returns before updatePaging and leaves it disabled.
        resultGrid.setMode(PullToRefreshBase.Mode.DISABLED);
        resultGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pull-down restarts from page 1 and replaces the list; pull-up appends the next
                // page.
                startLoading(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                startLoading(false);
            }
        });
        resultGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                if (!AppUtils.tryAcquireClick()) return;
                // The grid position is used directly as the index into products.
                SearchData data = products.get(index);
                NavigationHelper.openProductWithoutExtras(SearchResultActivity.this, data, true);
            }
        });
        // The first load runs last, after the grid, adapter and listeners exist, because
        // finishLoading uses the grid and the adapter.
        startLoading(true);
    }
    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new search sent to this running activity replaces the criteria and keyword, shows the
        // keyword, and refreshes, so the old results are cleared on the next successful response.
        readIntentExtras(intent);
        searchInput.setText(searchKey);
        startLoading(true);
    }
}
