/*
 * Shows paged product search results for a top and sub category pair in a two-column
 * pull-to-refresh grid. Each request fetches one page and appends it to a list that the adapter
 * reads directly. Callers set the category ids, price range and keyword, then call search or
 * setKeywordAndReload to start over from page 1. Scrolling near the end or pulling up fetches the
 * next page. Each request captures loadGeneration, and callbacks from an older generation are
 * dropped, so late pages from a previous search never mix into a new one. isLoading blocks
 * overlapping requests and is released by whichever callback runs for the current generation.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.DetailSearchData;
import cn.bribetec.mby.data.SearchData;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类
 */
public class CategoryFragment extends UMBaseFragment {


    /**
     * Built in code by initGridView rather than inflated; onCreateView returns it as the
     * fragment's whole view.
     */
    private PullToRefreshGridView productGrid;

    //商品适配器
    private ProductAdapter productAdapter;

    /**
     * Set when a current-generation success finishes, even if parsing failed. onFragmentResult
     * retries only while it is false, and search clears it.
     */
    private boolean dataLoaded=false;
    /**
     * isLoading makes loadProducts drop a second request while one is pending. isLoadingMore stops
     * the scroll trigger from firing again during the same load. Every current-generation callback
     * clears both.
     */
    private  boolean isLoading=false, isLoadingMore = false;
    /**
     * Raised by each new search. A response from an earlier request no longer matches it and is
     * ignored.
     */
    private int loadGeneration = 0;

    /**
     * The same list object is handed to ProductAdapter, so clearing or appending here changes what
     * the grid shows once notifyDataSetChanged runs.
     */
    private List<SearchData> products = new ArrayList<SearchData>();
    /**
     * Last page index the server reported. The next request asks for pageIndex + 1, so 0 means
     * page 1 comes next.
     */
    private int pageIndex = 0;
    /**
     * Starts unbounded so the scroll check never stops paging before the first response supplies a
     * real count.
     */
    private int pageCount = Integer.MAX_VALUE;

    /**
     * Stores the server's paging numbers. Unless the index is past the count, it puts the grid
     * back into pull-from-end mode.
     */
    private void updatePaging(int pageCount, int pageIndex) {
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
        // Example: page_count 3 and page_index 4 show the no-more-products toast and return before
        // the mode is set.
        if (this.pageIndex > this.pageCount) {
            Toast.makeText(getActivity(),
                    R.string.str_product_no_recommend_products,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        productGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }
    private void initGridView()
    {
        productGrid = new PullToRefreshGridView(getActivity());
        int d = getResources().getDimensionPixelSize(R.dimen.normal_divide);
        productGrid.setPadding(0, d, 0, d);
        productGrid.getRefreshableView().setHorizontalSpacing(d);
        productGrid.getRefreshableView().setVerticalSpacing(d);
        productGrid.getRefreshableView().setNumColumns(2);
        productGrid.getRefreshableView().setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        productGrid.getRefreshableView().setVerticalScrollBarEnabled(false);
        productAdapter = new ProductAdapter(getActivity(),products);
        productGrid.setAdapter(productAdapter);
        // PauseOnScrollListener pauses image loading while the grid scrolls or flings, then passes
        // each scroll event on to the inner listener that drives paging.
        productGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),true,true,new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                // Locks on the fragment so that checking isLoadingMore and setting it happen as
                // one step.
                synchronized (CategoryFragment.this) {
                    // Stops once the last reported page has been fetched.
                    if (pageIndex >= pageCount) {
                        return;
                    }

                    if (isLoadingMore) {
                        return;
                    }

                    // Loads more only when the first item has scrolled out of view and the last
                    // visible item is within four of the end. Example: with 20 items, 5 visible
                    // and the first at 12, 12+5+4 = 21 is not below 20, so a load starts. With the
                    // first visible at 8, 17 < 20, so it returns.
                    if (firstVisibleItem <= 0 || totalItemCount <= 0
                            || firstVisibleItem + visibleItemCount + 4 < totalItemCount) {
                        return;
                    }

                    isLoadingMore = true;
                    // The keyword and pageIndex are unchanged, so despite reload being true this
                    // requests the next page rather than restarting.
                    loadProducts(true, searchKeyword);
                }
            }
        }));

        // 下拉刷新
        productGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        productGrid
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<GridView> refreshView) {

                        // Pulling from the end fetches the next page, just as the scroll trigger
                        // does.
                        loadProducts(true, searchKeyword);
                    }
                });

        // 自定义显示结果
        ILoadingLayout loadingLayoutProxy = productGrid
                .getLoadingLayoutProxy();
        loadingLayoutProxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        loadingLayoutProxy
                .setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        loadingLayoutProxy.setReleaseLabel(getString(R.string.PULL_RELEASE));

        productGrid
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // A false result ends the handler, so rapid repeat taps open nothing.
                        if (!AppUtils.tryAcquireClick()) {
                            return;
                        }
                        // The tapped position is used directly as an index into products, the same
                        // list the adapter draws from.
                        NavigationHelper
                                .openProductWithoutExtras(
                                        getActivity(),
                                        (BaseData) products.get(position),
                                        true);
                    }
                });
    }
    /**
     * Both ids are joined as "top,sub" in every search URL, so they should be set before any load.
     */
    private long  subCateId;
    private long  topCateId;
    public void setTopCateId(long id) {
        topCateId = id;

    }
    public void setSubCateId(long id) {
        subCateId = id;

    }

    private String searchKeyword;

    /**
     * Clears the results and paging but leaves loadGeneration and isLoading alone. A request
     * already in flight can therefore still append its page afterwards.
     */
    public void resetList()
    {
        // 重置界面
        pageIndex = 0;
        pageCount = Integer.MAX_VALUE;
        products.clear();
        if (productAdapter != null) {
            productAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Starts over from page 1. Raising loadGeneration makes any pending response be ignored, and
     * clearing isLoading lets the new request through. A null keyword keeps the previous keyword,
     * which is how setPriceRange reruns the current search.
     */
    public void search(String keyword)
    {
        products.clear();
        pageIndex = 0;
        dataLoaded = false;
        loadGeneration++;
        isLoading = false;
        if (keyword != null){
            searchKeyword = keyword;
        }

        loadProducts(true, searchKeyword);
    }
    /**
     * Always stores the keyword, but restarts only when reload is set and the keyword differs from
     * the last one; otherwise the next load uses it. Unlike search, it leaves dataLoaded
     * unchanged.
     */
    public void setKeywordAndReload(String keyword,boolean reload) {
        String lastSearchKeyword = searchKeyword;
        searchKeyword = keyword;
        if (reload && !searchKeyword.equals(lastSearchKeyword)) {
            // 重置界面
            products.clear();
            pageIndex = 0;
            loadGeneration++;
            isLoading = false;


            loadProducts(true, searchKeyword);
        }
    }
    /* 设置价格范围 */
    private double minPrice;
    /**
     * A bound at or below 0.0001 counts as unset. If either bound is above that, requests switch
     * to the advanced search URL carrying both values.
     */
    private double maxPrice;

    /**
     * Stores the bounds. With reload set, it calls search(null) to repeat the current keyword from
     * page 1.
     */
    public void setPriceRange(double minPrice, double maxPrice, boolean reload) {
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        if (reload) {
            search(null);
        }
    }

    /**
     * Sends one page request when the list is empty, reload is true, or the keyword changed;
     * otherwise it does nothing. reload does not reset pageIndex, so the request asks for the page
     * after the last one received.
     */
    public void loadProducts(boolean reload, final String keyword) {
        // A different keyword replaces the stored one and forces the request.
        if (!keyword.equals(this.searchKeyword)) {
            this.searchKeyword = keyword;
            reload = true;
        }

        if (products.size() == 0 || reload) {
            // Only one request runs at a time; a trigger that arrives while one is pending is
            // dropped rather than queued.
            if (isLoading) {
                return;
            }
            isLoading = true;
            // Captured so each callback can tell whether a newer search started after this request
            // was sent.
            final int generation = loadGeneration;

            // The category pair goes in as "top,sub", and the page requested is one past the last
            // page the server reported.
            String url = HttpModule.buildProductSearch(topCateId+","+subCateId, 1,
                    searchKeyword, pageIndex + 1);
            if (minPrice > 0.0001 || maxPrice > 0.0001) {
                DetailSearchData dsData = new DetailSearchData();
                dsData.setMinPrice(minPrice);
                dsData.setMaxPrice(maxPrice);
                url = HttpModule.buildAdvancedProductSearch(topCateId+","+subCateId, dsData, 1,
                        searchKeyword, pageIndex + 1);
            }
            DataRequester request = new DataRequester(url,
                    new ApiClient.ApiCallback() {

                        @Override
                        public void onFailure(int code) {
                            // A stale response returns without touching the flags, which now
                            // belong to the newer request.
                            if (generation != loadGeneration) {
                                return;
                            }
                            isLoading = false;
                            isLoadingMore = false;
                            productGrid.onRefreshComplete();
                            // Opens the network error screen for a result. A later result code
                            // 8001 reaches onFragmentResult, which can retry.
                            NavigationHelper.startNetErrorForResult(getActivity());
                        }

                        /* 请求失败 */
                        @Override
                        public void onDataError(int code, String msg) {
                            if (generation != loadGeneration) {
                                return;
                            }
                            isLoading = false;
                            isLoadingMore = false;
                            productGrid.onRefreshComplete();
                            // 处理请求失败
                            if (AppUtils.showDialogForCode(
                                    getActivity(), code, msg)) {
                                // showDialogForCode returned true, so its dialog takes the place
                                // of the data-format toast.
                                return;
                            }
                            Toast.makeText(getActivity(), R.string.DATA_FORMAT_WRONG, Toast.LENGTH_SHORT).show();
                        }

                        /* 请求成功 */
                        @Override
                        public void onSuccess(int code, String msg, Object response) {
                            if (generation != loadGeneration) {
                                return;
                            }

                            try {
                                JSONObject resp = (JSONObject) response;
                                // Paging is updated before the products are read, so the empty
                                // check below sees the page_index the server just sent.
                                updatePaging(resp.getInt("page_count"), resp.getInt("page_index"));
                                JSONArray jsonArray = resp.getJSONArray("products");

                                // An empty array on page 0 or 1 means no matches at all and shows
                                // a toast. An empty later page adds nothing and shows nothing.
                                if (jsonArray.length() == 0 && pageIndex < 2) {
                                    Toast.makeText(getActivity(), R.string.str_no_search_products,
                                            Toast.LENGTH_SHORT).show();
                                } else {

                                    JSONObject product;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        product = jsonArray.getJSONObject(i);
                                        // Appended rather than replaced, so each page extends the
                                        // list built so far.
                                        products.add(new SearchData(product));
                                    }
                                    // 通知界面活更新
                                    productAdapter.notifyDataSetChanged();

                                }

                            } catch (JSONException e) {
                                // A malformed response is only logged. The finally block still
                                // releases the flags, marks data as loaded and ends the refresh
                                // animation.
                                e.printStackTrace();
                            } finally {
                                isLoading = false;
                                dataLoaded = true;
                                isLoadingMore = false;
                                productGrid.onRefreshComplete();
                            }
                        }
                    });

            request.fetchAndLog();
        }
    }
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // When the result code is 8001 and nothing has loaded yet, the current keyword is
        // requested again. With reload false, this only loads if the list is empty.
        if (resultCode == 8001 && !dataLoaded) {// 重新搜索
            loadProducts(false, searchKeyword);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds a new grid and a new adapter on every call, both bound to the same products list.
        initGridView();
        return productGrid;
    }

    /**
     *
     * 商品适配器
     *
     */
    private class ProductAdapter extends BaseAdapter {

        private Context context;
        private List<SearchData> items;
        private DisplayImageOptions displayOptions;
        private ImageLoader imageLoader;

        /**
         * Images show img_loading while loading and img_error on failure. They are cached in
         * memory and on disk and decoded as RGB_565, which uses two bytes per pixel instead of
         * four.
         */
        public ProductAdapter(Context context, List<SearchData> items) {
            this.context = context;
            this.items = items;
            displayOptions = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.img_loading)
                    .showImageOnFail(R.drawable.img_error).cacheInMemory(true)
                    .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            imageLoader = ImageLoader.getInstance();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when none is offered for reuse. The holder stored in its tag
            // saves repeated findViewById calls when the view is recycled.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_search, parent,
                        false);
                ItemViewHolder holder = new ItemViewHolder();
                // item_search's image is the RoundAngleImageView the other product lists use; it
                // rounds its own corners.
                holder.image = (RoundAngleImageView) convertView
                        .findViewById(R.id.iv_item_search);
                holder.title = (TextView) convertView
                        .findViewById(R.id.tv_item_search_title);
                holder.price = (TextView) convertView
                        .findViewById(R.id.tv_item_search_price);
                holder.sold = (TextView) convertView
                        .findViewById(R.id.tv_item_search_sold);
                convertView.setTag(holder);
            }

            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            SearchData prod = items.get(position);

            String middleUrl = HttpModule.getProductMiddleImageUrlIndexed(
                    prod.getFileName(), R.drawable.img_none1);
            imageLoader.displayImage(middleUrl, holder.image, displayOptions,
                    AppUtils.getImageListener());
            String name = prod.getProName();
            holder.title.setText(name);
            String fmt = context.getResources().getString(
                    R.string.product_price_fmt5);
            // The price is first formatted to two decimals, then placed into the
            // product_price_fmt5 pattern.
            holder.price.setText(String.format(fmt,
                    AppUtils.formatTwoDecimals(prod.getPrice())));

            return convertView;
        }

        private class ItemViewHolder {
            RoundAngleImageView image;
            TextView title;
            TextView price;
            TextView sold;
        }
    }

}
