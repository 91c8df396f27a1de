/*
 * Shows a paged list of withdrawal records from the issue-list endpoint, with pull-down refresh,
 * loading on pull-up or near the end of the list, and detail dialogs. onCreateView builds the list
 * through initViews; loads start from onFragmentResult and from the refresh and scroll listeners,
 * and all of them go through loadData. loadData requests page pageIndex + 1 and on success hands
 * the JSON object to appendOrders, which updates paging through setPaging and appends rows to, or
 * replaces rows in, the orders list the inner adapter draws. The loading, loadingMore and loaded
 * flags are shared by the listeners and request callbacks and decide whether a call may start a
 * request. Parts of each row open a red-packet detail dialog or a description dialog.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Context;
import android.content.Intent;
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

import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.ContactData;
import cn.bribetec.mby.data.WithdrawRecord;
import cn.bribetec.mby.dialog.ShopInfoDialog;
import cn.bribetec.mby.dialog.WalletDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletWithdrawFragment extends UMBaseFragment {
    private WalletWithdrawAdapter adapter; // 列表适配器
    private List<WithdrawRecord> orders = new ArrayList<WithdrawRecord>();
    /**
     * Last page the server reported as loaded, 0 before any load; loadData asks for pageIndex + 1,
     * so the first request is for page 1.
     */
    private int pageIndex = 0;
    /**
     * Starts at Integer.MAX_VALUE so the scroll listener's end-of-paging check is false before the
     * first response.
     */
    private int pageCount = Integer.MAX_VALUE;
    /**
     * Becomes true on the first success; after that a non-refresh call passes the guard in
     * loadData only while loadingMore is set.
     */
    private boolean loaded = false;
    private boolean loading = false;

    /**
     * Set by the scroll and pull-up listeners just before loadData; request callbacks clear it
     * once they get past their view check.
     */
    private boolean loadingMore = false;
    private PullToRefreshListView listView;

    /**
     * Example: page_count 3 with page_index 3 gives 3 >= 3, so only pull-down remains; page_index
     * 1 of 3 enables both ends so pull-up can fetch page 2.
     */
    private void setPaging(int pageCount, int pageIndex) {
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;

        if (this.pageIndex >= this.pageCount)
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        else
            listView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    private void appendOrders(JSONObject data, boolean clear) {
        try {
            // If both keys are missing, pageCount 0 and pageIndex 1000 give 1000 >= 0, which ends
            // paging and leaves only pull-down refresh.
            setPaging(data.optInt("page_count", 0),
                    data.optInt("page_index", 1000));
            // optJSONArray yields null when "orders" is missing or not an array; the clear below
            // still runs, then orders.length() throws into the catch.
            JSONArray orders = data.optJSONArray("orders");

            // clear is loadData's refresh flag, so a pull-down replaces the rows while a next-page
            // load appends to them.
            if (clear) {
                this.orders.clear();
            }

            for (int i = 0; i < orders.length(); ++i) {
                WithdrawRecord order = new WithdrawRecord(
                        orders.getJSONObject(i));
                this.orders.add(order);
            }
            // Reached only after every element has parsed; the catch path logs without redrawing.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化列表
     *
     */
    private void initViews() {

        listView = (PullToRefreshListView) findChildView(R.id.lv_wallet_withdraw);
        // The adapter is built over the same orders list, so appendOrders only needs
        // notifyDataSetChanged.
        adapter = new WalletWithdrawAdapter(getActivity(), orders);

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView,
                                             int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                synchronized (WalletWithdrawFragment.this) {
                    // Stops once the last reported page has been loaded.
                    if (pageIndex >= pageCount)
                        return;

                    if (loadingMore)
                        return;

                    // Example: 20 rows, first visible 12, 5 visible gives 12 + 5 + 4 = 21 >= 20,
                    // so the next page loads; firstVisibleItem > 0 keeps this from firing while
                    // the list rests at its top.
                    if (firstVisibleItem > 0
                            && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
                        // The flag is set before the call so that scroll events arriving meanwhile
                        // return early.
                        // Every callback of the request clears it.
                        loadingMore = true;
                        loadData(getActivity(), false);
                    }
                }

            }
        }));

        // Starts DISABLED; setPaging switches it to pull-from-start or both once the first page
        // arrives.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // refresh true makes loadData reset pageIndex to 0, so page 1 is fetched again and
                // replaces the list.
                loadData(getActivity(), true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Setting loadingMore first lets this call pass the loaded guard in loadData.
                loadingMore = true;
                loadData(getActivity(), false);
            }
        });


        // The header and footer labels come from string resources instead of the library's
        // defaults.
        ILoadingLayout proxy = listView.getLoadingLayoutProxy();
        proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {

                // A row tap only takes the click throttle; details open from the row's name, time
                // and money areas wired in getView.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);

        // A result code of 101 or 8001 retries the list load only while no load has succeeded yet.
        if ((resultCode == 101 || resultCode == 8001)
                && !loaded)
            loadData(getActivity(), false);
    }
    /**
     * 显示记录详情
     */
    public void showRecordDetail(final Context context, long order) {
        // The detail is requested by the record id, and the reply goes unparsed into
        // WalletDialog.bindData.
        String redUrl = HttpModule.buildRedPacketDetail(order);
        DataRequester request = new DataRequester(redUrl,
                new ApiClient.SimpleApiCallback() {

                    @Override
                    public void onSuccess(int code, String msg, Object object) {
                        // No dialog is opened once the fragment's view is gone.
                        if (!isViewCreated())
                            return;
                        final WalletDialog walletDialog = new WalletDialog(WalletWithdrawFragment.this.getActivity(), R.style.AppDialogStyle);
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
                        NavigationHelper.startNetErrorForResult(getActivity());
                    }
                });
        request.fetchAndLog();
    }
    /**
     * 加载数据
     *
     */
    public void loadData(final Context context, final boolean refresh) {
        // Returns while loading or, for a non-refresh call that is not loading more, after a
        // successful load. The pull
        // indicator is still completed so the gesture that led here does not keep spinning.
        if (loading || (!refresh && loaded && !loadingMore)) {
            listView.onRefreshComplete();
            return;
        }

        // A refresh restarts from page 1 and passes refresh to appendOrders, which then clears the
        // old rows.
        if (refresh)
            pageIndex = 0;

        // Example: after page 2 has loaded pageIndex is 2, so this builds the URL for page 3.
        String couponUrl = HttpModule.buildIssueList(pageIndex + 1);
        DataRequester request = new DataRequester(couponUrl,
                new ApiClient.SimpleApiCallback() {

                    @Override
                    public void onAuthFailed() {
                        // A callback that arrives after the view is gone returns before resetting
                        // the flags or the list view.
                        if (!isViewCreated())
                            return;

                        loadingMore = false;
                        listView.onRefreshComplete();
                        loading = false;
                    }

                    @Override
                    public void onDataError(int errCode, String errMsg) {
                        // When showDialogForCode handles the code, the flags are reset and the
                        // method ends here. No toast is shown.
                        if (AppUtils.showDialogForCode(getActivity(), errCode,
                                errMsg)) {
                            loading = false;
                            loadingMore = false;
                            if (isViewCreated())
                                listView.onRefreshComplete();
                            return;
                        }
                        if (!isViewCreated())
                            return;

                        listView.onRefreshComplete();
                        loading = false;
                        loadingMore = false;
                        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onFailure(int errId) {
                        if (!isViewCreated())
                            return;

                        listView.onRefreshComplete();
                        loading = false;
                        loadingMore = false;
                        NavigationHelper.startNetErrorForResult(getActivity());
                    }

                    @Override
                    public void onSuccess(int code, String msg, Object object) {
                        if (!isViewCreated())
                            return;

                        // The flags are reset before appendOrders, whose setPaging call then sets
                        // the pull mode for the new page.
                        loaded = true;
                        loading = false;
                        loadingMore = false;
                        listView.onRefreshComplete();
                        appendOrders((JSONObject) object, refresh);
                    }
                });

        // loading is set just before sending, after the refresh reset of pageIndex.
        loading = true;
        request.requestWhenOnline(getActivity());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflateView(R.layout.fragment_wallet_withdraw);

        initViews();

        return getRootView();
    }

    /**
     * 列表适配器内部类
     */
    private class WalletWithdrawAdapter extends BaseAdapter {
        private Context context;
        /**
         * Same list object as the fragment's orders, so changes made by appendOrders appear after
         * notifyDataSetChanged.
         */
        private List<WithdrawRecord> orders;

        /**
         * 构造函数
         */
        public WalletWithdrawAdapter(Context context,
                                     List<WithdrawRecord> orders) {
            this.context = context;
            this.orders = orders;
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // record is final so the click listeners below capture this row's record even after
            // the view is recycled for another row.
            final WithdrawRecord record = orders.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_wallet_withdraw, parent, false);
                // The holder caches the row's views in the convertView tag, so recycled rows skip
                // the findViewById lookups.
                WalletWithdrawViewHolder holder = new WalletWithdrawViewHolder();
                holder.nameTimeLayout = (UILinearLayout) convertView.findViewById(R.id.ll_wallet_name_time);
                holder.moneyLayout = (UILinearLayout) convertView.findViewById(R.id.ll_wallet_money);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.tv_wallet_name);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.tv_wallet_time);
                holder.moneyView = (TextView) convertView
                        .findViewById(R.id.tv_wallet_money);
                holder.statusView = (TextView) convertView
                        .findViewById(R.id.tv_wallet_status);
                convertView.setTag(holder);
            }
            WalletWithdrawViewHolder viewHolder = (WalletWithdrawViewHolder) convertView
                    .getTag();
            viewHolder.position = position;

            viewHolder.nameView.setText(record.getName());
            viewHolder.timeView.setText(record.getTime());
            viewHolder.moneyView.setText(record.getMoney());
            viewHolder.statusView.setText(record.getStatus());
            // Listeners are replaced on every bind, so a recycled view never opens the detail of
            // its previous row; both areas open the same detail.
            viewHolder.nameTimeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    showRecordDetail(getActivity(), record.getId());
                }
            });
            viewHolder.moneyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    showRecordDetail(getActivity(), record.getId());
                }
            });

            // An empty description shows the status in black with no click action; any other
            // description shows it in phone_color and opens a description dialog.
            if (record.getDescription().length() == 0 || record.getDescription() == null) {
                viewHolder.statusView.setTextColor(getResources().getColor(R.color.black));
                // 复用的视图可能仍带有上一条记录的点击事件
                viewHolder.statusView.setOnClickListener(null);
            } else {
                viewHolder.statusView.setTextColor(getResources().getColor(R.color.phone_color));
                viewHolder.statusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppUtils.tryAcquireClick()) {
                            return;
                        }
                        // Builds a one-entry list for ShopInfoDialog, with the tip name as label,
                        // the description as value and an empty phone number.
                        List<ContactData> arry = new ArrayList<ContactData>();
                        ContactData contactData = new ContactData();
                        contactData.setName(getResources().getString(R.string.str_assign_shopservice_tipName));
                        contactData.setValue(record.getDescription());
                        contactData.setTel("");
                        arry.add(contactData);
                        final ShopInfoDialog shopInfoDialog = new ShopInfoDialog(getActivity(), R.style.AppDialogStyle);
                        shopInfoDialog.setShopInfo(arry, "红包说明");
                        shopInfoDialog.show();
                    }
                });
            }
            return convertView;
        }
        private class WalletWithdrawViewHolder {

            public UILinearLayout nameTimeLayout;
            public UILinearLayout moneyLayout;
            public TextView nameView;
            public TextView timeView;
            public TextView moneyView;
            public TextView statusView;
            public int position;
        }
    }

}
