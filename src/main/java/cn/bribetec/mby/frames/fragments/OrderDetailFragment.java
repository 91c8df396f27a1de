/*
 * Shows one order in detail and drives what the user can do with it: pay, cancel, confirm receipt,
 * change the order, rate it, read bank transfer details, or call the shop. onCreateView takes the
 * order handed in through getData, builds the header once, draws the product rows and price
 * summary in bindOrder, and sets the bottom action bar in refreshOperateButtons. Every action is a
 * DataRequester call, and most successful ones end in loadOrderDetail, which swaps the order field
 * for fresh server data and redraws rows and buttons. Payment goes through confirmPayment and then
 * payByType, using the payment kind the pay popup stored in payType. A confirmed payment leads to
 * scheduleStatusPoll, which posts delayed messages to PayHandler that call pollPayResult until the
 * server confirms or the poll budget runs out.
 */
package cn.bribetec.mby.frames.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.common.WxPayHelper;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.BankCardData;
import cn.bribetec.mby.data.ContactData;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.OrderData;
import cn.bribetec.mby.data.OrderDetailData;
import cn.bribetec.mby.data.ShopEntry;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.dialog.ShopServiceDialog;
import cn.bribetec.mby.frames.OrdersActivity;
import cn.bribetec.mby.frames.ProductOptionsPopup;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.alipay.sdk.app.PayTask;
import com.quabevik.libmarsview.MarsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds its state in fields shared by the request callbacks. order is the order every request URL
 * is built from, operateAction decides what the main button does, and payType is the chosen
 * payment kind. loadingDialog, pollCount, pollDelay and pendingPay track payment polling.
 */
public class OrderDetailFragment extends UMBaseFragment {

    /**
     * Set from getActivity() at the start of onCreateView. bindOrder and showShopServiceDialog
     * read strings through it, so both need the view to have been created first.
     */
    private Context context;

    /**
     * Starts as the OrderData from getData() in initData, and each successful loadOrderDetail
     * replaces it with a new object. Anything that captured the old object keeps pointing at the
     * old data.
     */
    private OrderData order;
    /**
     * Holds the option TextViews of the rows on screen, in row order. bindOrder clears it together
     * with the row container and adds exactly one view per row, so a view's index here equals its
     * row index in getOrderDetail().
     */
    private ArrayList<View> itemViews;
    /**
     * Created empty in initData. parseBankInfo fills it once loadBankInfo answers. Until then
     * showBankCardPopup shows whatever the fresh BankCardData holds.
     */
    private BankCardData bankCard;

    private PullToRefreshScrollView refreshView;

    /**
     * Holds the number picked in the service dialog so that onRequestPermissionsResult can still
     * dial it after the CALL_PHONE request (10111) comes back.
     */
    private String shopPhone = "";

    /**
     * Shared by the polling and the WeChat paths. null means no dialog is showing. Each path
     * dismisses the dialog and sets this back to null, so the next scheduleStatusPoll or
     * payByWeChat creates a new one.
     */
    private LoadingDialog loadingDialog;

    // operate button actions
    private final int actionOne = 1;
    private final int actionTwo = 2;
    private final int actionThree = 3;
    private final int actionFour = 4;
    private final int actionFive = 5;

    /**
     * Set by refreshOperateButtons from the order status and read by the tv_order_operate click. 1
     * opens the pay popup, 2 confirms receipt, 3 opens OrderRateFragment, 4 runs rateOrder and 5
     * shows the bank card popup. It stays 0 until one of these is set, and then 0 matches no
     * branch.
     */
    private int operateAction = 0;

    /**
     * Becomes true after the first successful loadOrderDetail. The back button attaches
     * BD_ORDER_DATA to its result only when this is true.
     */
    private boolean orderLoaded;

    /**
     * A Boolean true passed in reloads the current order from the server. Any other value only
     * goes to the base class.
     */
    @Override
    public void onReceiveData(Object v) {
        super.onReceiveData(v);
        if(v instanceof Boolean && (Boolean) v) {
            loadOrderDetail(order.getOrderId());
        }
    }

    /**
     * Fetches the order by id. Every outcome first ends the pull-to-refresh spinner, so a refresh
     * never hangs. Cancel, receipt, modify-cancel, polling and the payByBaiLiao callbacks all
     * reuse this to redraw the screen after they change the order.
     */
    private void loadOrderDetail(long orderId) {
        String url = HttpModule.buildOrderDetail(orderId);

        DataRequester requester = new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
                refreshView.onRefreshComplete();
            }

            @Override
            public void onFailure(int errorNo) {
                refreshView.onRefreshComplete();
                // Opens the network error screen for a result. The screen is not redrawn, so it
                // keeps showing the last data it had.
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String message) {
                refreshView.onRefreshComplete();
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String message, Object content) {
                refreshView.onRefreshComplete();
                // Replaces order with the fresh data.
                order = new OrderData((JSONObject) content);
                bindOrder(order);
                refreshOperateButtons();
                // Set only after binding succeeds, so the back button never returns an order that
                // could not be drawn.
                orderLoaded = true;
            }
        });
        requester.requestWhenOnline(getActivity());
    }

    /**
     * Set in onCreateView before the first bindOrder and shared by every product row for thumbnail
     * loading.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Fills the status line, order number, time, shop name, shop service link, one inflated row
     * per product and the price summary. Rows are inflated fresh on each call, so visibility
     * changes and strike-through flags from an earlier bind never carry over. The header above the
     * rows is not touched here.
     */
    private void bindOrder(final OrderData details) {

        TextView statusTextView = (TextView) findChildView(R.id.tv_order_status);
        statusTextView.setText(String.format(getString(R.string.str_order_paytype_status_fmt), details.getOrderStatusDesc(), details.getPaytypeStatusDesc()));

        TextView orderNoTextView = (TextView) findChildView(R.id.tv_order_no);
        orderNoTextView.setText(String.format(getString(R.string.str_order_no_fmt), String.valueOf(details.getOrderId())));

        TextView orderTimeTextView = (TextView) findChildView(R.id.tv_order_time);
        orderTimeTextView.setText(String.format(getString(R.string.str_order_time_fmt), details.getOrderDate()));

        // shop name
        TextView view = (TextView) findChildView(R.id.tv_order_shopname);
        view.setText(details.getShopName());

        // shop service
        final TextView shopServiceView = (TextView) findChildView(R.id.tv_order_shop_service);

        // A shop id of 0 labels the link as customer service, and any other id labels it as shop
        // service. For example, id 0 shows str_custom_service and id 42 shows str_shop_service.
        if (Integer.parseInt(String.valueOf(details.getBelongShopId())) == 0){
            shopServiceView.setText(context.getString(R.string.str_custom_service));
        }else{
            shopServiceView.setText(context.getString(R.string.str_shop_service));
        }

        // Captured as a String because loadShopService and showShopServiceDialog turn it back into
        // a number with Integer.parseInt to pick the title and flag.
        final String belongShopId = String.valueOf(details.getBelongShopId());
        shopServiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When AppUtils.tryAcquireClick() refuses the click, the handler returns without a
                // request. The same guard opens most click handlers in this class.
                if(!AppUtils.tryAcquireClick())
                    return;
                loadShopService(belongShopId);
            }
        });

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // product list
        LinearLayout container = (LinearLayout) findChildView(R.id.ll_order_detail_inner);
        // The container and itemViews are emptied together. Otherwise the option-click lookup by
        // itemViews.indexOf would point at rows from an earlier bind.
        container.removeAllViews();
        itemViews.clear();

        // Counts the rows whose getTiaoNumber() is above zero. The total-price line uses it to
        // pick the product_price_fmt1_about format while the order is not yet checked.
        int ck_i = 0; // 计数器,有几个按匹的

        if (details != null) {
            for (int i = 0; i < details.getOrderDetail().size() ; i++) {
                // The same list element is read under two static types: product for the OptionData
                // fields (name, price, number, image) and zdata for the OrderDetailData fields
                // (piece count, unit, sample-cut data).
                final OptionData product = details.getOrderDetail().get(i);

                final OrderDetailData zdata = details.getOrderDetail().get(i);

                if(zdata.getTiaoNumber()>0){
                    ck_i ++;
                }

                // padding
                final UIRelativeLayout layout = (UIRelativeLayout) inflater.inflate(R.layout.item_order_inner, container, false);
                layout.getUIAttr().updateViewLayoutAttrs(layout);
                // Clears only the left and right padding and keeps the inflated top and bottom
                // padding.
                layout.setPadding(0,layout.getPaddingTop(),0,layout.getPaddingBottom());

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!AppUtils.tryAcquireClick())
                            return;
                        // Opens the product page for this row with the captured product, not the
                        // row's current position.
                        NavigationHelper.openProductWithoutExtras(getActivity(), product,true);
                    }
                });
                container.addView(layout);

                final TextView optionView = (TextView) layout.findViewById(R.id.tv_product_option);
                optionView.setText(getString(R.string.product_options_detail));
                optionView.setVisibility(View.VISIBLE);
                optionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!AppUtils.tryAcquireClick())
                            return;
                        // Finds the row by this view's position in itemViews and reads the option
                        // from the order this bind drew the rows from.
                        OptionData item = (OptionData) details.getOrderDetail().get(itemViews.indexOf(optionView));
                        ProductOptionsPopup.showOptions(getActivity(), item, null);
                    }
                });
                // Added after its listener is set, once per loop pass. That keeps
                // indexOf(optionView) equal to i for the listener above.
                itemViews.add(optionView);

                TextView textView = (TextView) layout.findViewById(R.id.tv_product_title);
                textView.setText(product.getProName());

                textView = (TextView) layout.findViewById(R.id.tv_product_definedid);
                textView.setText(product.getDefinedId());

                textView = (TextView) layout.findViewById(R.id.tv_product_price);
                TextView tv_product_price1 = (TextView)layout.findViewById(R.id.tv_product_price1);

                // 价格的单位
                double k_price =  product.getPrice();
                // The row quantity. The sample-cut fee branches for rightsId 1 and for the
                // isNoScoreCustomer case multiply the unit fee by it.
                double k_number = product.getNumber();
                String s_price = AppUtils.formatTwoDecimals(k_price);

                SpannableString spannableString = new SpannableString(String.format(getString(R.string.product_price_fmt1),s_price));
                // The value is a scaled text size from normal_text_size, rounded to an int, and
                // AbsoluteSizeSpan uses it as a size, not as a resource id.
                int resId = NumberUtils.roundToInt(UIAttr.getUIScale(getResources().getString(R.string.normal_text_size)));
                // Resizes everything except the first character and the last two. For example,
                // with a formatted string of length 8 the span runs from index 1 up to index 6
                // (exclusive), so indices 1 to 5 are resized.
                spannableString.setSpan(new AbsoluteSizeSpan(resId), 1,spannableString.length()-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textView.setText(spannableString);

                textView = (TextView) layout.findViewById(R.id.tv_product_count);

                String s = "";
                // Rows with a piece count show that count, the number with no decimals and the
                // unit. The text uses the plain template before the order is checked and the
                // _exact template after. Rows without a piece count show the number through
                // formatOneDecimal and the unit.
                if (zdata.getTiaoNumber()>0){
                    if(!details.orderChecked()){
                        s = context.getString(R.string.product_tiao_num_fmt);
                        textView.setText(String.format(s,zdata.getTiaoNumber(),
                                AppUtils.formatNoDecimals(product.getNumber()),zdata.getUnitName()));
                    }else{
                        s = context.getString(R.string.product_tiao_num_fmt_exact);
                        textView.setText(String.format(s,zdata.getTiaoNumber(),
                                AppUtils.formatNoDecimals(product.getNumber()),zdata.getUnitName()));
                    }
                }else{
                    s = getString(R.string.product_knit_num_fmt);
                    textView.setText(String.format(s,AppUtils.formatOneDecimal(product.getNumber()),zdata.getUnitName()));
                }

                TextView tv_product_cut_fee1 = (TextView)layout.findViewById(R.id.tv_order_cfm_sample_cut_fee);
                TextView tv_product_cut_fee_delete1 = (TextView)layout.findViewById(R.id.tv_order_cfm_sample_cut_fee_delete);
                UIImageView iv_sample_image1 = (UIImageView)layout.findViewById(R.id.iv_sample_image);
                // 初始化

                //通过flag判断是 半切 全切 等
                iv_sample_image1.setVisibility(View.GONE);
                tv_product_cut_fee1.setVisibility(View.GONE); // 初始化隐藏切样费
                tv_product_cut_fee1.setVisibility(View.GONE); // 初始化隐藏切样费

                // The template takes the line total first and the per-unit fee second, in every
                // branch below.
                String s_fee1 = context.getResources().getString(R.string.product_price_fmt_sample_cut_new);
                // A value of 0 chooses the display by rightsId, and a value of 1 always shows the
                // paid fee line. Any other value leaves the fee views as set above.
                if (zdata.getIsNoScoreCustomer() == 0) {
                    if (zdata.getRightsId() == 0) {// 不切样
                        // Shows a struck-through fee only when the charged fee is 0 and the needed
                        // fee differs from it. For example, a needed fee of 1.5 and a number of 10
                        // give kprice 3.0, shown as total 30.00 and unit 3.00.
                        if (zdata.getOrderSampleCutFee() - zdata.getOrderNeedSampleCutFee() != 0 && zdata.getOrderSampleCutFee() == 0) {
                            tv_product_cut_fee1.setVisibility(View.GONE);
                            tv_product_cut_fee_delete1.setVisibility(View.VISIBLE);
                            iv_sample_image1.setVisibility(View.GONE);
                            double kprice = zdata.getOrderNeedSampleCutFee() * 2;

                            tv_product_cut_fee_delete1.setText(String.format(s_fee1, AppUtils.formatTwoDecimals(kprice * product.getNumber()), AppUtils.formatTwoDecimals(kprice)));
                            tv_product_cut_fee_delete1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间横线
                        } else {
                            tv_product_cut_fee_delete1.setVisibility(View.GONE);
                            tv_product_cut_fee1.setVisibility(View.GONE);
                            iv_sample_image1.setVisibility(View.GONE);
                        }
                    } else if (zdata.getRightsId() == 1) {// 半切要钱
                        iv_sample_image1.setVisibility(View.GONE);
                        tv_product_cut_fee1.setVisibility(View.VISIBLE);
                        tv_product_cut_fee_delete1.setVisibility(View.GONE);
                        double k_fee = zdata.getSampleCutFee();
                        double d_fee = k_number * k_fee;
                        tv_product_cut_fee1.setText(String.format(s_fee1, AppUtils.formatTwoDecimals(d_fee), AppUtils.formatTwoDecimals(k_fee)));
                    } else if (zdata.getRightsId() == 2) {//半切不要钱
                        // Shows the half-cut icon next to the fee line.
                        iv_sample_image1.setVisibility(View.VISIBLE);
                        iv_sample_image1.setBackgroundResource(R.mipmap.icon_sample_cut_half);
                        tv_product_cut_fee_delete1.setVisibility(View.GONE);
                        tv_product_cut_fee1.setVisibility(View.VISIBLE);
                        double kprice = zdata.getSampleCutFee() * 2;
                        double d_fee = zdata.getSampleCutFee() * product.getNumber();
                        tv_product_cut_fee1.setText(String.format(s_fee1, AppUtils.formatTwoDecimals(d_fee), AppUtils.formatTwoDecimals(kprice)));

                    } else if (zdata.getRightsId() == 3) {
                        iv_sample_image1.setVisibility(View.VISIBLE);
                        iv_sample_image1.setBackgroundResource(R.mipmap.icon_sample_cut_all);
                        tv_product_cut_fee1.setVisibility(View.GONE);
                        tv_product_cut_fee_delete1.setVisibility(View.VISIBLE);
                        double kprice = zdata.getOrderNeedSampleCutFee() * 2;
                        tv_product_cut_fee_delete1.setText(String.format(s_fee1, AppUtils.formatTwoDecimals(kprice * product.getNumber()), AppUtils.formatTwoDecimals(kprice)));
                        tv_product_cut_fee_delete1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间横线
                    } else {
                        tv_product_cut_fee_delete1.setVisibility(View.GONE);
                        tv_product_cut_fee1.setVisibility(View.GONE);
                        iv_sample_image1.setVisibility(View.GONE);

                    }
                }else if(zdata.getIsNoScoreCustomer() == 1){ //不积分客户
                    tv_product_cut_fee_delete1.setVisibility(View.GONE);
                    tv_product_cut_fee1.setVisibility(View.VISIBLE);
                    iv_sample_image1.setVisibility(View.GONE);
                    double k_fee = zdata.getSampleCutFee();
                    double d_fee = k_number * k_fee;
                    // Same total and per-unit calculation as the rightsId 1 branch.
                    tv_product_cut_fee1.setText(String.format(s_fee1,AppUtils.formatTwoDecimals(d_fee),AppUtils.formatTwoDecimals(k_fee)));

                }

                RoundAngleImageView imageView = (RoundAngleImageView) layout.findViewById(R.id.iv_product_preview);
                String preUrl = HttpModule.getProductSmallImageUrl(product.getFileName());
                // Loads asynchronously. The stub image shows while loading and img_error shows on
                // failure, per displayOptions.
                imageLoader.displayImage(preUrl, imageView, displayOptions, AppUtils.getImageListener());

                View lineView = layout.findViewById(R.id.line_product_bottom);
                // Only the last row gets its bottom line set to 1dp in new_line_color, which
                // closes off the list.
                if(i==details.getOrderDetail().size()-1){
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lineView.getLayoutParams();
                    lp.height = getResources().getDimensionPixelSize(R.dimen.value_1dp);
                    lineView.setLayoutParams(lp);
                    lineView.setBackgroundResource(R.color.new_line_color);
                }
            }

            // 价格
            String oldMoney = AppUtils.formatTwoDecimals(details.getOrderMoney());
            String transMoney = AppUtils.formatTwoDecimals(details.getDeliveryCost());

            // Raw amounts for the summary arithmetic below. The formatted copies above are used
            // only for display.
            double s_oldMoney = details.getOrderMoney();
            double s_discountMoney = details.getOrderDiscount();
            double s_transMoney = details.getDeliveryCost();
            double s_depositMoney = details.getOrderPay();
            double s_processMoney = details.getProcessCost();

            TextView priceView1 = (TextView) findChildView(R.id.ll_order_price1).findViewById(R.id.tv_order_price1);
            // 加工
            View parentView6 = findChildView(R.id.ll_order_price6);
            TextView priceView6 = (TextView) parentView6.findViewById(R.id.tv_order_price6);

            TextView priceView2 = (TextView) findChildView(R.id.ll_order_price2).findViewById(R.id.tv_order_price2);
            View priceItem3 = findChildView(R.id.ll_order_price3);
            TextView priceView3 = (TextView) priceItem3.findViewById(R.id.tv_order_price3);

            View priceItem4 = findChildView(R.id.ll_order_price4);
            TextView priceView4 = (TextView) priceItem4.findViewById(R.id.tv_order_price4);

            // 押金
            View priceItem5 = findChildView(R.id.ll_order_price5);
            TextView priceView0 = (TextView) priceItem5.findViewById(R.id.tv_order_should_pay);
            TextView priceView5 = (TextView) priceItem5.findViewById(R.id.tv_order_price5);

            // Before checking, the total shows the approximate format if any row is counted in
            // pieces. After checking, or with no such rows, it shows the plain price format.
            if(!details.orderChecked() && ck_i>0){
               priceView1.setText(String.format(getString(R.string.product_price_fmt1_about), oldMoney));
            }else{
               priceView1.setText(String.format(getString(R.string.product_price_fmt1), oldMoney));
            }

            // The processing-cost row appears only once the order is checked.
            if (!details.orderChecked()) {
                parentView6.setVisibility(View.GONE);
            } else {
                parentView6.setVisibility(View.VISIBLE);
                priceView6.setText(String.format(getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(s_processMoney)));
            }

            // 运费
            if (!details.orderChecked()) {
                // Before checking, the delivery cost shows the price_unknown text instead of a
                // number.
                priceView2.setText(R.string.price_unknown);
            } else {
                priceView2.setText(String.format(getString(R.string.product_price_fmt1), transMoney));
            }

            if (details.orderChecked()) {
                priceItem3.setVisibility(View.VISIBLE);

                double s_sumPrice = 0;
                // Difference between the getOrderDiscount() and getOrderMoney() amounts. For
                // example, 95 against 100 gives -5. That is shown with product_price_fmt8 as 5.00,
                // and a difference under 0.0001 in size hides the row.
                s_sumPrice = s_discountMoney - s_oldMoney;
                if (Math.abs(s_sumPrice) < 0.0001) {
                    priceItem3.setVisibility(View.GONE);
                } else {
                    if (s_sumPrice < 0) {
                        priceView3.setText(String.format(getString(R.string.product_price_fmt8), AppUtils.formatTwoDecimals(Math.abs(s_sumPrice))));
                    } else {
                        priceView3.setText(String.format(getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(s_sumPrice)));
                    }
                }

            } else {
                priceItem3.setVisibility(View.GONE);
            }


            // For example, amounts of 95 and delivery 10 give 105. Adding processing 3 gives a
            // payTotalPrice of 108.
            double paySumPrice = s_discountMoney + s_transMoney;

            double payTotalPrice = s_processMoney + paySumPrice;

            if (!details.orderChecked()) {
                priceItem4.setVisibility(View.GONE);
            } else {
                priceItem4.setVisibility(View.VISIBLE);
                // 合计是 价格总和
                priceView4.setText(String.format(getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(payTotalPrice)));
            }

            // The row for what is to be paid is hidden before checking, for order statuses 9 and
            // 11, and when paySumPrice is below 0.0001.
            if (!details.orderChecked() || details.getOrderStatus() == 9 || details.getOrderStatus() == 11 || paySumPrice < 0.0001) {
                priceItem5.setVisibility(View.GONE);
            } else {
                priceItem5.setVisibility(View.VISIBLE);
                // The label says full payment when the total matches getOrderPay() within 0.0001
                // and deposit otherwise. For example, 108 against 108 gives str_order_pay_all, and
                // 108 against 30 gives str_order_deposit.
                priceView0.setText(Math.abs(payTotalPrice - s_depositMoney) <= 0.0001 ? R.string.str_order_pay_all : R.string.str_order_deposit);

                priceView5.setText(String.format(getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(s_depositMoney)));
            }

        }
    }

    /**
     * Fetches the contact list and QR code for a shop id and opens the service dialog with them.
     * It uses fetchAndLog, so unlike the order calls it does not wait to be online.
     */
    private void loadShopService(String shopid) {
        String url = HttpModule.buildShopInformation(shopid);

        final String shopIdTr = shopid;

        DataRequester requester = new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
            }

            @Override
            public void onFailure(int errorNo) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int errorNo, String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object content) {
                // Each element of the shop_info array becomes one ContactData, in server order.
                List<ContactData> list = new ArrayList<>();
                JSONObject shop = (JSONObject) content;

                JSONArray array = shop.optJSONArray("shop_info");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);

                    ContactData data = new ContactData(json);
                    list.add(data);
                }

                String shopQrCode = shop.optString("shop_qrcode");

                // 1 for a positive shop id and 0 otherwise. showShopServiceDialog applies the same
                // rule again when it picks the title.
                int shopFlag = 0;
                if (Integer.parseInt(shopIdTr)>0){
                    shopFlag = 1;
                }

                showShopServiceDialog(shopIdTr,list,shopQrCode,shopFlag);
            }
        });
        requester.fetchAndLog();
    }

    /**
     * A positive id gives the shop service title and flag 1, and anything else gives the customer
     * service title and flag 0, whatever flag was passed in. Picking a contact either dials right
     * away or first asks for CALL_PHONE.
     */
    private void showShopServiceDialog(String shopIdTr, List<ContactData> contacts,String shopQrCode,int shopFlag) {
        ShopServiceDialog dlg = new ShopServiceDialog(getActivity(), R.style.AppDialogStyle);

        String shopTitle = "";
        if (Integer.parseInt(shopIdTr)>0){
            shopTitle = context.getString(R.string.str_shop_service);
            shopFlag = 1;
        }else{
            shopTitle = context.getString(R.string.str_custom_service);
            shopFlag = 0;
        }

        dlg.setData(contacts,shopTitle,shopQrCode,shopFlag,new ShopServiceDialog.OnContactClickListener() {
            @Override
            public void onContactSelected(String phone) {
                // Stored before the permission check so that the 10111 result handler can dial the
                // same number.
                shopPhone = phone;
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Asked through the fragment, so the answer arrives in this fragment's
                    // onRequestPermissionsResult under code 10111.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 10111);
                } else {
                    callPhone(shopPhone);
                }
            }
        });
        dlg.show();
    }

    /**
     * Asks the server to check the chosen payment before any payment SDK starts. Only a success
     * while the view still exists goes on to payByType, which reads payType as set by the pay
     * popup.
     */
    private void confirmPayment(long orderId) {
        String url = HttpModule.buildOrderPaytypeCheck(orderId);

        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorNo) {
                if (isViewCreated()) {
                    NavigationHelper.startNetErrorForResult(getActivity());
                }
            }

            @Override
            public void onDataError(int status, String message) {
                // AppUtils.showDialogForCode gets the first chance to handle the status. When it
                // returns true, the toast is skipped.
                if(AppUtils.showDialogForCode(getActivity(), status,message))
                    return;

                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String message, Object content) {
                if (isViewCreated()) {
                    payByType();// 选好支付方式，开始支付
                }
            }
        });
        requester.fetchAndLog();
    }

    /**
     * The id argument is the cancel reason id from the popup. It can be an empty string when no
     * reason was picked.
     */
    private void cancelOrder(String id) { // 取消订单
        String url = HttpModule.buildOrderCancel(order.getOrderId(), id);

        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorNo) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                // Status 210 closes the screen with result 602 and the order id under BD_ORDER_ID,
                // after the toast.
                if (status == 210){
                    Intent intent = new Intent();
                    intent.putExtra("BD_ORDER_ID", order.getOrderId());
                    getActivity().setResult(602, intent);
                    getActivity().finish();
                }

            }

            @Override
            public void onSuccess(int status, String message, Object content) {
                // Shows the server message when there is one and OPERATE_SUCCESS otherwise, then
                // reloads so the buttons follow the new status.
                if (message != null && !message.equals("")){
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(), R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                }
                loadOrderDetail(order.getOrderId());
            }
        });
        requester.requestWhenOnline(getActivity());
    }

    /**
     * Runs once from initData. Its result only fills bankCard while the view exists, and later
     * order reloads do not repeat it.
     */
    private void loadBankInfo(long orderid) {
        String url = HttpModule.buildBankInfo(orderid);

        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorNo) {
                if (isViewCreated()) {
                    NavigationHelper.startNetErrorForResult(getActivity());
                }
            }

            @Override
            public void onDataError(int status, String message) {
                if(AppUtils.showDialogForCode(getActivity(),status,message))
                    return;

                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String message, Object content) {
                if (isViewCreated()) {
                    parseBankInfo(content);
                }
            }
        });
        requester.fetchAndLog();
    }

    /**
     * PayTask.payV2 waits for the payment to finish, so it runs on a new thread. Its result map
     * goes to payHandler as SDK_PAY_FLAG and is handled on the thread that created the handler.
     */
    private void startAlipay(final String orderstr){
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(getActivity());
                Map<String, String> result = alipay.payV2(orderstr, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Reads four fields from the bank object under their server key names. A missing key throws a
     * JSONException that is caught, so setters before the failing key keep their values and later
     * ones are skipped.
     */
    private void parseBankInfo(Object json) {
        try {
            JSONObject bankinfo = ((JSONObject)json).getJSONObject("bank");

            bankCard.setBank_open(bankinfo.getString("银行"));
            bankCard.setBank_no(bankinfo.getString("卡号"));
            bankCard.setBank_name(bankinfo.getString("收款单位"));
            bankCard.setBank_address(bankinfo.getString("开户行"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * ACTION_CALL dials directly and needs CALL_PHONE, which requestPhonePermissions asks for at
     * start and a contact pick asks for again (10111) while it is missing.
     */
    private void callPhone(final String phone) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    /**
     * Holds the tag of the checkbox last chosen in the pay popup, and stays null until one is
     * chosen. payByType reads it.
     */
    private String payType;

    /**
     * The same three strings appear as checkbox tags in showPayPopup and in the comparisons in
     * payByType.
     */
    private final String payTypeZfb = "PAY_ZFB";
    private final String payTypeWx = "PAY_WX";
    private final String payTypeBl = "PAY_BL";

    /**
     * Created in initData on the thread running onCreateView. It carries both SDK_PAY_FLAG results
     * and poll ticks (what 1), and onDestroy removes anything still queued.
     */
    private PayHandler payHandler;
    private PayResultReceiver payReceiver;

    /**
     * Static, with only a WeakReference to the fragment, so that a queued delayed message does not
     * keep the fragment reachable after it is gone.
     */
    private static class PayHandler extends Handler {
        private WeakReference<OrderDetailFragment> fragmentRef;

        public PayHandler(OrderDetailFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // SDK_PAY_FLAG is 11, which keeps these results apart from the poll ticks that use
                // what 1.
                case SDK_PAY_FLAG: {
                    WxPayHelper.PayResult payResult = new WxPayHelper.PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Status "9000" starts polling the server. "8000" shows the STR_ALIPAY_PROCESS
                    // toast and any other status shows STR_ALIPAY_FAILED.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        fragmentRef.get().scheduleStatusPoll();
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(fragmentRef.get().getActivity(), R.string.STR_ALIPAY_PROCESS, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(fragmentRef.get().getActivity(), R.string.STR_ALIPAY_FAILED, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                // A poll tick runs the next poll only while the fragment is still referenced.
                case 1:
                    if (fragmentRef.get() != null) {
                        fragmentRef.get().pollPayResult();
                    }
                    break;
            }
        }
    }

    /**
     * Registered on the activity in initData for ACTION_PAY_SUCCESS. Any matching broadcast starts
     * the same server polling that a "9000" result starts.
     */
    private class PayResultReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("ACTION_PAY_SUCCESS")){
                scheduleStatusPoll();
            }
        }
    }

    /**
     * Poll ticks use what 1, so this value must stay different from 1.
     */
    private static final int SDK_PAY_FLAG = 11;

    /**
     * Starts as an empty string and is updated by the cancel popup's radio group. It is a field,
     * so a reason picked in an earlier popup is still sent if none is picked next time.
     */
    private String cancelReasonId = "";

    /**
     * getData() must hold the order passed in, because the bank info request below already reads
     * its id. The receiver registered here is unregistered in onDestroy, so each registration has
     * a matching unregister.
     */
    private void initData() {
        order = (OrderData) getData();

        itemViews = new ArrayList<>();
        bankCard = new BankCardData();
        loadBankInfo(order.getOrderId());

        payHandler = new PayHandler(this);
        payReceiver = new PayResultReceiver();
        getActivity().registerReceiver(payReceiver, new IntentFilter("ACTION_PAY_SUCCESS"));
    }

    /**
     * Sets the title bar, pull-to-refresh and the receiver header. It runs once, so the header
     * keeps the values of the order passed in and later reloads do not change them.
     */
    private void initViews() {
        TitleBar titleBar = (TitleBar) findChildView(R.id.tb_order_detail);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {

                // For an order with a nonzero getRepeatOrederId() the back button opens
                // OrdersActivity without finishing this screen. Otherwise it finishes with result
                // 601.
                if (order.getRepeatOrederId()!=0) {
                    Intent intent1 = new Intent(getActivity(), OrdersActivity.class);
                    startActivity(intent1);
                } else {
                    Intent result = new Intent();
                    if (orderLoaded) {
                        result.putExtra("BD_ORDER_DATA", order);
                    }
                    getActivity().setResult(601, result);
                    getActivity().finish();
                }

            }

            @Override
            public void onRightClick(View view, boolean rightMostView) {

            }
        });

        refreshView = (PullToRefreshScrollView) findChildView(R.id.ptr_sv_order_detail);
        // Only pulling from the top is allowed, and that reloads the order.
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadOrderDetail(order.getOrderId());
            }
        });

        // header
        TextView receiver = (TextView) findChildView(R.id.tv_order_detail_receiver);
        TextView phone = (TextView) findChildView(R.id.tv_order_detail_phone);
        TextView address = (TextView) findChildView(R.id.tv_order_detail_address);

        // Delivery type 1 shows delivery time and address and leaves the phone field as inflated.
        // Any other type shows recipient, phone and address.
        if(order.getDeliveryType()!=1) {
            receiver.setText(getString(R.string.str_addr_name) + order.getRecipients());
            phone.setText(order.getPhone());
            address.setText(getString(R.string.str_addr_full) + order.getAddress());
        }else{
            receiver.setText(getString(R.string.str_order_delivery_time1) + order.getDeliveryTime()); // 交货批次
            address.setText(getString(R.string.str_order_delivery_addr1) + order.getAddress()); // 交货地址
        }
    }

    /**
     * Result code 101 resumes polling only if an earlier poll hit an auth failure and set
     * pendingPay. The flag is cleared first so the poll resumes only once.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (resultCode == 101  && pendingPay) {
            pendingPay = false;
            scheduleStatusPoll();
        }
    }

    /**
     * One listener serves all four bar views and dispatches on the view id. Visibility is worked
     * out from the current order field each time, so this must run after order is replaced. The
     * modify and modify-cancel views are hidden on every call.
     */
    private void refreshOperateButtons() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.tryAcquireClick())
                    return;

                switch (view.getId()) {
                    case R.id.tv_order_modify:
                        // getModifyType() 0 opens OrderModifyFragment with a new OrderData built
                        // from order, marked as modifiable. Any other value goes through
                        // openModifyOrder, which shows the server's change details read-only.
                        if (order.getModifyType() == 0) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("ORDER_CAN_MODIFY", true);
                            bundle.putSerializable("ORDER_DATA", new OrderData(order));
                            ((BaseFragmentActivity) getActivity()).showFragmentWithData(OrderModifyFragment.class, bundle);
                        } else {
                            openModifyOrder();
                        }
                        break;

                    case R.id.tv_order_modify_cancel:
                        cancelModifyOrder();
                        break;

                    case R.id.tv_order_operate:
                        if (operateAction == actionOne) {
                            showPayPopup();
                        } else if (operateAction == actionTwo) {
                            // The button is made unclickable before the request, so a second tap
                            // cannot send a second receipt confirmation.
                            view.setClickable(false);
                            confirmReceipt();
                        } else if (operateAction == actionThree) {
                            ((BaseFragmentActivity) getActivity()).showFragmentWithData(OrderRateFragment.class, order);
                        } else if (operateAction == actionFour) {
                            rateOrder();
                        } else if (operateAction == actionFive) {
                            showBankCardPopup();
                        }
                        break;

                    case R.id.tv_order_operate1:
                        showCancelPopup();
                        break;

                }
            }
        };

        TextView view = (TextView) findChildView(R.id.tv_order_modify);
        view.setOnClickListener(listener);

        view = (TextView) findChildView(R.id.tv_order_modify_cancel);
        view.setOnClickListener(listener);

        view = (TextView) findChildView(R.id.tv_order_operate1);
        view.setOnClickListener(listener);

        view = (TextView) findChildView(R.id.tv_order_operate);
        view.setOnClickListener(listener);

        findChildView(R.id.tv_order_modify).setVisibility(View.GONE);
        findChildView(R.id.tv_order_modify_cancel).setVisibility(View.GONE);

        // The cancel button shows only when getCancelBtnShow() is positive and getCancelType() is
        // not.
        if(order.getCancelBtnShow() > 0 && order.getCancelType() <= 0) {
            findChildView(R.id.tv_order_operate1).setVisibility(View.VISIBLE);
        } else {
            findChildView(R.id.tv_order_operate1).setVisibility(View.GONE);
        }

        // The main button needs getModifyType() and getCancelType() both at or below 0. Status 6
        // with getPayType() 1 means pay, status 6 with another pay type means bank card, and
        // status 10 means receipt. Status 11 means rate, product rate, or hidden once every
        // product is commented. Any other status hides the button.
        if(order.getModifyType() <= 0 && order.getCancelType() <= 0) {
            findChildView(R.id.tv_order_operate).setVisibility(View.VISIBLE);
            ((TextView) findChildView(R.id.tv_order_operate)).setBackgroundResource(R.drawable.theme_manual_cart_shape);
            if (order.getOrderStatus() == 6) {
                if (order.getPayType() == 1) {
                    // The literals 1 to 5 assigned in this block are the values of actionOne to
                    // actionFive that the click handler compares against.
                    operateAction = 1;
                    ((TextView) findChildView(R.id.tv_order_operate)).setText(R.string.str_order_pay);
                } else {
                    operateAction = 5;
                    ((TextView) findChildView(R.id.tv_order_operate)).setText(R.string.str_order_pay_other);
                }
            } else if (order.getOrderStatus() == 10) {
                operateAction = 2;
                ((TextView) findChildView(R.id.tv_order_operate)).setText(R.string.str_order_receive);
            } else if (order.getOrderStatus() == 11) {
                if (!order.isCommented()) {
                    operateAction = 3;
                    ((TextView) findChildView(R.id.tv_order_operate)).setText(R.string.str_order_rate);
                } else if (order.productAllCommented()) {
                    findChildView(R.id.tv_order_operate).setVisibility(View.GONE);
                } else {
                    operateAction = 4;
                    ((TextView) findChildView(R.id.tv_order_operate)).setText(R.string.str_order_pro_rate);
                }
            } else {
                findChildView(R.id.tv_order_operate).setVisibility(View.GONE);
            }
        } else {
            findChildView(R.id.tv_order_operate).setVisibility(View.GONE);
        }

        // The bar is hidden while it has no button, and shown again once a reload gives it one.
        if(findChildView(R.id.tv_order_modify).getVisibility() == View.GONE
                && findChildView(R.id.tv_order_modify_cancel).getVisibility() == View.GONE
                && findChildView(R.id.tv_order_operate1).getVisibility() == View.GONE
                && findChildView(R.id.tv_order_operate).getVisibility() == View.GONE) {
            // The bar is hidden only when all four views are GONE.
            findChildView(R.id.ll_order_detail_operate).setVisibility(View.GONE);
        } else {
            findChildView(R.id.ll_order_detail_operate).setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success it reloads, so the button and status move on to the next state.
     */
    private void confirmReceipt() {
        String url = HttpModule.buildOrderReceive(order.getOrderId());

        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorNo) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String message, Object content) {
                loadOrderDetail(order.getOrderId());
            }
        });
        requester.requestWhenOnline(getActivity());
    }

    /**
     * Loads the server's change details and merges them into a new OrderData built from order,
     * leaving order untouched. The result opens OrderModifyFragment with ORDER_CAN_MODIFY false.
     */
    private void openModifyOrder() {
        String url = HttpModule.buildOrderAlterDetail(order.getOrderId());

        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorNo) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String message, Object content) {
                final OrderData orderData = new OrderData(order);
                JSONArray array = (JSONArray) content;
                try {
                    for(int i=0; i<array.length(); ++i) {
                        JSONObject obj = array.getJSONObject(i);
                        long proid = obj.optLong("proid", 0);
                        // Every row whose getProId() matches gets the change data, so two rows of
                        // the same product both receive it.
                        for(OrderDetailData detail : orderData.getOrderDetail()) {
                            if(detail.getProId() == proid) {
                                detail.modifyData(obj);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("ORDER_CAN_MODIFY", false);
                bundle.putSerializable("ORDER_DATA", orderData);
                ((BaseFragmentActivity) getActivity()).showFragmentWithData(OrderModifyFragment.class, bundle);
            }
        });
        requester.requestWhenOnline(getActivity());
    }

    /**
     * Asks the server to drop the pending change and reloads, so the bar reflects the new modify
     * state.
     */
    private void cancelModifyOrder() {
        String url = HttpModule.buildOrderAlterCancel(order.getOrderId());

        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorNo) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String message, Object content) {
                loadOrderDetail(order.getOrderId());
            }
        });
        requester.requestWhenOnline(getActivity());
    }

    /**
     * Fetches which products still need a comment. A non-empty products array first marks every
     * row with comment type 1, then sets 0 on each row matching both proid and sysid, and opens
     * OrderRateFragment with the order. A missing or empty array marks all rows 1, redraws the bar
     * and shows str_rate_done.
     */
    private void rateOrder() {
        String url = HttpModule.buildOrderCommentList(order.getOrderId());

        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorNo) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String message, Object content) {
                JSONObject obj = (JSONObject) content;
                JSONArray array = obj.optJSONArray("products");
                if(array != null && array.length() > 0) {
                    try {
                        for(OrderDetailData detailData : order.getOrderDetail()) {
                            detailData.setCommentType(1);
                        }

                        for(int i=0; i < array.length(); ++i) {
                            JSONObject objProduct = array.getJSONObject(i);
                            if(objProduct != null) {
                                long proid = objProduct.optLong("proid", 0);
                                long sysid = objProduct.optLong("sysid", 0);
                                for (OrderDetailData detailData : order.getOrderDetail()) {
                                    if(detailData.getProId() == proid && detailData.getSysId() == sysid) {
                                        detailData.setCommentType(0);
                                    }
                                }
                            }
                        }

                        ((BaseFragmentActivity) getActivity()).showFragmentWithData(OrderRateFragment.class, order);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    for(OrderDetailData detailData : order.getOrderDetail()) {
                        detailData.setCommentType(1);
                    }
                    refreshOperateButtons();
                    Toast.makeText(getActivity(), R.string.str_rate_done, Toast.LENGTH_SHORT).show();
                }
            }
        });
        requester.requestWhenOnline(getActivity());
    }
    // 取消订单  弹起本窗体 popup_ordercancel
    private void showCancelPopup() {
        // Builds a focusable popup listing the cancel reasons from AppConfig as radio buttons and
        // sends the picked reason through cancelOrder when its submit button is tapped.
        LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View popupView = mLayoutInflater.inflate(R.layout.popup_ordercancel, null);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        RadioGroup radioGroup_cancel = (RadioGroup) popupView.findViewById(R.id.myRadioGroup);

        // Each reason id must be a numeric string. It is parsed into the RadioButton's view id and
        // parsed again to map a checked id back to the reason, and a non-numeric id makes
        // Integer.parseInt throw.
        final ArrayList<ShopEntry> cancelReasons = AppConfig.getInstance().getCancelReasons();

        radioGroup_cancel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                for (int i = 0; i < cancelReasons.size(); i++){
                    // The loop does not break, so if two reasons had the same id the last one
                    // would win.
                    if(Integer.parseInt(cancelReasons.get(i).getId()) == checkedId){
                        cancelReasonId = cancelReasons.get(i).getId();
                    }
                }
            }
        });

        // The submit button sends the reason id held at tap time, then dismisses the popup.
        View buttonTijiao = popupView.findViewById(R.id.btn_bankcard_close);

        buttonTijiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.tryAcquireClick())
                    return;
                cancelOrder(cancelReasonId); // 取消订单
                popup.dismiss();
            }
        });


        // The buttons are added after the listener is set, in AppConfig's order.
        for (int i = 0; i < cancelReasons.size(); i++) {
            ShopEntry cancelReason = cancelReasons.get(i);

            RadioButton rb = new RadioButton(getActivity());
            rb.setId(Integer.parseInt(cancelReason.getId()));
            rb.setText(cancelReason.getName());
            LinearLayout.LayoutParams smallsize = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The margins are 15 raw pixels, not scaled through UIAttr like the text size below.
            smallsize.setMargins(15, 15, 15, 15);

            rb.setTextSize(UIAttr.getUIScale("x10"));
            rb.setLayoutParams(smallsize);

            radioGroup_cancel.addView(rb);
        }

        popup.setAnimationStyle(R.style.BottomInOutAnim);

        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.theme_s_shape));

        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Shown at the center of the fragment's root view, unlike the bank card and pay popups,
        // which are anchored at the bottom.
        popup.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Set when a poll gets an auth failure. onFragmentResult then restarts polling after a result
     * of 101.
     */
    private boolean pendingPay = false;

    /**
     * pollPayResult increments this before each request. Once it reaches maxPolls, failures stop
     * rescheduling.
     */
    private int pollCount = 0;
    private final int maxPolls = 3;

    /**
     * Delay for the next tick. scheduleStatusPoll adds 500 after each use, so the first three
     * ticks wait 500, 1000 and 1500 ms.
     */
    private int pollDelay = 500;

    /**
     * Asks the server whether the payment went through. Success dismisses the dialog and reloads
     * the order. A failure or data error schedules another tick until pollCount reaches maxPolls,
     * then dismisses the dialog and shows a toast instead.
     */
    private void pollPayResult() {
        ++pollCount;

        String url = HttpModule.buildOrderPaymentConfirm(order.getOrderId());

        DataRequester requester = new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
                // Ends the poll and resets the counter and delay so a later resume starts from 500
                // ms again.
                if(loadingDialog!=null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                // login required
                pendingPay = true;

                pollDelay = 500;
                pollCount = 0;
            }

            @Override
            public void onFailure(int errorNo) {
                boolean doLoadOrder = false;
                // For example, the third poll raises pollCount to 3, so a failure then meets 3 >=
                // 3 and no new tick is scheduled.
                if(pollCount >= maxPolls) {
                    doLoadOrder = true;
                    if(loadingDialog!=null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }

                if (!doLoadOrder) {
                    scheduleStatusPoll();
                } else {
                    Toast.makeText(getActivity(),R.string.STR_ALIPAY_SUCCESS,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDataError(int status, String message) {
                boolean doLoadOrder = false;
                if(pollCount >= maxPolls) {
                    doLoadOrder = true;
                    if(loadingDialog!=null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }

                if (!doLoadOrder) {
                    scheduleStatusPoll();
                } else {
                    Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(int status, String message, Object content) {

                if(loadingDialog!=null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                loadOrderDetail(order.getOrderId());
            }
        });
        requester.requestWhenOnline(getActivity());
    }

    /**
     * Shows the loading dialog if none is showing, then posts a what 1 tick that PayHandler turns
     * into pollPayResult. Callers are the "9000" Alipay result, PayResultReceiver,
     * onFragmentResult and poll failures.
     */
    private void scheduleStatusPoll() {
        if(loadingDialog==null) {
            loadingDialog = LoadingDialog.create(getActivity());
            loadingDialog.show();
        }
        Message msg = new Message();
        msg.what = 1;
        payHandler.sendMessageDelayed(msg, pollDelay);
        pollDelay += 500;
    }

    /**
     * Shows the bank card fields filled by parseBankInfo. If the bank request has not answered,
     * the fields show the values of a fresh BankCardData.
     */
    private void showBankCardPopup() {

        LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View popupView = mLayoutInflater.inflate(R.layout.popup_cardinfo, null);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        View buttonTijiao = popupView.findViewById(R.id.btn_bankcard_close);
        buttonTijiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.tryAcquireClick())
                    return;
                popup.dismiss();
            }
        });

        ((TextView) popupView.findViewById(R.id.bankcard_open)).setText(bankCard.getBank_open());
        ((TextView) popupView.findViewById(R.id.bankcard_no)).setText(bankCard.getBank_no());
        ((TextView) popupView.findViewById(R.id.bankcard_name)).setText(bankCard.getBank_name());
        ((TextView) popupView.findViewById(R.id.bankcard_address)).setText(bankCard.getBank_address());

        popup.setAnimationStyle(R.style.BottomInOutAnim);

        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.theme_s_shape));

        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(getRootView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the amount from getOrderPay() and three checkboxes that act as a single choice. The
     * pay button dismisses the popup and starts confirmPayment with the chosen payType.
     */
    private void showPayPopup() {
        LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        final View popupView = mLayoutInflater.inflate(R.layout.popup_pay, null);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 立即付

        Button pay = (Button)popupView.findViewById(R.id.btn_order_pay_ok);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.tryAcquireClick())
                    return;
                popup.dismiss();
                confirmPayment(order.getOrderId());
            }
        });

        TextView paying_tv = (TextView)popupView.findViewById(R.id.tv_order_should_pay);

        String str1 = getString(R.string.str_order_should_pay1);
        String str2 = String.format(getString(R.string.product_price_fmt1),AppUtils.formatTwoDecimals(order.getOrderPay()));
        String str = str1 + str2;
        SpannableString span1 = new SpannableString(str);
        // Only the leading str1 text gets theme_color1, and the amount after it keeps the view's
        // color.
        span1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_color1)),0,str1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        paying_tv.setText(span1); // 待支付

        final ArrayList<CheckBox> payButtons = new ArrayList<>();

        CheckBox cb_order_pay_zfb = (CheckBox) popupView
                .findViewById(R.id.cb_order_pay_zfb);
        cb_order_pay_zfb.setTag("PAY_ZFB");
        int padding = 20;
        int padding_big = 5000;
        // The same Rect built from padding and padding_big is passed for all three checkboxes.
        AppUtils.expandTouchArea(cb_order_pay_zfb,new Rect(padding_big,padding,padding,100));
        payButtons.add(cb_order_pay_zfb);


        CheckBox cb_order_pay_wx = (CheckBox) popupView
                .findViewById(R.id.cb_order_pay_wx);
        cb_order_pay_wx.setTag("PAY_WX");
        AppUtils.expandTouchArea(cb_order_pay_wx,new Rect(padding_big,padding,padding,100));
        payButtons.add(cb_order_pay_wx);

        // 是否显示百灵支付
        UIRelativeLayout rl_bl_pay = (UIRelativeLayout) popupView.findViewById(R.id.rl_bl_pay);
        UserSession session = UserSession.getInstance();
        // The row holding the third option is visible only when session.getIsBl(true) returns 1.
        // Its checkbox is still wired into the group either way.
        if(session.getIsBl(true) == 1){
            rl_bl_pay.setVisibility(View.VISIBLE);
        }else{
            rl_bl_pay.setVisibility(View.GONE);
        }

        CheckBox cb_order_pay_bl = (CheckBox) popupView
                .findViewById(R.id.cb_order_pay_bl);
        cb_order_pay_bl.setTag("PAY_BL");
        AppUtils.expandTouchArea(cb_order_pay_bl,new Rect(padding_big,padding,padding,100));
        payButtons.add(cb_order_pay_bl);

        final Button button = (Button) popupView
                .findViewById(R.id.btn_order_pay_ok);

        View.OnClickListener ckconfirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // Checking a box unchecks the other two, enables the pay button and stores the
                // box's tag as payType. Tapping the checked box checks it again, so a choice can
                // be changed but not cleared.
                if (cb.isChecked()) {
                    button.setEnabled(true);
                    for (CheckBox ck : payButtons) {
                        if (ck != cb) {
                            ck.setChecked(false);
                        }
                    }
                    payType = (String) cb.getTag();
                }else{
                    cb.setChecked(true);// 不能取消
                }

            }

        };

        cb_order_pay_zfb.setOnClickListener(ckconfirmListener);
        cb_order_pay_wx.setOnClickListener(ckconfirmListener);
        cb_order_pay_bl.setOnClickListener(ckconfirmListener);

        popup.setAnimationStyle(R.style.BottomInOutAnim);

        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.theme_s_shape));

        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(getRootView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * "PAY_ZFB" goes to Alipay and "PAY_WX" to WeChat. Any other value, including the "PAY_BL"
     * tag, goes to payByBaiLiao.
     */
    private void payByType() {
        if (payType.equals("PAY_ZFB")) {
            payByAlipay();
        } else if (payType.equals("PAY_WX")) { // 微信支付
            payByWeChat();
        } else {
            payByBaiLiao(); // 百灵支付
        }
    }


    /**
     * Fetches a loginUrl and opens it in MarsActivity after handing MarsConfig the session account
     * and token. The host callback is set after the start call. Its onReady and onSuccess reload
     * the order, and onFailure shows a toast.
     */
    private void payByBaiLiao() {

        String url = HttpModule.buildBlLoginUrl(order.getOrderId());
        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorNo) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String message, Object content) {
                try {
                    String loginUrl = ((JSONObject)content).getString("loginUrl");
                    com.quabevik.libmarsview.MarsConfig.getInstance().setUserId(UserSession.getInstance().getAccount(true));
                    com.quabevik.libmarsview.MarsConfig.getInstance().setToken(UserSession.getInstance().getToken(true));
                    MarsActivity.start(getActivity(), loginUrl);
                    com.quabevik.libmarsview.MarsConfig.getInstance().setHostCallback(new MarsCallback() {
                        @Override
                        public void onReady() {
                            System.out.println("onMasClose");
                            loadOrderDetail(order.getOrderId());
                        }

                        @Override
                        public void onSuccess(Context context, JSONObject jsonObject) {
                            System.out.println("百凌支付成功"+jsonObject.toString());
                            loadOrderDetail(order.getOrderId());
                        }

                        @Override
                        public void onFailure(Context context, JSONObject jsonObject) {
                            System.out.println("百凌支付失败"+jsonObject.toString());
                            Toast.makeText(getActivity(), "小布白条支付异常，请尝试其它支付方式", Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        requester.requestWhenOnline(getActivity());
    }

    private void payByAlipay() {
        String url = HttpModule.buildOrderAlipay(order.getOrderId());
        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorNo) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String message, Object content) {
                try {
                    String orderstr = ((JSONObject) content).getString("orderstring");
                    // A null or empty orderstring starts nothing and shows nothing.
                    if(orderstr!=null && orderstr.length()!=0) {
                        startAlipay(orderstr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        requester.requestWhenOnline(getActivity());
    }

    /**
     * Static, so every instance of this fragment shares it. It is created and registered with the
     * app id from AppConfig on the first successful WeChat request.
     */
    private static IWXAPI wxApi;

    /**
     * Shows the loading dialog while the payment info is fetched, and every callback dismisses it.
     * On success it sends a PayReq built by WxPayHelper. It starts no poll itself; polling starts
     * when PayResultReceiver gets ACTION_PAY_SUCCESS.
     */
    private void payByWeChat() {
        if (loadingDialog == null){
            loadingDialog = LoadingDialog.create(getActivity());
        }
        loadingDialog.show();

        String url = HttpModule.buildOrderPaymentWxInfo(order.getOrderId());
        DataRequester requester = new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
                if (loadingDialog!=null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

            }

            @Override
            public void onFailure(int errorNo) {
                if (loadingDialog!=null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int status, String message) {
                if (loadingDialog!=null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, String message, Object content) {

                if (loadingDialog!=null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                PayReq req = WxPayHelper.createPayRequest((JSONObject)content);
                if(wxApi == null) {
                    wxApi = WXAPIFactory.createWXAPI(getActivity(), AppConfig.getInstance().getWxAppid());
                    wxApi.registerApp(AppConfig.getInstance().getWxAppid());
                }
                wxApi.sendReq(req);
            }
        });
        requester.requestWhenOnline(getActivity());
    }

    /**
     * If any of the three permissions is missing, all three are requested together under code 1002
     * through the activity.
     */
    private void requestPhonePermissions() {
        boolean granted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        if(!granted)
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE}, 1002);
    }

    /**
     * The order of steps matters. context and the image options must exist before bindOrder, and
     * initData must set order before initViews, refreshOperateButtons and bindOrder read it. A
     * failure inside bindOrder is caught so the view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        inflateView(R.layout.fragment_order_detail);

        // Shows img_loading while loading and img_error on failure, caches in memory and on disk,
        // and decodes as RGB_565, which uses 2 bytes per pixel instead of 4.
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading)
                .showImageOnFail(R.drawable.img_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader = ImageLoader.getInstance();

        initData();
        initViews();
        refreshOperateButtons();

        try {
            bindOrder(order);
        } catch (Exception e) {
            e.printStackTrace();
        }

        requestPhonePermissions();
        return getRootView();
    }

    @Override
    public void onDestroy() {
        if(payReceiver != null) {
            // Unregistered from the same activity that registered it in initData. The field is
            // then set to null so a second call skips this.
            getActivity().unregisterReceiver(payReceiver);
            payReceiver = null;
        }
        // Drops poll ticks still queued, which would run against a screen that is gone.
        if(payHandler != null) {
            payHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1002) {
            // An empty result array, as when the request is interrupted, counts as rejected.
            // Otherwise a single DENIED entry makes the whole 1002 request count as rejected.
            boolean granted = grantResults.length != 0;
            if(granted) {
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }
            }

            if(granted) {
                Toast.makeText(getActivity(), getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.permission_rejected), Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == 10111) {
            // Request for Phone Call permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Dials the number stored when the contact was picked, only if the first result is
                // granted.
                callPhone(shopPhone);
            } else {
                // Permission request was denied.
                Toast.makeText(getActivity(), "CALL_PHONE Denied", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Joins the two bridge interfaces into one type, so the single anonymous object in
     * payByBaiLiao can be passed to MarsConfig.setHostCallback.
     */
    interface MarsCallback extends com.quabevik.libmarsview.bridge.BridgeCallback, com.quabevik.libmarsview.bridge.ReadyListener {
    }

}
