/*
 * Shows a paged, pull-to-refresh list of collect, delivery and return records and lets the user
 * act on each one. loadData fetches the next page from "purchase/index" with the status filter and
 * appends the records to the items list, which the inner adapter reads directly. The loading,
 * loadingMore and page fields keep only one page request in flight and stop paging once the server
 * reports the last page. Each row's buttons open confirm or input dialogs whose callbacks post one
 * action request, and each action's success handler calls refresh, which clears the list and
 * reloads from page one. Loading is also started from onAttach when a refresh was queued, from
 * onFragmentResult and from onReceiveData.
 */
package cn.bribetec.mby.frames.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpRequestSender;
import cn.bribetec.mby.common.JsonApiClient;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.ShopJsonBuilder;
import cn.bribetec.mby.data.CollectDeliveryData;
import cn.bribetec.mby.data.ContactData;
import cn.bribetec.mby.dialog.CollectDeliveryDialog;
import cn.bribetec.mby.dialog.ShowTelDialog;
import cn.bribetec.mby.dialog.TipDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configure it with setStatus, and optionally setPendingRefresh, before it is attached, because
 * onAttach may start a load at once using the current status.
 */
public class CollectDeliveryFragment extends UMBaseFragment {
    String TAG = "CollectDeliveryFragment-TAG";

    private PullToRefreshListView listView;
    private CollectDeliveryAdapter adapter;
    /**
     * Set through setPendingRefresh before attachment. onAttach then starts the first load and
     * clears it, so it fires at most once per set.
     */
    private boolean pendingRefresh = false;
    /**
     * True while a page request is outstanding. loadData starts no new request and refresh does
     * nothing while it is set. Every page callback clears it, failures included.
     */
    private boolean loading = false;
    /**
     * Becomes true on the first page that arrives while the view exists and is never reset here.
     * After that, onFragmentResult stops reloading.
     */
    private boolean hasLoaded = false;
    /**
     * Set by the scroll listener before it asks for the next page, so later scroll events do not
     * queue more requests. Each page callback clears it.
     */
    private boolean loadingMore = false;
    /**
     * Shared by reference with the adapter, so adding to or clearing this list changes what is
     * shown once notifyDataSetChanged runs.
     */
    private List<CollectDeliveryData> items = new ArrayList<CollectDeliveryData>();
    /**
     * Number of the last page loaded, with 0 meaning none. loadData asks for pageIndex + 1, and
     * the server's page_index replaces it.
     */
    private int pageIndex = 0;
    private int pageSize = 0;
    /**
     * Starts at Integer.MAX_VALUE so the scroll check pageIndex >= pageCount cannot stop paging
     * before the first reply supplies the real page_count.
     */
    private int pageCount = Integer.MAX_VALUE;
    /**
     * Filter sent with every page request. Set it with setStatus before the first load.
     */
    private int status;

    /**
     * Stores the server's paging counters and picks the pull modes: once the last page is in, only
     * pull-down refresh stays enabled. For example, page_count 3 with page_index 2 gives BOTH,
     * while page_index 3 gives PULL_FROM_START, so pull-up no longer asks for a page past the end.
     */
    private void updatePageState(int pageCount, int pageIndex) {
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
        if (this.pageIndex >= this.pageCount) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    /**
     * Builds the list view in code. It is called from onCreateView, so each new view gets a fresh
     * list view and adapter bound to the same items list. Rows are spaced by transparent dividers
     * of the normal_divide size, with equal padding at top and bottom.
     */
    private void initListView() {
        listView = new PullToRefreshListView(getActivity());
        int divideDp = getResources().getDimensionPixelSize(R.dimen.normal_divide);
        listView.setPadding(0, divideDp, 0, divideDp);
        listView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
        listView.getRefreshableView().setDividerHeight(divideDp);
        listView.getRefreshableView().setVerticalScrollBarEnabled(false);
        adapter = new CollectDeliveryAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        // PauseOnScrollListener pauses image loading during scrolls and forwards scroll events to
        // the listener below, which does the automatic paging.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Locks on the fragment so that checking loadingMore and setting it happen as one
                // step.
                synchronized (CollectDeliveryFragment.this) {
                    if (pageIndex >= pageCount) {
                        return;
                    }
                    if (!loadingMore) {
                        // firstVisibleItem > 0 means the user has scrolled away from the top, so
                        // an empty or unscrolled list does not trigger paging.
                        if (firstVisibleItem > 0 && totalItemCount > 0) {
                            // Loads the next page when the last visible row is within four rows of
                            // the end. For example, with 20 rows, the first visible at 10 and 6
                            // visible, 10 + 6 + 4 = 20 >= 20, so a page is requested.
                            if (firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
                                loadingMore = true;
                                loadData(getActivity(), true);
                            }
                        }
                    }
                }
            }
        }));
        // Pulling stays off until the first page reply, where updatePageState sets the real mode.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down clears the list and starts over from page one.
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up asks for the next page the same way automatic paging does. loadData
                // ignores it while a request is running and just ends the indicator.
                loadData(getActivity(), true);
            }
        });
    }

    /**
     * Builds the four rows shown in the contact dialog for one record: delivery type as text,
     * customer name, phone and address. The phone goes into the tel field, while the other three
     * rows use value.
     */
    public List<ContactData> buildDetailItems(CollectDeliveryData data) {
        List<ContactData> contactDatas = new ArrayList<ContactData>();
        ContactData contactData1 = new ContactData();
        contactData1.setName(getResources().getString(R.string.collect_delivery_deliverytype));
        contactData1.setValue(AppUtils.getDeliveryText(getActivity(), data.getDeliver_type()));
        contactDatas.add(contactData1);

        ContactData contactData2 = new ContactData();
        contactData2.setName(getResources().getString(R.string.collect_delivery_cusname));
        contactData2.setValue(data.getCusname());
        contactDatas.add(contactData2);

        ContactData contactData3 = new ContactData();
        contactData3.setName(getResources().getString(R.string.collect_delivery_tel));
        contactData3.setTel(data.getTel());
        contactDatas.add(contactData3);

        ContactData contactData4 = new ContactData();
        contactData4.setName(getResources().getString(R.string.collect_delivery_address));
        contactData4.setValue(data.getAddress());
        contactDatas.add(contactData4);

        return contactDatas;
    }

    /**
     * A result code of 101 starts a first load only while no page has arrived. Because loadmore is
     * false here, loadData also does nothing when the list already holds items.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (resultCode == 101) {
            if (!hasLoaded) {
                loadData(getActivity(), false);
            }
        }
    }

    // 取消收货
    public void cancelReceive(long info_id) {
        // Sends the record id to purchase/cancelReceive. On success it shows a toast and calls
        // refresh, which reloads from page one so the row shows its new state. Each action method
        // builds its id JSON with its own ShopJsonBuilder method, so keep each builder and
        // endpoint paired when changing either.
        String params = ShopJsonBuilder.buildIdJson(info_id);
        Gson gson = new Gson();
        Map<String, String> map = new HashMap<String, String>();
        // Gson turns the builder's JSON text into the parameter map that HttpRequestSender sends.
        // The empty HashMap only supplies the target class.
        map = gson.fromJson(params.toString(), map.getClass());
        new HttpRequestSender(map, "purchase/cancelReceive", "post", true, new JsonApiClient.LegacyJsonCallback() {
            @Override
            public void onFailure(int status) {
                // A network failure opens the network error screen rather than showing a toast,
                // and the list is not refreshed.
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String errorInfo) {
                Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String msg, Object results) {
                try {
                    Toast.makeText(getActivity(), R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).sendRequest(getActivity(), "post");
    }

    // 完成配送
    public void deliverProduct(long info_id, long order_id, String deliver_company, String deliver_number, String deliver_time, String deliver_beizhu) {
        // Posts the delivery data to purchase/productDeliver. Unlike the receive and return
        // actions, which send the record id with the number, time and note, this request also
        // carries the order id and the company.
        String params = ShopJsonBuilder.buildDeliveryJson(info_id, order_id, deliver_company, deliver_number, deliver_time, deliver_beizhu);
        Gson gson = new Gson();
        Map<String, String> map = new HashMap<String, String>();
        map = gson.fromJson(params.toString(), map.getClass());
        new HttpRequestSender(map, "purchase/productDeliver", "post", true, new JsonApiClient.LegacyJsonCallback() {
            @Override
            public void onFailure(int status) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String errorInfo) {
                Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String msg, Object results) {
                try {
                    Toast.makeText(getActivity(), R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    refresh();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }).sendRequest(getActivity(), "post");
    }

    // 完成收货
    public void receiveProduct(long info_id, String receive_number, String receive_time, String receive_content) {
        // Posts the receive number, time and note for the record to purchase/productReceive, then
        // reloads the list on success.
        String params = ShopJsonBuilder.buildReceiveJson(info_id, receive_number, receive_time, receive_content);
        Gson gson = new Gson();
        Map<String, String> map = new HashMap<String, String>();
        map = gson.fromJson(params.toString(), map.getClass());
        new HttpRequestSender(map, "purchase/productReceive", "post", true, new JsonApiClient.LegacyJsonCallback() {
            @Override
            public void onFailure(int status) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String errorInfo) {
                Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String msg, Object results) {
                try {
                    Toast.makeText(getActivity(), R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    refresh();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }).sendRequest(getActivity(), "post");
    }

    /**
     * Requests the next page only when the list is empty or loadmore is true; a call with loadmore
     * false on a filled list just ends the refresh indicator. The loading flag stops a second
     * request from starting while one is running.
     */
    public void loadData(final Context context, boolean loadmore) {
        if (items.size() == 0 || loadmore) {
            if (!loading) {
                loading = true;
                // pageIndex still holds the last loaded page, so after refresh sets it to 0 this
                // asks for page 1.
                String params = ShopJsonBuilder.buildPageTypeJson(pageIndex + 1, status);
                Gson gson = new Gson();
                Map<String, String> map = new HashMap<String, String>();
                map = gson.fromJson(params.toString(), map.getClass());
                new HttpRequestSender(map, "purchase/index", "get", true, new JsonApiClient.LegacyJsonCallback() {
                    @Override
                    public void onFailure(int status) {
                        // loadingMore, loading and the indicator are reset before the liveness
                        // check.
                        loadingMore = false;
                        loading = false;
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                        // Returning here once the view is gone keeps the error screen from opening
                        // for a fragment that is no longer shown, while the cleared flags still
                        // let later loads start.
                        if (!isViewCreated()) {
                            return;
                        }
                        NavigationHelper.startNetErrorForResult(getActivity());
                    }

                    @Override
                    public void onDataError(int status, String errorInfo) {
                        // Follows the same order as onFailure: the flags and indicator are cleared
                        // before the view check, and then the server's error text is shown.
                        loadingMore = false;
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                        loading = false;
                        if (!isViewCreated()) {
                            return;
                        }
                        Toast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int status, String msg, Object results) {
                        loadingMore = false;
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                        loading = false;
                        if (!isViewCreated()) {
                            return;
                        }
                        // Once a page has arrived, onFragmentResult no longer reloads.
                        hasLoaded = true;
                        try {
                            // Expects a JSON object holding page_count, page_index and a list
                            // array. A missing key or wrong type throws into the catch below,
                            // which only prints the trace, and any page state or rows set before
                            // the throw stay in place.
                            JSONObject json = (JSONObject) results;
                            updatePageState(json.getInt("page_count"), json.getInt("page_index"));
                            JSONArray lst = json.getJSONArray("list");
                            // Rows are appended, never replaced, so reloading from page one needs
                            // items cleared first, which refresh does.
                            for (int i = 0; i < lst.length(); i++) {
                                items.add(new CollectDeliveryData(lst.getJSONObject(i)));
                            }
                            // Needed because the adapter reads items directly and redraws only on
                            // this call.
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).sendRequest(getActivity(), "get");
            } else if (listView != null) {
                listView.onRefreshComplete();
            }
        } else if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    /**
     * Any action type other than the three handled sends nothing. For type 2, the company and
     * order id come from the record, not from the dialog input.
     */
    public void handleAction(CollectDeliveryData item, String number, String time, String remarks, int page_show_type) {
        //1收货 2配送 3退货
        if (page_show_type == 1) receiveProduct(item.getId(), number, time, remarks);
        else if (page_show_type == 2)
            deliverProduct(item.getId(), item.getOrderid(), item.getCompany(), number, time, remarks);
        else if (page_show_type == 3) returnProduct(item.getId(), number, time, remarks);
    }

    // 取消收货
    public void backReceive(long id) {
        // Sends only the id to purchase/backReceive. The center button calls this for rows of page
        // show type 2, while type 1 rows use cancelReceive, which has a different endpoint and id
        // builder.
        String params = ShopJsonBuilder.buildIdOnlyJson(id);
        Gson gson = new Gson();
        Map<String, String> map = new HashMap<String, String>();
        map = gson.fromJson(params.toString(), map.getClass());
        new HttpRequestSender(map, "purchase/backReceive", "post", true, new JsonApiClient.LegacyJsonCallback() {
            @Override
            public void onFailure(int status) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String errorInfo) {
                Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String msg, Object results) {
                try {
                    Toast.makeText(getActivity(), R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).sendRequest(getActivity(), "post");
    }

    // 完成退货
    public void returnProduct(long info_id, String return_number, String return_time, String return_content) {
        // Posts the return number, time and note to purchase/productReturn. It is reached from
        // handleAction with type 3 and from the bottom button of type 2 rows.
        String params = ShopJsonBuilder.buildReturnJson(info_id, return_number, return_time, return_content);
        Gson gson = new Gson();
        Map<String, String> map = new HashMap<String, String>();
        map = gson.fromJson(params.toString(), map.getClass());
        new HttpRequestSender(map, "purchase/productReturn", "post", true, new JsonApiClient.LegacyJsonCallback() {
            @Override
            public void onFailure(int status) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String errorInfo) {
                Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String msg, Object results) {
                try {
                    Toast.makeText(getActivity(), R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    refresh();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }).sendRequest(getActivity(), "post");
    }

    // 取消配送
    public void backDeliver(long id) {
        // Sends the id to purchase/backDeliver. The center button of type 3 rows calls it after
        // the user confirms.
        String params = ShopJsonBuilder.buildIdKeyJson(id);
        Gson gson = new Gson();
        Map<String, String> map = new HashMap<String, String>();
        map = gson.fromJson(params.toString(), map.getClass());
        new HttpRequestSender(map, "purchase/backDeliver", "post", true, new JsonApiClient.LegacyJsonCallback() {
            @Override
            public void onFailure(int status) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String errorInfo) {
                Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String msg, Object results) {
                try {
                    Toast.makeText(getActivity(), R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    refresh();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }).sendRequest(getActivity(), "post");
    }

    /**
     * Any received event reloads the list from page one, subject to the same in-flight check as
     * refresh.
     */
    @Override
    public void onReceiveData(Object event) {
        super.onReceiveData(event);
        refresh();
    }

    /**
     * Takes effect only if set before onAttach runs; nothing reads it after that.
     */
    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    // 取消退货
    public void backReturn(long id) {
        // Sends the id to purchase/backReturn. The top button of type 4 rows calls it after
        // confirmation.
        String params = ShopJsonBuilder.buildIdRecordJson(id);
        Gson gson = new Gson();
        Map<String, String> map = new HashMap<String, String>();
        map = gson.fromJson(params.toString(), map.getClass());
        new HttpRequestSender(map, "purchase/backReturn", "post", true, new JsonApiClient.LegacyJsonCallback() {
            @Override
            public void onFailure(int status) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String errorInfo) {
                Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String msg, Object results) {
                try {
                    Toast.makeText(getActivity(), R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).sendRequest(getActivity(), "post");
    }

    /**
     * Takes effect on the next page request. Rows already loaded are not fetched again until
     * refresh.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Resets to page zero, empties the list and redraws it before loading page one, so the list
     * appears empty during the request. While a page request is in flight the whole call is
     * ignored, so the list is never cleared under an active load.
     */
    public void refresh() {
        if (!loading) {
            pageIndex = 0;
            items.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            loadData(getActivity(), true);
        }
    }

    /**
     * Starts a first load at attach time only if setPendingRefresh(true) was called. The attached
     * activity is passed in because listView is still null at this point, which is why loadData
     * and its callbacks check listView for null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pendingRefresh) {
            loadData(activity, false);
            pendingRefresh = false;
        }
    }

    /**
     * The returned list view is the fragment's whole layout, and the inflater and container are
     * not used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initListView();
        return listView;
    }

    /**
     * Adapter over the fragment's own items list. It keeps no copy, so it always reflects the
     * fragment's current rows.
     */
    private class CollectDeliveryAdapter extends BaseAdapter {
        private Context context;
        private List<CollectDeliveryData> items;

        public CollectDeliveryAdapter(Context c, List<CollectDeliveryData> data) {
            this.context = c;
            this.items = data;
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
            // The position doubles as the id, so ids change whenever rows shift.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Captured as final so the click listeners below act on this row's record even after
            // the view is reused.
            final CollectDeliveryData data = items.get(position);

            LayoutInflater mInflater = LayoutInflater.from(context);

            ViewHolder holder;
            // Views are inflated and looked up once per new row, and a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.item_collect_delivery, parent, false);
                holder = new ViewHolder();

                holder.orderId = (TextView) convertView.findViewById(R.id.tv_orderid);
                holder.definedId = (TextView) convertView.findViewById(R.id.tv_definedid);
                holder.proName = (TextView) convertView.findViewById(R.id.tv_proname);
                holder.applyNumber = (TextView) convertView.findViewById(R.id.tv_apply_number);
                holder.userName = (TextView) convertView.findViewById(R.id.tv_user_name);
                holder.receiveNumber = (TextView) convertView.findViewById(R.id.tv_receive_number);
                holder.receiveTime = (TextView) convertView.findViewById(R.id.tv_receive_time);
                holder.remarks = (TextView) convertView.findViewById(R.id.tv_remarks);
                holder.company = (TextView) convertView.findViewById(R.id.tv_company);
                holder.deliveryType = (TextView) convertView.findViewById(R.id.tv_delivery_type);
                holder.deliveryNumber = (TextView) convertView.findViewById(R.id.tv_delivery_number);
                holder.deliveryTime = (TextView) convertView.findViewById(R.id.tv_delivery_time);
                holder.returnNumber = (TextView) convertView.findViewById(R.id.tv_return_number);
                holder.returnTime = (TextView) convertView.findViewById(R.id.tv_return_time);
                holder.statusName = (TextView) convertView.findViewById(R.id.tv_status_name);
                holder.topButton = (TextView) convertView.findViewById(R.id.tv_top_button);
                holder.centerButton = (TextView) convertView.findViewById(R.id.tv_center_button);
                holder.bottomButton = (TextView) convertView.findViewById(R.id.tv_buttom_button);

                convertView.setTag(holder);
            }

            holder = (ViewHolder) convertView.getTag();
            holder.orderId.setText(String.format(context.getString(R.string.collect_delivery_orderid), String.valueOf(data.getOrderid())));
            holder.definedId.setText(String.format(context.getString(R.string.collect_delivery_definedid), data.getDefinedid()));
            holder.proName.setText(String.format(context.getString(R.string.collect_delivery_proname), data.getProname()));
            holder.applyNumber.setText(String.format(context.getString(R.string.collect_delivery_apply_number), data.getApply_number()));
            holder.userName.setText(String.format(context.getString(R.string.collect_delivery_user_name), data.getUsername()));
            holder.receiveNumber.setText(String.format(context.getString(R.string.collect_delivery_receive_number), data.getReceive_number()));
            holder.receiveTime.setText(String.format(context.getString(R.string.collect_delivery_receive_time), data.getReceive_time()));
            holder.remarks.setText(String.format(context.getString(R.string.collect_delivery_remarks), data.getRemarks()));
            holder.company.setText(String.format(context.getString(R.string.collect_delivery_company), data.getCompany()));
            // The delivery type row shows a fixed label string rather than a field of the record,
            // and acts as a link that opens the contact details.
            String address = context.getString(R.string.collect_delivery_delivery_type);
            holder.deliveryType.setText(address);
            // Splits the label at the first full-width colon: the part up to and including the
            // colon gets one color and the rest gets another. For a label "AB：CD", pos is 2, so
            // [0,3) and [3,5) are colored separately.
            int pos = address.indexOf("：");
            SpannableString ss = new SpannableString(address);
            ForegroundColorSpan span1 = new ForegroundColorSpan(context.getResources().getColor(R.color.new_black_color49));
            ss.setSpan(span1, 0, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span1 = new ForegroundColorSpan(context.getResources().getColor(R.color.nav_orange_color));
            ss.setSpan(span1, pos + 1, address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.deliveryType.setText(ss);
            holder.deliveryType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    // Builds the detail rows from this row's record and shows them in the contact
                    // dialog.
                    List<ContactData> contactDatas = buildDetailItems(data);
                    ShowTelDialog showTelDialog = new ShowTelDialog(getActivity(), R.style.AppDialogStyle, new ShowTelDialog.OnPhoneClickListener() {
                        @Override
                        public void onPhoneSelected(String phone) {

                        }
                    });
                    showTelDialog.setData(contactDatas, "查看配送");
                    showTelDialog.show();
                }
            });
            holder.deliveryNumber.setText(String.format(context.getString(R.string.collect_delivery_delivery_number), data.getDeliver_number()));
            holder.deliveryTime.setText(String.format(context.getString(R.string.collect_delivery_deilvery_time), data.getDeliver_time()));
            holder.returnNumber.setText(String.format(context.getString(R.string.collect_delivery_return_number), data.getReturn_number()));
            holder.returnTime.setText(String.format(context.getString(R.string.collect_delivery_return_time), data.getReturn_time()));
            holder.statusName.setText(String.format(context.getString(R.string.collect_delivery_status_name), data.getTypename()));

            // Picks which rows and buttons show by the record's page show type, setting each view
            // explicitly because the row may be recycled from a record of another type. Types 1
            // and 5 hide all detail rows; type 1 offers complete-collect and reject, and type 5
            // shows no buttons.
            if (data.getPage_show_type() == 1 || data.getPage_show_type() == 5) {
                holder.receiveNumber.setVisibility(View.GONE);
                holder.receiveTime.setVisibility(View.GONE);
                holder.remarks.setVisibility(View.GONE);
                holder.company.setVisibility(View.GONE);
                holder.deliveryType.setVisibility(View.GONE);
                holder.deliveryNumber.setVisibility(View.GONE);
                holder.deliveryTime.setVisibility(View.GONE);
                holder.returnNumber.setVisibility(View.GONE);
                holder.returnTime.setVisibility(View.GONE);
                holder.statusName.setVisibility(View.GONE);
                if (data.getPage_show_type() != 1) {
                    holder.topButton.setVisibility(View.GONE);
                    holder.centerButton.setVisibility(View.GONE);
                    holder.bottomButton.setVisibility(View.GONE);
                } else {
                    holder.topButton.setVisibility(View.VISIBLE);
                    holder.centerButton.setVisibility(View.VISIBLE);
                    holder.bottomButton.setVisibility(View.GONE);
                    holder.topButton.setText(context.getString(R.string.collect_delivery_complete_collect));
                    holder.centerButton.setText(context.getString(R.string.collect_delivery_reject));
                }

            } else if (data.getPage_show_type() == 2) {
                // Type 2 reuses the receive number and time rows to show the delivery number and
                // time, overwriting the text set above, and shows all three buttons.
                holder.receiveNumber.setVisibility(View.VISIBLE);
                holder.receiveTime.setVisibility(View.VISIBLE);
                holder.remarks.setVisibility(View.VISIBLE);
                holder.company.setVisibility(View.VISIBLE);
                holder.deliveryType.setVisibility(View.VISIBLE);
                holder.deliveryNumber.setVisibility(View.GONE);
                holder.deliveryTime.setVisibility(View.GONE);
                holder.returnNumber.setVisibility(View.GONE);
                holder.returnTime.setVisibility(View.GONE);
                holder.statusName.setVisibility(View.GONE);
                holder.topButton.setVisibility(View.VISIBLE);
                holder.centerButton.setVisibility(View.VISIBLE);
                holder.bottomButton.setVisibility(View.VISIBLE);
                holder.receiveNumber.setText(String.format(context.getString(R.string.collect_delivery_delivery_number), data.getDeliver_number()));
                holder.receiveTime.setText(String.format(context.getString(R.string.collect_delivery_deilvery_time), data.getDeliver_time()));
                holder.topButton.setText(context.getString(R.string.collect_delivery_complete_delivery));
                holder.centerButton.setText(context.getString(R.string.collect_delivery_cancel_collect));
                holder.bottomButton.setText(context.getString(R.string.collect_delivery_collect_return));
            } else if (data.getPage_show_type() == 3) {
                holder.receiveNumber.setVisibility(View.VISIBLE);
                holder.receiveTime.setVisibility(View.VISIBLE);
                holder.remarks.setVisibility(View.VISIBLE);
                holder.company.setVisibility(View.VISIBLE);
                holder.deliveryType.setVisibility(View.VISIBLE);
                holder.deliveryNumber.setVisibility(View.VISIBLE);
                holder.deliveryTime.setVisibility(View.VISIBLE);
                holder.returnNumber.setVisibility(View.GONE);
                holder.returnTime.setVisibility(View.GONE);
                holder.statusName.setVisibility(View.GONE);
                holder.topButton.setVisibility(View.VISIBLE);
                holder.centerButton.setVisibility(View.VISIBLE);
                holder.bottomButton.setVisibility(View.GONE);
                holder.topButton.setText(context.getString(R.string.collect_delivery_customer_return));
                holder.centerButton.setText(context.getString(R.string.collect_delivery_cancel_delivery));
            } else if (data.getPage_show_type() == 4 || data.getPage_show_type() == 0) {
                // Types 4 and 0 show every detail row and only the top button, labelled cancel
                // return.
                holder.receiveNumber.setVisibility(View.VISIBLE);
                holder.receiveTime.setVisibility(View.VISIBLE);
                holder.remarks.setVisibility(View.VISIBLE);
                holder.company.setVisibility(View.VISIBLE);
                holder.deliveryType.setVisibility(View.VISIBLE);
                holder.deliveryNumber.setVisibility(View.VISIBLE);
                holder.deliveryTime.setVisibility(View.VISIBLE);
                holder.returnNumber.setVisibility(View.VISIBLE);
                holder.returnTime.setVisibility(View.VISIBLE);
                holder.statusName.setVisibility(View.VISIBLE);
                holder.topButton.setVisibility(View.VISIBLE);
                holder.centerButton.setVisibility(View.GONE);
                holder.bottomButton.setVisibility(View.GONE);
                holder.topButton.setText(context.getString(R.string.collect_delivery_cancel_return));
            }

            // Listeners are set on every bind, replacing any left from the view's previous record.
            // Clicks are dropped whenever AppUtils.tryAcquireClick() returns false.
            holder.topButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    //1收货 2配送 3退货
                    int page_show_type = data.getPage_show_type();
                    // Types 1 to 3 open the input dialog for that action, and its confirm goes
                    // through handleAction with the type the dialog reports.
                    if (page_show_type == 1 || page_show_type == 2 || page_show_type == 3) {
                        CollectDeliveryDialog collectDialog = new CollectDeliveryDialog(getActivity(), R.style.AppDialogStyle, new CollectDeliveryDialog.CollectDeliveryListener() {
                            @Override
                            public void onConfirm(CollectDeliveryData data, String number, String time, String remarks, int actionType) {
                                handleAction(data, number, time, remarks, actionType);
                            }
                        });
                        collectDialog.bindData(data, page_show_type);
                        collectDialog.show();
                    }

                    // Type 4 asks for confirmation and then cancels the return; onLeftClick does
                    // nothing here.
                    if (page_show_type == 4) {
                        TipDialog tipDialog = new TipDialog(getActivity(), R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
                            @Override
                            public void onLeftClick() {

                            }

                            @Override
                            public void onRightClick() {
                                backReturn(data.getId());
                            }
                        });
                        tipDialog.setTitle(getString(R.string.cancel_return_tip))
                                .setMessage(getString(R.string.cancel_return_if_confirm))
                                .setLeftText(getString(R.string.str_colse_space))
                                .setRightText(getString(R.string.str_ok_space)).show();
                    }
                }
            });
            holder.centerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    // The center button cancels the current step after confirmation: type 1
                    // rejects the collection, type 2 cancels the receipt and type 3 cancels the
                    // delivery.
                    int page_show_type = data.getPage_show_type();
                    if (page_show_type == 1) {
                        TipDialog tipDialog = new TipDialog(getActivity(), R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
                            @Override
                            public void onLeftClick() {

                            }

                            @Override
                            public void onRightClick() {
                                // 拒绝取货
                                cancelReceive(data.getId());
                            }
                        });
                        tipDialog.setTitle(getString(R.string.reject_collect_tip))
                                .setMessage(getString(R.string.reject_collect_if_confirm))
                                .setLeftText(getString(R.string.str_colse_space))
                                .setRightText(getString(R.string.str_ok_space)).show();
                    }

                    if (page_show_type == 2) {
                        TipDialog tipDialog = new TipDialog(getActivity(), R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
                            @Override
                            public void onLeftClick() {

                            }

                            @Override
                            public void onRightClick() {
                                backReceive(data.getId());
                            }
                        });
                        tipDialog.setTitle(getString(R.string.cancel_collect_tip))
                                .setMessage(getString(R.string.cancel_collect_if_confirm))
                                .setLeftText(getString(R.string.str_colse_space))
                                .setRightText(getString(R.string.str_ok_space)).show();

                    }

                    if (page_show_type == 3) {
                        TipDialog tipDialog = new TipDialog(getActivity(), R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
                            @Override
                            public void onLeftClick() {

                            }

                            @Override
                            public void onRightClick() {
                                backDeliver(data.getId());
                            }
                        });
                        tipDialog.setTitle(getString(R.string.cancel_delivery_tip))
                                .setMessage(getString(R.string.cancel_delivery_if_confirm))
                                .setLeftText(getString(R.string.str_colse_space))
                                .setRightText(getString(R.string.str_ok_space)).show();
                    }
                }
            });

            // Visible only on type 2 rows. It opens the input dialog bound as type 3 and sends the
            // return directly, without going through handleAction.
            holder.bottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    CollectDeliveryDialog collectDialog = new CollectDeliveryDialog(getActivity(), R.style.AppDialogStyle, new CollectDeliveryDialog.CollectDeliveryListener() {
                        @Override
                        public void onConfirm(CollectDeliveryData data, String number, String time, String remarks, int actionType) {
                            returnProduct(data.getId(), number, time, remarks);
                        }
                    });
                    collectDialog.bindData(data, 3);
                    collectDialog.show();
                }
            });
            return convertView;
        }

        /**
         * Caches the row's text views so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {
            public TextView orderId;
            public TextView definedId;
            public TextView proName;
            public TextView applyNumber;
            public TextView userName;
            public TextView receiveNumber;
            public TextView receiveTime;
            public TextView remarks;
            public TextView company;
            public TextView deliveryType;
            public TextView deliveryNumber;
            public TextView deliveryTime;
            public TextView returnNumber;
            public TextView returnTime;
            public TextView statusName;
            public TextView topButton;
            public TextView centerButton;
            public TextView bottomButton;
        }
    }
}
