/*
 * Shows a single-page list of coupon records from the activity-list endpoint and opens a detail
 * dialog for a tapped row. onCreateView inflates the layout and wires the list, adapter and
 * listeners through initViews. onActivityCreated then starts the first loadData, so the list view
 * exists before any response arrives. loadData is guarded by the loading and loaded flags, and its
 * success callback passes the JSON array to appendItems, which fills the items list that the inner
 * adapter draws. A row tap passes the shared click throttle and then calls showRecordDetail, which
 * requests the red-packet detail for the coupon id and binds the reply into a WalletDialog.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.Coupon;
import cn.bribetec.mby.dialog.WalletDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class WalletNoWithdrawFragment extends UMBaseFragment {
    private WalletNoWithdrawAdapter adapter;               // 优惠劵适配器
    private boolean loaded = false;                        // 优惠劵是否加载完毕
    /**
     * Set while a list request is in flight so that overlapping loadData calls return at the
     * guard; each of the four loadData callbacks clears it.
     */
    private boolean loading = false;
    private boolean refreshing = false;
    /**
     * The adapter holds this same list object, so rows added or cleared here are what the list
     * draws after notifyDataSetChanged.
     */
    private List<Coupon> items = new ArrayList<Coupon>();
    private PullToRefreshListView listView;
    /**
     * When true, the next appendItems empties items before adding rows; each list-request failure
     * resets it, so a later success appends instead of replacing.
     */
    private boolean clearPending = false;

    /**
     * Adds every element of the response array to items and redraws. The adapter reads this same
     * list, so no copy is rebuilt. A null or empty array leaves both the list and the view
     * untouched. A parse failure is logged, and rows added before the failing element stay in
     * the list and are redrawn.
     */
    private void appendItems(Object data) {
        try {
            // A response that is not a JSONArray makes this cast throw, and the catch then only
            // logs and redraws.
            JSONArray orders = (JSONArray) data;
            // The clear runs before the null and length check, so a pending clear empties the list
            // even when the response carries no rows.
            if (clearPending) {
                clearPending = false;
                items.clear();
            }

            if (orders != null && orders.length() > 0) {
                for (int i = 0; i < orders.length(); ++i) {
                    // Each element is parsed into a Coupon in array order, so rows keep the order
                    // the server sent.
                    Coupon order = new Coupon(orders.getJSONObject(i));
                    items.add(order);
                }
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews() {

        listView = (PullToRefreshListView) findChildView(R.id.lv_wallet_no_withdraw);
        // The adapter is built over items itself rather than a copy.
        adapter = new WalletNoWithdrawAdapter(getActivity(),
                items);
        listView.setAdapter(adapter);
        // PauseOnScrollListener pauses image loading while scrolling and flinging and forwards
        // scroll events to the inner listener, whose callbacks do no work here.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView,
                                             int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                synchronized (WalletNoWithdrawFragment.this) {
                    return;
                }

            }
        }));

        // With DISABLED the list starts with neither pull gesture active.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // refresh true lets this call pass the loaded guard in loadData, but it still
                // returns while a request is in flight.
                loadData(getActivity(), true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {

                // When the throttle refuses the tap, no detail request is sent.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // The row is read through the AdapterView's own adapter, so index i matches that
                // adapter's positions.
                Coupon coupon = (Coupon) adapterView.getAdapter().getItem(i);
                showRecordDetail(getActivity(),coupon.getId());
            }
        });
    }

    /**
     * 显示记录详情
     */
    public void showRecordDetail(final Context context, long order) {
        // The detail URL is built from the id alone, and the reply object is passed to
        // WalletDialog.bindData without parsing here.
        String redUrl = HttpModule.buildRedPacketDetail(order);
        DataRequester request = new DataRequester(redUrl,
                new ApiClient.SimpleApiCallback() {

                    @Override
                    public void onSuccess(int code, String msg, Object object) {
                        // A reply that arrives after the fragment's view is gone opens no dialog.
                        if (!isViewCreated())
                            return;
                        final WalletDialog walletDialog = new WalletDialog(WalletNoWithdrawFragment.this.getActivity(), R.style.AppDialogStyle);
                        walletDialog.bindData(object);
                        walletDialog.show();

                    }

                    @Override
                    public void onAuthFailed() {

                    }

                    @Override
                    public void onDataError(int errCode, String errMsg) {
                        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int errId) {
                        // A network failure opens the net-error screen for a result instead of
                        // showing a toast.
                        NavigationHelper.startNetErrorForResult(getActivity());
                    }
                });
        request.fetchAndLog();
    }

    /**
     * 加载数据
     */
    public void loadData(final Context context, final boolean refresh) {
        // Example: after the first success loaded is true, so loadData(ctx, false) returns at
        // once, while loadData(ctx, true) goes on unless loading is still true.
        if (loading || (!refresh && loaded))
            return;
        // Set before the request is built, so a second call made before any callback returns at
        // the guard above.
        loading = true;

        String couponUrl = HttpModule.buildActivityList();
        DataRequester request = new DataRequester(couponUrl,
                new ApiClient.SimpleApiCallback() {

                    @Override
                    public void onAuthFailed() {
                        // The failure paths leave loaded unchanged, so a later non-refresh call
                        // can still retry the first load.
                        loading = false;
                        refreshing = false;
                        clearPending = false;
                        listView.onRefreshComplete();
                    }

                    @Override
                    public void onSuccess(int code, String msg, Object object) {
                        // When inactive, only the loading flag is reset and nothing is appended.
                        loading = false;
                        // loaded is set only after this check, so when the view is gone the next
                        // non-refresh call will fetch again.
                        if (!isViewCreated())
                            return;

                        loaded = true;
                        loading = false;
                        refreshing = false;
                        // appendItems runs with the flags already reset, and the pull indicator is
                        // completed after the rows are in the adapter.
                        appendItems(object);
                        listView.onRefreshComplete();
                    }

                    @Override
                    public void onDataError(int errCode, String errMsg) {
                        loading = false;
                        refreshing = false;
                        clearPending = false;
                        listView.onRefreshComplete();

                        // The toast uses the context passed into loadData rather than
                        // getActivity().
                        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onFailure(int errId) {
                        loading = false;
                        refreshing = false;
                        clearPending = false;
                        listView.onRefreshComplete();

                        NavigationHelper.startNetErrorForResult(getActivity());
                    }
                });

        request.requestWhenOnline(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load; refresh false makes it a no-op if a load has already succeeded.
        loadData(getActivity(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must be set before initViews, because findChildView searches inside it.
        inflateView(R.layout.fragment_wallet_no_withdraw);

        // initViews runs on each onCreateView, so a recreated view gets a new adapter bound to the
        // same items list.
        initViews();

        return getRootView();
    }

    /**
     * 优惠劵适配器内部类
     */
    private class WalletNoWithdrawAdapter extends BaseAdapter {
        private Context context;
        /**
         * Same list object as the fragment's items, so getCount and getItem see appended rows
         * without a copy.
         */
        private List<Coupon> items;

        /**
         * 构造函数
         */
        public WalletNoWithdrawAdapter(Context context, List<Coupon> items) {
            this.context = context;
            this.items = items;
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
            // Ids are row positions, so a row's id changes whenever the list is cleared or
            // reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a fresh view is inflated and has its three text views looked up; a recycled
            // view reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_wallet_no_withdraw, parent, false);
                WalletNoWithdrawViewHolder holder = new WalletNoWithdrawViewHolder();

                holder.nameView = (TextView) convertView
                        .findViewById(R.id.tv_wallet_name);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.tv_wallet_time);
                holder.moneyView = (TextView) convertView
                        .findViewById(R.id.tv_wallet_money);

                convertView.setTag(holder);
            }
            WalletNoWithdrawViewHolder viewHolder = (WalletNoWithdrawViewHolder) convertView
                    .getTag();
            viewHolder.position = position;

            // All three fields are set on every bind, so a recycled view never keeps text from its
            // previous row.
            viewHolder.nameView.setText(items.get(position).getName());
            viewHolder.timeView.setText(items.get(position).getStartTime());
            viewHolder.moneyView.setText(items.get(position).getMaxMoney());
            return convertView;
        }

        /**
         * 优惠劵适配器的内部类
         */
        private class WalletNoWithdrawViewHolder {
            public TextView nameView;
            public TextView timeView;
            public TextView moneyView;
            public int position;
        }
    }


}
