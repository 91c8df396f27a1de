/*
 * Shows a paged list of shop orders in a pull-to-refresh list and lets the user open an order's
 * detail or contact its customer. Each request to "order/index" asks for page pageIndex + 1 with
 * the current choice type. It appends the returned rows to the orders list that the inner adapter
 * also holds. The server's page_count and page_index then decide whether pull-up loading stays on.
 * Scrolling near the bottom and pulling up both load the next page, while pulling down clears the
 * list and starts again at page 1. The loading flag keeps requests from overlapping, and
 * loadingMore keeps the scroll trigger from firing twice. Tapping a row fetches "order/detail" and
 * opens ShopOrdersRecordDetailActivity.
 */
package cn.bribetec.mby.frames.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpRequestSender;
import cn.bribetec.mby.common.JsonApiClient;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.common.ShopJsonBuilder;
import cn.bribetec.mby.controls.RCImageView;
import cn.bribetec.mby.data.ContactData;
import cn.bribetec.mby.data.ShopOrdersDetailRecordData;
import cn.bribetec.mby.data.ShopOrdersRecordData;
import cn.bribetec.mby.dialog.ShowTelDialog;
import cn.bribetec.mby.frames.ShopOrdersRecordDetailActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopOrdersRecordFragment extends UMBaseFragment
{
    private static int sCounter = 0;
    private PullToRefreshListView listView;
    //分页相关参数
    private int choiceType;
    /**
     * Set through setPendingLoad; if true when the fragment attaches, onAttach loads once and then
     * clears it.
     */
    private boolean pendingLoad = false;
    /**
     * True from the moment a list request is sent until a callback runs while isAlive() holds;
     * while it is true, loadOrders only ends the refresh animation and refreshOrders does nothing.
     */
    private boolean loading = false;
    private boolean hasLoaded = false;
    /**
     * Set by the scroll trigger and cleared at the start of every list callback, so onScroll does
     * not start a second page load while one is in flight.
     */
    private boolean loadingMore = false;
    private ShopOrdersRecordAdapter adapter;
    /**
     * The same list object is handed to the adapter, so appending here and calling
     * notifyDataSetChanged is enough to update the rows.
     */
    private List<ShopOrdersRecordData> orders = new ArrayList<ShopOrdersRecordData>();
    /**
     * Last page index reported by the server; 0 means nothing has loaded yet, so the next request
     * asks for page 1.
     */
    private int pageIndex = 0;
    private int lastIndex = 0;
    /**
     * Starts at Integer.MAX_VALUE so that pageIndex >= pageCount is false before the first
     * response and scroll loading is allowed.
     */
    private int pageCount = Integer.MAX_VALUE;
    /**
     * Stores the server's paging values and picks the pull mode: on the last page only pull-down
     * refresh remains, otherwise both directions work. For example, page_count 3 with page_index 3
     * gives PULL_FROM_START, and page_index 2 gives BOTH.
     */
    private void updatePageState(int pageCount, int pageIndex)
    {
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
        if (this.pageIndex >= this.pageCount)
        {
            this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        else
        {
            this.listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }
    /**
     * Builds the list view in code, attaches the adapter, and wires the scroll, pull and
     * item-click handlers that drive paging and navigation.
     */
    private void initListView()
    {
        listView = new PullToRefreshListView(this.getActivity());
        int normalDivide = this.getResources().getDimensionPixelSize(R.dimen.normal_divide);
        listView.setPadding(normalDivide, normalDivide, normalDivide, normalDivide);
        // A transparent divider whose height is normal_divide leaves an empty gap of that size
        // between order cards.
        listView.getRefreshableView().setDivider(new ColorDrawable(this.getResources().getColor(R.color.transparent)));
        listView.getRefreshableView().setDividerHeight(normalDivide);
        listView.getRefreshableView().setVerticalScrollBarEnabled(false);

        adapter = new ShopOrdersRecordAdapter(this.getActivity(), this.orders);
        listView.setAdapter(adapter);
        // PauseOnScrollListener pauses image loading while the list scrolls or flings (the two
        // true flags) and passes each scroll event on to the inner listener below.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true, new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Locks on the fragment so that checking and setting loadingMore happen as one
                // step.
                synchronized (ShopOrdersRecordFragment.this)
                {
                    if (pageIndex >= pageCount)
                    {
                        return;
                    }
                    //滚动接近底部时，加载下一页订单
                    boolean loadingContinue = false;
                    // Needs firstVisibleItem > 0, so a list that has not been scrolled past its
                    // first row never triggers a load by itself.
                    if (!loadingMore && firstVisibleItem > 0 && totalItemCount > 0)
                    {
                        // Loads when the last visible row is within four rows of the end; for
                        // example, first 10, visible 6 and total 20 gives 10 + 6 + 4 = 20 >= 20,
                        // so the next page loads.
                        if ((firstVisibleItem + visibleItemCount + 4) >= totalItemCount)
                        {
                            loadingContinue = true;
                        }
                    }
                    if (loadingContinue)
                    {
                        loadingMore = true;
                        loadOrders(getActivity(), true);
                    }
                }
            }
        }));
        // Pulling stays disabled until the first response reaches updatePageState and picks a
        // mode.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Pull-down starts over from page 1 and discards the loaded rows.
                refreshOrders();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Pull-up asks for the next page in the same way as the scroll trigger, but
                // without setting loadingMore.
                loadOrders(getActivity(), true);
            }
        });
        ILoadingLayout layoutProxy = listView.getLoadingLayoutProxy();
        layoutProxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        layoutProxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        layoutProxy.setReleaseLabel(getString(R.string.PULL_RELEASE));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(!AppUtils.tryAcquireClick()){
                    return;
                }
                // The pull-to-refresh list puts its loading header at position 0, so adapter rows
                // are offset by one.
                long orderId = orders.get(position - 1).getOrderid();
                loadOrderDetail(orderId);
            }
        });
    }
    /*
    获取订单详情并打开详情页
     */
    private void loadOrderDetail(long orderId)
    {
        // The order-id JSON built here is turned into a map by Gson, and that map becomes the
        // request parameters for "order/detail".
        String reqJson = ShopJsonBuilder.buildOrderIdJson(orderId);

        Gson gson = new Gson();
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap = gson.fromJson(reqJson.toString(), dataMap.getClass());

        HttpRequestSender requestSender = new HttpRequestSender(dataMap, "order/detail", "get", true,
                new JsonApiClient.LegacyJsonCallback()
                {
                    @Override
                    public void onFailure(int statusCode)
                    {
                        //访问网络失败
                        NavigationHelper.startNetErrorForResult(getActivity());
                    }

                    @Override
                    public void onDataError(int errorCode, String errorMsg)
                    {
                        //操作失败
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int resultCode, String resultMsg, Object retData)
                    {
                        //操作成功
                        try
                        {
                            JSONObject orderJSON = (JSONObject) retData;
                            // The detail response is parsed into a full record and passed to the
                            // detail activity as the "BD_SHOP_ORDER_RECORD_DATA" extra.
                            ShopOrdersRecordData orderRecord = new ShopOrdersRecordData(orderJSON);
                            Intent intent = new Intent(getActivity(), ShopOrdersRecordDetailActivity.class);
                            intent.putExtra("BD_SHOP_ORDER_RECORD_DATA", orderRecord);
                            startActivityForResult(intent, 600);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
        requestSender.sendRequest(getActivity(), "get");
    }
    /**
     * Builds the four contact rows shown by the "contact customer" dialog: company, customer name,
     * phone and address. The phone row fills its number through setTel instead of setValue.
     */
    public List<ContactData> buildDetailRows(ShopOrdersRecordData shopOrderData)
    {
        List<ContactData> rows = new ArrayList<ContactData>();
        ContactData orderCom_Row = new ContactData();
        orderCom_Row.setName(this.getResources().getString(R.string.shop_order_record_company));
        orderCom_Row.setValue(shopOrderData.getCompany());
        rows.add(orderCom_Row);

        ContactData orderCus_Row = new ContactData();
        orderCus_Row.setName(this.getResources().getString(R.string.shop_order_record_cusname));
        orderCus_Row.setValue(shopOrderData.getCusname());
        rows.add(orderCus_Row);

        ContactData orderTel_Row = new ContactData();
        orderTel_Row.setName(this.getResources().getString(R.string.shop_order_record_tel));
        orderTel_Row.setTel(shopOrderData.getPhone());
        rows.add(orderTel_Row);

        ContactData orderAddr_Row = new ContactData();
        orderAddr_Row.setName(this.getResources().getString(R.string.shop_order_record_address));
        orderAddr_Row.setValue(shopOrderData.getAddr());
        rows.add(orderAddr_Row);
        return rows;
    }

    /**
     * Sends a list request only when no orders are loaded yet or bRequestUpdate is true; otherwise
     * it just ends the refresh animation. A call with false and a non-empty list, as from
     * onAttach, therefore does nothing.
     */
    public void loadOrders(Context context, final boolean bRequestUpdate)
    {
        if (orders.size() == 0 || bRequestUpdate)
        {
            if (loading)
            {
                // onAttach can call this before onCreateView has built listView, which is why
                // every access here and in the callbacks checks it for null.
                if (listView != null)
                {
                    listView.onRefreshComplete();
                }
                return;
            }
            // The flag is set before sending, so a second call made before any callback returns
            // early.
            loading = true;

            // After refreshOrders has reset pageIndex to 0 this asks for page 1; after a response
            // it asks for the page after the one the server last reported.
            String reqJson = ShopJsonBuilder.buildChoiceTypeJson(this.pageIndex + 1, this.choiceType);
            Gson gson = new Gson();
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap = gson.fromJson(reqJson.toString(), dataMap.getClass());
            HttpRequestSender requestSender = new HttpRequestSender(dataMap, "order/index", "get", true,
                    new JsonApiClient.LegacyJsonCallback()
                    {
                        @Override
                        public void onFailure(int statusCode)
                        {
                            // loadingMore is cleared whether or not the fragment is still alive,
                            // but loading is cleared only inside the isAlive() branch.
                            loadingMore = false;
                            //网络错误
                            if (listView != null)
                            {
                                listView.onRefreshComplete();
                            }

                            if (isAlive())
                            {
                                loading = false;
                                NavigationHelper.startNetErrorForResult(getActivity());
                            }
                        }

                        @Override
                        public void onDataError(int errorCode, String errorMsg)
                        {
                            loadingMore = false;
                            if (listView != null)
                            {
                                listView.onRefreshComplete();
                            }

                            if (isAlive())
                            {
                                loading = false;
                                //操作失败
                                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onSuccess(int resultCode, String resultMsg, Object retData)
                        {
                            loadingMore = false;
                            if (listView != null)
                            {
                                listView.onRefreshComplete();
                            }

                            if (isAlive())
                            {
                                loading = false;
                                hasLoaded = true;
                                //操作成功
                                try
                                {
                                    JSONObject ordersRecordObj = (JSONObject) retData;
                                    // The server's page values replace the local ones, and the
                                    // next request is built from them.
                                    int pageCount = ordersRecordObj.getInt("page_count");
                                    int pageIndex = ordersRecordObj.getInt("page_index");
                                    updatePageState(pageCount, pageIndex);

                                    JSONArray ordersArray = ordersRecordObj.getJSONArray("list");
                                    for (int i = 0; i < ordersArray.length(); i++)
                                    {
                                        JSONObject ordersObj = ordersArray.getJSONObject(i);
                                        // Rows are appended, never replaced; refreshOrders is what
                                        // clears the list before page 1 is loaded again.
                                        orders.add(new ShopOrdersRecordData(ordersObj));
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            requestSender.sendRequest(getActivity(), "get");
        }
        else
        {
            if (listView != null)
            {
                listView.onRefreshComplete();
            }
        }
    }

    /**
     * Call this before the fragment attaches to defer the first load to onAttach.
     */
    public void setPendingLoad(boolean pendingLoad)
    {
        this.pendingLoad = pendingLoad;
    }

    public void setChoiceType(int choiceType)
    {
        this.choiceType = choiceType;
    }

    /**
     * Does nothing while a request is in flight. Otherwise it resets the page index, empties the
     * shared list, redraws (the adapter is null before onCreateView) and requests page 1.
     * pageCount is left alone until the response updates it.
     */
    public void refreshOrders()
    {
        if (loading)
        {
            return;
        }
        this.pageIndex = 0;
        this.orders.clear();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        loadOrders(getActivity(), true);

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (pendingLoad)
        {
            // With false, this loads only when the order list is still empty.
            loadOrders(activity, false);
            pendingLoad = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A new list view and adapter are built each time the view is created, wrapping the same
        // orders list.
        this.initListView();
        return listView;
    }

    /**
     * Renders one card per order: header fields, one inflated row per product line, and a total
     * line.
     */
    private class ShopOrdersRecordAdapter extends BaseAdapter
    {

        private Context context;
        private List<ShopOrdersRecordData> orders;
        private DisplayImageOptions imageOptions;
        private ImageLoader imageLoader;

        public ShopOrdersRecordAdapter(Context context, List<ShopOrdersRecordData> orders)
        {
            this.context = context;
            this.orders = orders;

            //加载中、加载失败时显示的默认图片
            imageOptions = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.img_loading)
                    .showImageOnFail(R.drawable.img_error)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            imageLoader = ImageLoader.getInstance();
        }

        @Override
        public int getCount()
        {
            return orders.size();
        }

        @Override
        public Object getItem(int position)
        {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The list position serves as the item ID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ShopOrdersRecordData data = orders.get(position);
            // Views are inflated only once per recycled row, and the holder caches their lookups
            // through the tag.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.item_shop_orders_record, parent, false);
                ShopOrdersRecordViewHolder holder = new ShopOrdersRecordViewHolder();
                holder.shopName = (TextView) convertView.findViewById(R.id.tv_orders_shop);
                holder.serviceText = (TextView) convertView.findViewById(R.id.tv_shop_service);
                holder.dateText = (TextView) convertView.findViewById(R.id.tv_orders_date);
                holder.rightText1 = (TextView) convertView.findViewById(R.id.tv_orders_right1);
                holder.rightText2 = (TextView) convertView.findViewById(R.id.tv_orders_right2);
                holder.payTypeText = (TextView) convertView.findViewById(R.id.tv_orders_right_paytype);
                holder.productsLayout = (UILinearLayout) convertView.findViewById(R.id.ll_orders_inner);
                holder.totalText = (TextView) convertView.findViewById(R.id.tv_orders_total1);
                convertView.setTag(holder);
            }
            final ShopOrdersRecordViewHolder viewHolder = (ShopOrdersRecordViewHolder) convertView.getTag();

            viewHolder.shopName.setText(data.getCusname());
            viewHolder.serviceText.setText(context.getString(R.string.str_contact_customer));
            // The listener is set again on every bind so that it captures this row's data and not
            // that of a recycled row.
            viewHolder.serviceText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(!AppUtils.tryAcquireClick()){
                        return;
                    }
                    List<ContactData> contacts = buildDetailRows(data);
                    ShowTelDialog showTelDialog = new ShowTelDialog(getActivity(), R.style.AppDialogStyle, new ShowTelDialog.OnPhoneClickListener()
                    {
                        @Override
                        public void onPhoneSelected(String tel)
                        {

                        }
                    });
                    showTelDialog.setData(contacts, "联系客户");
                    showTelDialog.show();
                }
            });
            String orderDateTime = data.getOrderdate();
            // Keeps only the text before the first space of the order date-time, so the value must
            // contain a space.
            String orderDate = orderDateTime.substring(0, orderDateTime.indexOf(" "));
            viewHolder.dateText.setText(orderDate);
            viewHolder.rightText1.setText(AppUtils.getDeliveryText(context, data.getDeliver_type()));
            viewHolder.rightText2.setText(data.getOrderTypeName());
            viewHolder.payTypeText.setText(data.getPayTypeName());

            // A recycled row still holds the previous order's product views, so they are removed
            // before the current ones are added.
            viewHolder.productsLayout.removeAllViews();
            List<ShopOrdersDetailRecordData> details = data.getOrderdetail();
            for (int i = 0; i < details.size(); i++)
            {
                ShopOrdersDetailRecordData detail = details.get(i);
                UIRelativeLayout productLayout = (UIRelativeLayout) LayoutInflater.from(context).inflate(R.layout.item_shop_orders_record_prodcut, viewHolder.productsLayout, false);
                productLayout.getUIAttr().updateViewLayoutAttrs(productLayout);
                viewHolder.productsLayout.addView(productLayout);

                TextView proTitle = (TextView) productLayout.findViewById(R.id.tv_product_title);
                proTitle.setText(detail.getProname());

                TextView proNo = (TextView) productLayout.findViewById(R.id.tv_product_definedid);
                proNo.setText(detail.getDefinedid() + "");

                TextView proPrice = (TextView) productLayout.findViewById(R.id.tv_product_price);
                SpannableString priceText = new SpannableString(String.format(getString(R.string.product_price_fmt1),
                        AppUtils.formatTwoDecimals(detail.getPrice())));
                // The scaled normal text size is computed again for each product row.
                int middleTextSize = NumberUtils.roundToInt(
                        UIAttr.getUIScale(getResources().getString(R.string.normal_text_size)));
                // Applies the normal size to characters 1 through length-3 and leaves the first
                // character and the last two at the view's default size. For example, a formatted
                // text 8 characters long gets the span on indices 1 to 5.
                priceText.setSpan(new AbsoluteSizeSpan(middleTextSize), 1,
                        priceText.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                proPrice.setText(priceText);

                TextView proKnitNum = (TextView) productLayout.findViewById(R.id.tv_product_count);
                proKnitNum.setText(String.format(getString(R.string.product_knit_num_fmt),
                        AppUtils.formatOneDecimal(detail.getNumber()), detail.getUnit_name()));

                RCImageView proImg = (RCImageView) productLayout.findViewById(R.id.iv_product_preview);
                int radius = context.getResources().getDimensionPixelSize(R.dimen.normal_radius);
                // Passes the same radius for all four corners, joined by "|", together with the
                // white color.
                proImg.setCornerRadii(
                        radius + "|" + radius + "|" + radius + "|" + radius,
                        context.getResources().getColor(R.color.white));
                String url = detail.getImg();
                // The adapter's options show img_loading while the image loads and img_error if it
                // fails, cache it on disc and decode it as RGB_565.
                imageLoader.displayImage(url, proImg, imageOptions, AppUtils.getImageListener());
            }

            // The total line shows the number of product lines and the order's total amount with
            // two decimals.
            viewHolder.totalText.setText(String.format(getString(R.string.str_order_total_fmt1),
                    String.valueOf(details.size()), AppUtils.formatTwoDecimals(data.getTotalOrderMoney())));
            return convertView;
        }

        private class ShopOrdersRecordViewHolder
        {
            public TextView shopName;
            public TextView serviceText;
            public TextView dateText;
            public TextView rightText1;
            public TextView rightText2;
            public TextView payTypeText;
            public UILinearLayout productsLayout;
            public TextView totalText;
        }
    }
}
