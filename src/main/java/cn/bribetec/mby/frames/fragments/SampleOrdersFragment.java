/*
 * Shows the user's sample orders as a paged pull-to-refresh list and opens an order's details when
 * one is tapped. loadOrders asks the server for the page after pageIndex, and parseOrders stores
 * the reply's paging state and then replaces or extends the orders list that the adapter renders.
 * The loading, loaded and loadingMore flags are shared by the refresh listener, the scroll
 * listener, onFragmentResult and the request callbacks, and they decide which requests go ahead.
 * onCreateView must run initViews before any load, because loadOrders and parseOrders use listView
 * and adapter.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.ApiClient.ApiCallback;
import cn.bribetec.mby.common.ApiClient.SimpleApiCallback;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.data.SampleData;
import cn.bribetec.mby.data.SampleOrderData;
import cn.bribetec.mby.frames.SampleOrderDetailActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 样品订单列表
 */
public class SampleOrdersFragment extends UMBaseFragment {

    /**
     * The adapter holds this same list instance, so the list is changed in place; assigning a new
     * list here would leave the adapter showing the old one.
     */
    private List<SampleOrderData> orders = new ArrayList<SampleOrderData>();
    private PullToRefreshListView listView;
    private OrderAdapter adapter;

    /**
     * Last page number the server reported, with 0 meaning none yet; the next request asks for
     * pageIndex + 1.
     */
    private int pageIndex = 0;
    /**
     * Starts at the largest int so the scroll listener does not treat the list as exhausted before
     * the first reply arrives.
     */
    private int pageCount = Integer.MAX_VALUE;

    private boolean loaded = false;
    private boolean loading = false;
    private boolean loadingMore = false;

    /**
     * Turns pull-up off once the last page is in; for example pageCount 3 with pageIndex 3 gives
     * PULL_FROM_START, while pageIndex 2 gives BOTH.
     */
    private void updatePageState(int pageCount, int pageIndex) {
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
        listView.setMode(this.pageIndex >= this.pageCount ? Mode.PULL_FROM_START : Mode.BOTH);
    }

    /**
     * 从服务器获取订单详情并打开详情页面
     *
     * @param data
     */
    private void openOrderDetail(SampleOrderData data) {
        // The list entry is not opened as is; the full order is fetched again, and the detail
        // screen starts only if that request succeeds.
        String url = HttpModule.buildSampleOrderDetail(data.getOrderId());
        DataRequester requester = new DataRequester(url, new ApiCallback() {

            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int code, String message) {
                if (AppUtils.showDialogForCode(getActivity(), code, message)) {
                    return;
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object object) {
                // The server data is wrapped in a new SampleOrderData, which is passed to the
                // detail activity as a Serializable under the key SAMPLEORDER_DETAIL.
                SampleOrderData orderData = new SampleOrderData((JSONObject) object);

                // Any exception while building or starting the intent is printed and swallowed, so
                // the tap then has no visible effect.
                try {
                    Intent intent = new Intent(getActivity(), SampleOrderDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SAMPLEORDER_DETAIL", orderData);

                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        requester.requestWhenOnline(getActivity());
    }

    private void parseOrders(JSONObject object, boolean reset) {
        try {
            // The defaults are chosen so that a reply without paging fields ends paging:
            // page_count 0 against page_index 1000 gives pageIndex >= pageCount, which stops
            // near-bottom loads and turns off pull-up.
            int pageCount = object.optInt("page_count", 0);
            int pageIndex = object.optInt("page_index", 1000);
            updatePageState(pageCount, pageIndex);

            // If the reply has no orders array, the loop below throws, and the catch prints it
            // after the paging state is already updated, without notifying the adapter.
            JSONArray ja = object.optJSONArray("orders");

            // A reset (pull-down) replaces the list with page one; otherwise each page is appended
            // to the rows already shown.
            if (reset) {
                orders.clear();
            }

            for (int i = 0; i < ja.length(); i++) {
                SampleOrderData _order = new SampleOrderData(ja.getJSONObject(i));
                orders.add(_order);
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        this.listView = (PullToRefreshListView) findChildView(R.id.lv_sample_orders);
        this.adapter = new OrderAdapter(getActivity(), orders);
        this.listView.setAdapter(adapter);
        // Image loading is paused while the list scrolls or flings (the two true flags), and every
        // scroll event is still passed on to the inner listener below.
        this.listView.setOnScrollListener(new PauseOnScrollListener(
                ImageLoader.getInstance(),
                true, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Locks the fragment so the check of loadingMore and the setting of it happen as
                // one step within this listener.
                synchronized (SampleOrdersFragment.this) {
                    if (pageIndex >= pageCount) {
                        return;
                    }

                    if (loadingMore) {
                        return;
                    }

                    // 接近列表底部时自动加载下一页
                    if (firstVisibleItem > 0 && totalItemCount > 0) {
                        if (firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
                            // Must be set before loadOrders, because once a page has loaded a
                            // non-reset call goes on only while loadingMore is true.
                            loadingMore = true;
                            loadOrders(getActivity(), false);
                        }
                    }
                }
            }
        }));
        // Pulling stays off until the first reply sets the mode through updatePageState.
        this.listView.setMode(Mode.DISABLED);
        this.listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadOrders(getActivity(), true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadingMore = true;
                loadOrders(getActivity(), false);
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are dropped whenever tryAcquireClick returns false.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                // List positions are one ahead of the orders indices, so position 1 is the first
                // order.
                SampleOrderData data = orders.get(position - 1);
                openOrderDetail(data);
            }
        });

        ILoadingLayout proxy = this.listView.getLoadingLayoutProxy();
        proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);

        // All three result codes are handled the same way: the first page is loaded only if
        // nothing has loaded yet, and since loaded is false, the non-reset call passes the gate in
        // loadOrders.
        if (101 == resultCode) {
            if (loaded) {
                return;
            }

            loadOrders(getActivity(), false);
            return;
        }

        if (resultCode == 610) {
            if (loaded) {
                return;
            }

            loadOrders(getActivity(), false);
            return;
        }

        if (resultCode == 8001) {
            if (loaded) {
                return;
            }

            loadOrders(getActivity(), false);
        }
    }

    /**
     * context is used only for the error toast; reset true asks for page 1 and replaces the list,
     * and reset false asks for the next page and appends it.
     */
    public void loadOrders(final Context context, final boolean reset) {
        // While a request is in flight, any further request returns here. Once a page has loaded,
        // a non-reset request goes on only to load more (pull-up or near-bottom scroll).
        if (loading || (!reset && loaded && !loadingMore)) {
            // The refresh indicator is stopped even for a rejected request, so a pull that
            // triggered it does not keep spinning.
            this.listView.onRefreshComplete();
            return;
        }
        // Each callback path that runs while the view exists clears this flag again, which lets
        // the next request go ahead.
        loading = true;

        if (reset) {
            pageIndex = 0;
        }

        // Example: after page 2 has loaded, pageIndex is 2 and page 3 is requested; after a reset,
        // page 1 is requested.
        String url = HttpModule.buildSamplesList(pageIndex + 1);
        DataRequester requester = new DataRequester(url, new SimpleApiCallback() {

            @Override
            public void onAuthFailed() {
                // The flags and listView are touched only while the fragment's view exists,
                // because listView belongs to that view.
                if (isViewCreated()) {
                    loadingMore = false;
                    listView.onRefreshComplete();
                    loading = false;
                }
            }

            @Override
            public void onFailure(int code) {
                if (isViewCreated()) {
                    listView.onRefreshComplete();
                    loading = false;
                    loadingMore = false;
                    NavigationHelper.startNetErrorForResult(getActivity());
                }
            }

            @Override
            public void onSuccess(int code, String message, Object object) {
                if (isViewCreated()) {
                    // Marking the list loaded makes later plain non-reset calls, such as those
                    // from onFragmentResult, return early.
                    loaded = true;
                    loading = false;
                    loadingMore = false;
                    listView.onRefreshComplete();
                    parseOrders((JSONObject) object, reset);
                }
            }

            @Override
            public void onDataError(int code, String message) {
                // When the code is handled by a dialog, only the state is reset and no toast is
                // shown; otherwise the server message is shown as a toast.
                if (AppUtils.showDialogForCode(getActivity(), code, message)) {
                    if (isViewCreated()) {
                        listView.onRefreshComplete();
                        loading = false;
                        loadingMore = false;
                    }
                    return;
                }

                if (isViewCreated()) {
                    listView.onRefreshComplete();
                    loading = false;
                    loadingMore = false;
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        });

        requester.requestWhenOnline(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle b) {
        // The layout must be inflated before initViews looks up the list inside it.
        inflateView(R.layout.fragment_sample_orders);
        initViews();
        return getRootView();
    }

    /**
     * Renders one row per order, and each row holds a nested row for every sample in that order.
     */
    private class OrderAdapter extends BaseAdapter {

        private Context context;
        private List<SampleOrderData> orders;

        private DisplayImageOptions options;
        private ImageLoader imageLoader;

        public OrderAdapter(Context context, List<SampleOrderData> orders) {
            this.context = context;
            this.orders = orders;

            // Shows a placeholder while an image loads and an error image if loading fails, caches
            // images on disk, and decodes them as RGB_565 at two bytes per pixel.
            this.options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.img_loading)
                    .showImageOnFail(R.drawable.img_error)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            this.imageLoader = ImageLoader.getInstance();
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int p) {
            return orders.get(p);
        }

        @Override
        public long getItemId(int p) {
            return p;
        }

        private class ViewHolder {
            public TextView shopName;
            public TextView dateText;
            public LinearLayout samplesLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SampleOrderData order = orders.get(position);
            View itemView = convertView;

            LayoutInflater inflater = LayoutInflater.from(context);

            // A recycled row keeps its ViewHolder in the tag, so the child lookups run only when a
            // new row is inflated.
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.item_samples_order, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.shopName = (TextView) itemView.findViewById(R.id.tv_orders_shop);
                holder.dateText = (TextView) itemView.findViewById(R.id.tv_orders_date);
                holder.samplesLayout = (LinearLayout) itemView.findViewById(R.id.ll_orders_inner);
                itemView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) itemView.getTag();

            String oriDate = order.getOrderDate();
            // Keeps the text before the first space; an order date with no space makes indexOf
            // return -1, and substring then throws.
            String dateText = oriDate.substring(0, oriDate.indexOf(" "));
            holder.dateText.setText(dateText);
            holder.shopName.setText(order.getShopName());

            // A recycled row still holds the sample rows of the order it showed before, so they
            // are removed before this order's samples are added.
            holder.samplesLayout.removeAllViews();
            List<SampleData> samples = order.getSamples();
            for (int i = 0; i < samples.size(); i++) {
                final SampleData sample = samples.get(i);
                UIRelativeLayout itemLayout = (UIRelativeLayout) inflater.inflate(R.layout.item_sample_orders,
                        holder.samplesLayout, false);
                itemLayout.getUIAttr().updateViewLayoutAttrs(itemLayout);
                holder.samplesLayout.addView(itemLayout);

                TextView shopNameText = (TextView) itemLayout.findViewById(R.id.tv_product_title);
                shopNameText.setText(sample.getProName());

                TextView numText = (TextView) itemLayout.findViewById(R.id.tv_product_num);
                // Adding "" turns the number into a string, so setText shows the digits instead of
                // treating the int as a resource id.
                numText.setText(sample.getNumber() + "");

                TextView markText = (TextView) itemLayout.findViewById(R.id.tv_product_remark);
                markText.setText(sample.getRemark());

                RoundAngleImageView preImage = (RoundAngleImageView) itemLayout.findViewById(R.id.iv_product_preview);
                String imgUrl = HttpModule.getProductSmallImageUrl(sample.getFileName());
                imageLoader.displayImage(imgUrl, preImage, options, AppUtils.getImageListener());

                // 设置点击监听，跳转到对应的商品详情页面上
                preImage.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // sample is a final per-loop copy, so each image opens the product of its
                        // own sample row.
                        NavigationHelper.
                                openProductWithoutExtras(getActivity(), sample, true);
                    }
                });
            }

            // Unlike the holder fields, the status view is looked up again each time getView runs.
            TextView orderStatusView = (TextView) itemView.findViewById(R.id.tv_orders_right1);
            orderStatusView.setText(order.getOrderStatusDesc());

            return itemView;
        }
    }
}
