/*
 * Builds the order confirmation screen from the cart selection passed in the launching Intent.
 * initData reads the extras and asks the server to group the products by shop, and renderShops
 * then inflates one row per shop showing its products, sample fees, delivery choices and a total.
 * The submit button checks that shops and an address exist and offers the repeat-order dialog when
 * the server flagged a matching order; submitOrder then posts every shop with the single shared
 * addressId. When prePayType is 1, the created orders are merged into one prepayment payable by
 * Alipay, whose result is posted from a worker thread to MessageHandler, or by WeChat. A
 * pay-success broadcast starts delayed polling of the payment-confirm endpoint through the same
 * handler, which reads the prePayData stored earlier by the merge step.
 */
package cn.bribetec.mby.frames;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.common.WxPayHelper;
import cn.bribetec.mby.controls.PickerView;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AddressData;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.OrderData;
import cn.bribetec.mby.data.OrderShopData;
import cn.bribetec.mby.data.PrePayData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.dialog.TipDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.alipay.sdk.app.PayTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单确认页。
 *
 * 处理购物车结算后进入此页的流程：
 *   1. 接收已选产品列表、默认店铺 id、配送时间与配送方式；
 *   2. 按店铺加载数据并分别渲染（shopList）；
 *   3. 为每个店铺展示配送方式、配送时间、配送地址；
 *   4. 地址是共享字段（一个 addressId）；
 *   5. 计算每个店铺的总价（产品金额加样板费）；
 *   6. 提交订单 → 预付订单可选择支付宝 / 微信支付；
 *   7. 支付轮询确认；支付成功通过广播通知开始轮询。
 *
 */
public class OrderConfirmActivity extends UMBaseFragmentActivity {

    /**
     * Holds the ORDER_DELIVERY extra, or an empty string when the launching Intent has extras
     * without that key.
     */
    private String deliveryExtra;
    /**
     * Spinner shared by the WeChat request and payment polling. It is created lazily and set back
     * to null whenever it is dismissed, so a null check tells whether one is currently showing;
     * schedulePoll relies on this to avoid stacking a second spinner.
     */
    private LoadingDialog loadingDialog;

    /**
     * Comes from the ORDER_CONFIRM extra. It is used both to build the shop-grouping request and
     * to let each OrderShopData pick its own products, and it stays null when the Intent carries
     * no extras.
     */
    private ArrayList<OptionData> confirmList; //已选择的产品列表

    /**
     * 还没设置和取值
     */
    private double shopSubtotal;//购物车商品小计
    /**
     * Reset to 0 at the start of every renderProductShop call; the total shown for each shop is
     * computed in a local variable there instead.
     */
    private double totalPrice;//总价
    /**
     * 配送方式
     */
    private int deliveryType;

    /**
     * Sent with submitOrder. It is 0 when the session has no default address, and it is replaced
     * by the address picker result or by STORE_SELECT_ID in onActivityResult.
     */
    private long addressId;

    /**
     * A null value blocks submission with a toast; it is replaced when the address picker returns
     * result 201.
     */
    private AddressData address;

    /**
     * 预支付的状态
     * 0 表示不是预支付 1 表示预支付
     */
    private int prePayType;
    /**
     * 判断是否为重复订单
     */
    private long isRepeat;
    /**
     * Sent with both the shop-grouping and order-create requests, and parsed as a long after a
     * successful submit to record the last shop. It defaults to an empty string when the key is
     * absent.
     */
    private String defaultShopId;
    private ImageLoader imageLoader;

    /**
     * 店铺信息
     */
    private ArrayList<OrderShopData> shopList;

    /**
     * The parent layout that receives one inflated row per shop; renderProductShop appends each
     * finished row here.
     */
    private LinearLayout shopsContainer;
    /**
     * 提交订单后返回的结果，用于发起预付款
     */
    private JSONArray repeatOrderResult;
    private String deliveryDate;
    /**
     * Reassigned for every shop row in renderShops just before renderProductShop runs, so product
     * views always land in the row currently being built.
     */
    private LinearLayout productsContainer;

    private CheckBox checkBox = null;
    /**
     * Set when a payment poll gets an auth failure; onActivityResult consumes it once to restart
     * polling after the user returns to this screen.
     */
    private boolean pendingPayQuery = false;

    private boolean orderSubmitted = false;

    /**
     * 权益类型，决定样板费的减免（3 全免，2 半价）。
     */
    private int rightsId = 0;

    /**
     * 支付类型
     */
    private String payType;
    /**
     * Shared by every product thumbnail: it shows a loading stub, falls back to an error image,
     * caches to disk and decodes as RGB_565.
     */
    private DisplayImageOptions imageOptions;

    /**
     * Filled by the merge request in showPrepayDialog; its prepay order id is what the Alipay,
     * WeChat and payment-confirm requests all use.
     */
    private PrePayData prePayData;
    /**
     * Static, so the WeChat API object is created and registered once, on the first WeChat
     * payment, and reused by later instances of this screen.
     */
    private static IWXAPI wxApi;


    /**
     * Loads the detail of the existing order whose id the server returned as is_repeat. It marks
     * the OrderData with that id and opens OrderDetailActivity with request code 600. Auth
     * failures are ignored here, network failures open the net-error screen and data errors show
     * the server message.
     */
    private void requestRepeatOrder(final long orderId) {

        String url = HttpModule.buildOrderDetail(orderId);

        new DataRequester(url, new ApiClient.SimpleApiCallback() {

            @Override
            public void onAuthFailed() {
            }

            @Override
            public void onFailure(int errCode) {

                NavigationHelper.startNetErrorForResult(OrderConfirmActivity.this);
            }

            @Override
            public void onDataError(int code, String message) {
                Toast.makeText(OrderConfirmActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {

                OrderData order = new OrderData((JSONObject) data);
                order.setRepeatOrederId(orderId);

                Intent intent = new Intent(OrderConfirmActivity.this, OrderDetailActivity.class);
                intent.putExtra("BD_ORDER_DATA", order);
                startActivityForResult(intent, 600);
            }
        }).requestWhenOnline(OrderConfirmActivity.this);
    }

    /**
     * 显示日期选择器；选定后再调 showTimePicker 选时间。
     * <p>
     * 日期格式：yyyy-MM-dd。
     *
     * @param dateTv 日期显示 TextView
     * @param flag   所属店铺的 itemView（其 tag 为店铺数据）
     */
    private void showDatePicker(final View dateTv, final View flag) {

        // The picker always starts at today. Only the positive button goes on to the time picker,
        // so backing out of this dialog leaves the shop's stored delivery time untouched.
        final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        final Calendar c = Calendar.getInstance();
        final DatePicker picker = new DatePicker(this);
        picker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        dlg.setTitle(R.string.select_date).setView(picker)
                .setPositiveButton(R.string.str_reg_next_step,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // DatePicker months are zero-based, hence the +1; %02d pads month
                                // and day, so month index 2 and day 5 become "-03-05" after the
                                // year.
                                String day = String.format("%d-%02d-%02d", picker.getYear(),
                                        picker.getMonth() + 1, picker.getDayOfMonth());
                                // Forwards the date TextView and the shop row; showTimePicker
                                // receives them as flag and shopItemView, writing the label into
                                // the first and the value into the tag of the second.
                                showTimePicker(dateTv, flag, day);
                                hideKeyboard();
                            }

                        }).create().show();
    }

    /**
     * 显示时间选择器；选定后写回店铺 itemView的 tv_order_delivery_date 文本。
     * <p>
     * 选完后组合为 "yyyy-MM-dd HH:mm" 存入店铺数据的 deliveryTime。
     */
    private void showTimePicker(final View flag, final View shopItemView, final String day) {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        // The shop row's tag is the OrderShopData attached in renderShops, so the chosen time is
        // written straight into the data submitOrder later sends.
        final TextView tv = (TextView) flag;
        final OrderShopData shop = (OrderShopData) shopItemView.getTag();
        final String previousTime = shop.getDeliveryTime();
        // 清空之前的配送时间
        shop.setDeliveryTime("");
        // The stored time is cleared before the dialog opens. If the dialog is left without OK,
        // the previous stored value is restored so it matches the text still shown.
        final Calendar c = Calendar.getInstance();
        final TimePicker picker = new TimePicker(this);
        // The 24-hour view keeps the picker consistent with the HH:mm string built from
        // getCurrentHour below.
        picker.setIs24HourView(true);
        picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(c.get(Calendar.MINUTE));

        dlg.setTitle(day).setView(picker)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        shop.setDeliveryTime(previousTime);
                    }
                })
                .setPositiveButton(R.string.str_ok_space,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Zero-pads both parts, so 9 hours and 5 minutes give "09:05".
                                String time = String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
                                // The " >" suffix lives only in the label; the stored value is
                                // "yyyy-MM-dd HH:mm" without it.
                                tv.setText(day + " " + time + " >");
                                shop.setDeliveryTime(day + " " + time);
                            }

                        }).create().show();
    }

    /**
     * Shows either the chosen address or an add-address button. onFirst is true only when
     * initViews calls it, so the click listeners that open the address picker are bound once and
     * later refreshes only change visibility and text. With a null address it falls back to the
     * session default, and only when that is also null does it switch to the empty state;
     * otherwise the views stay as they were.
     */
    private void refreshAddressView(AddressData address, boolean onFirst) {

        RelativeLayout addressMgrRl = (RelativeLayout) findViewById(R.id.rl_order_cfg_addr_mgr);

        final TextView tvOrderCfmAddrChange = addressMgrRl.findViewById(R.id.tv_order_cfm_addr_change);
        final Button btnOrderCfmAddAddr = addressMgrRl.findViewById(R.id.btn_order_cfm_add_addr);
        final LinearLayout llordercfmaddr = addressMgrRl.findViewById(R.id.ll_order_cfm_addr);

        if (onFirst) {
            OnClickListener clickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    openAddressSelect();
                }

            };
            addressMgrRl.setOnClickListener(clickListener);
            btnOrderCfmAddAddr.setOnClickListener(clickListener);
        }

        // 根据地址是否存在切换视图状态
        if (address == null) {
            AddressData addrr = UserSession.getInstance().getDefaultAddress(true);
            if (addrr == null) { // 还是没有地址
                tvOrderCfmAddrChange.setVisibility(View.INVISIBLE);
                btnOrderCfmAddAddr.setVisibility(View.VISIBLE);
                llordercfmaddr.setVisibility(View.GONE);
            }
        } else {
            tvOrderCfmAddrChange.setVisibility(View.VISIBLE);
            btnOrderCfmAddAddr.setVisibility(View.GONE);
            llordercfmaddr.setVisibility(View.VISIBLE);
            int color = getResources().getColor(R.color.theme_color1);
            TextView tvHAN = (TextView) llordercfmaddr.findViewById(R.id.tv_order_cfm_address_name);
            String userName = getResources().getString(R.string.str_addr_name);
            SpannableString msp = new SpannableString(userName + address.getName());
            // Colours only the value that follows the label, from the label's length to the end,
            // so the prefix keeps its normal colour.
            msp.setSpan(new ForegroundColorSpan(color), userName.length(), msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvHAN.setText(msp);

            tvHAN = (TextView) llordercfmaddr.findViewById(R.id.tv_order_cfm_address_phone);
            String tel = getResources().getString(R.string.str_addr_phone);
            msp = new SpannableString(tel + address.getPhone());
            msp.setSpan(new ForegroundColorSpan(color), tel.length(), msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvHAN.setText(msp);

            tvHAN = (TextView) llordercfmaddr.findViewById(R.id.tv_order_cfm_address_full);
            userName = getResources().getString(R.string.str_addr_full);
            msp = new SpannableString(userName + address.getFullAddress());
            msp.setSpan(new ForegroundColorSpan(color), userName.length(), msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvHAN.setText(msp);
        }
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its result map is
     * posted as message 11 to MessageHandler, which was created on the main thread in initData and
     * therefore handles it on that thread.
     */
    private void payWithAlipay(final String orderString) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(OrderConfirmActivity.this);
                Map<String, String> result = alipay.payV2(orderString, true);

                Message msg = new Message();
                msg.what = 11;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Closes this screen and opens the orders list; payment polling calls it once the server
     * confirms payment.
     */
    private void onStoreIdChanged(long storeId) {
        finish();
        startActivity(new Intent(this, OrdersActivity.class));
    }


    /**
     * 弹出配送方式选择框，选定后更新店铺的配送方式。
     */
    private void showDeliveryTypePopup(final View flag, final View shopItemView) {
        // Lets the user choose one of delivery codes 1, 2 and 3 for a single shop. The picker
        // shows their texts, always preselects the first entry and, on OK, maps the chosen text
        // back to a code stored on the shop row's OrderShopData.
        final View delivery = getLayoutInflater().inflate(R.layout.popup_delivery_type,
                null);
        final TextView deliveryTypeTv = (TextView) flag;
        final OrderShopData tag = (OrderShopData) shopItemView.getTag();
        final PopupWindow pw = new PopupWindow(delivery, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, true);
        delivery.findViewById(R.id.btn_opts_ok).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                PickerView pv = (PickerView) delivery.findViewById(R.id.pv_delivery_types);
                deliveryTypeTv.setText(pv.getSelected() + " >");
                //设置订货单中的发货类型
                int deliveryTypeInt = AppUtils.getDeliveryCode(delivery.getContext(), pv.getSelected());
                tag.setDeliveryType(deliveryTypeInt);

                LinearLayout address1 = (LinearLayout) shopItemView.findViewById(R.id.ll_delivery_address1);
                LinearLayout address2 = (LinearLayout) shopItemView.findViewById(R.id.ll_delivery_address2);

                // The same rule renderProductShop applies: the shop's address rows are visible
                // only for delivery code 1.
                int visibility = tag.getDeliveryType() != 1 ? View.GONE : View.VISIBLE;
                address1.setVisibility(visibility);
                address2.setVisibility(visibility);
                pw.dismiss();
            }
        });
        PickerView pv = (PickerView) delivery.findViewById(R.id.pv_delivery_types);
        final List<String> pickerData = new ArrayList<String>();
        pickerData.add(AppUtils.getDeliveryText(delivery.getContext(), 1));
        pickerData.add(AppUtils.getDeliveryText(delivery.getContext(), 2));
        pickerData.add(AppUtils.getDeliveryText(delivery.getContext(), 3));
        pv.setData(pickerData);
        pv.setSelected(0);

        // Slides in from the bottom. The background drawable is set so that touches outside can
        // dismiss the popup.
        pw.setAnimationStyle(R.style.BottomInOutAnim);
        pw.setOutsideTouchable(true);
        Drawable d = getResources().getDrawable(R.drawable.theme_s_shape);
        pw.setBackgroundDrawable(d);
        pw.showAtLocation(getContentView(), Gravity.BOTTOM, 0, 0);

    }

    /**
     * 初始化数据
     */
    private void initData() {

        // Every key has a default, so a missing extra gives empty strings or 0. Without any extras
        // confirmList and defaultShopId remain null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            confirmList = (ArrayList<OptionData>) extras.getSerializable("ORDER_CONFIRM");
            defaultShopId = extras.getString("ORDER_DEFSHOP", "");
            deliveryDate = extras.getString("ORDER_DDDATE", "");
            deliveryExtra = extras.getString("ORDER_DELIVERY", "");
            deliveryType = extras.getInt("ORDER_DELIVERY_TI", 0);
            prePayType = extras.getInt("ORDER_PREPAY_TI", 0);
        }

        // 拆解所有产品到shop维度
        shopList = new ArrayList<>();

        //按店铺加载数据
        loadShopData();
        // 加载默认地址
        address = UserSession.getInstance().getDefaultAddress(true);
        // 0 stands for "no address" both here and in the submit request.
        addressId = address != null ? address.getAddressId() : 0;
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading) // 设置图片下载期间显示的图片
                .showImageOnFail(R.drawable.img_error) // 设置图片Uri为空或是错误的时候显示的图片
                .cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader = ImageLoader.getInstance();
        // Created here on the main thread so both the Alipay result and the poll ticks are handled
        // there.
        handler = new MessageHandler(this);
        payReceiver = new PayResultReceiver();
        // Registered for the whole life of the screen and unregistered in onDestroy; each
        // pay-success broadcast schedules one payment poll.
        registerReceiver(payReceiver, new IntentFilter("ACTION_PAY_SUCCESS"));

    }

    private MessageHandler handler;
    private PayResultReceiver payReceiver;

    /**
     * 加载店的数据
     */
    private void loadShopData() {

        // Requests the selected products grouped by shop. On success it reads the shop list, the
        // is_repeat order id and the rights_id, then seeds every shop with the delivery time,
        // delivery type and prepay flag from the Intent so all shops start out alike. If parsing
        // throws, the exception is printed and renderShops is skipped, while any shops already
        // added stay in shopList.
        final LoadingDialog loading = LoadingDialog.create(this);
        loading.show();

        String uri = HttpModule.buildOrderShopForBelong(confirmList, defaultShopId);
        new DataRequester(uri, new ApiClient.SimpleApiCallback() {

            @Override
            public void onAuthFailed() {
                loading.dismiss();
            }

            @Override
            public void onFailure(int errCode) {

                loading.dismiss();
                NavigationHelper.startNetErrorForResult(OrderConfirmActivity.this);
            }

            @Override
            public void onDataError(int code, String message) {

                loading.dismiss();
                // When showDialogForCode returns true it has handled the code itself, and the
                // toast is skipped.
                if (AppUtils.showDialogForCode(OrderConfirmActivity.this, code, message)) {
                    return;
                }
                Toast.makeText(OrderConfirmActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                loading.dismiss();
                try {

                    JSONObject data1 = (JSONObject) data;
                    JSONArray shopsInfo = data1.getJSONArray("shopids");//获取店铺ID
                    // A non-zero value is later treated as the id of an existing matching order
                    // and makes submit show the repeat dialog.
                    isRepeat = data1.getLong("is_repeat"); //判断是不是重复订单
                    // Read by renderProductShop to choose the sample fee reduction for members.
                    rightsId = data1.getInt("rights_id");//权益类型
                    for (int i = 0; i < shopsInfo.length(); i++) {
                        OrderShopData item = new OrderShopData();
                        item.ImportDataFromJSON(shopsInfo.getJSONObject(i), confirmList);
                        //设置店铺信息
                        item.setDeliveryTime(deliveryDate);
                        item.setDeliveryType(deliveryType);
                        item.setPrePayType(prePayType);
                        if (shopList != null) {
                            shopList.add(item);
                        }
                    }
                    //刷新得到的数据展示到手机上
                    renderShops();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).requestWhenOnline(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setLayout must run before initViews looks views up, and initData must run first because
        // refreshAddressView reads the address it loads.
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setLayout(R.layout.activity_order_confirm, 0);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered once and nulled, so this step never repeats for the same
        // instance.
        MBYApplication.removeActivity(this);
        if (payReceiver != null) {
            unregisterReceiver(payReceiver);
            payReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * 初始化页面视图
     */
    private void initViews() {

        // Only the left title button does anything: it closes the screen without submitting.
        TitleBar tb = (TitleBar) findViewById(R.id.tb_order_confirm);
        tb.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean checkStatus) {
            }
        });

        // Passing true binds the address click listeners; later refreshes pass false.
        this.refreshAddressView(address, true);
        bindSubmitButton();
    }


    private void hideKeyboard() {
        // Uses the decor view's window token so the keyboard closes no matter which view currently
        // holds focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }


    /**
     * Inflates one item_order_shop row for each shop in shopList order. Each row is tagged with
     * its OrderShopData, which the delivery pickers read back, and renderProductShop fills the row
     * and adds it to the container. Nothing is drawn if the layout lacks ll_order_shops.
     */
    private void renderShops() {
        shopsContainer = (LinearLayout) findViewById(R.id.ll_order_shops);
        if (shopsContainer != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < shopList.size(); i++) {
                //这里单纯只是单独显示每一家店铺的信息
                final View row = inflater.inflate(R.layout.item_order_shop, null);
                final OrderShopData item = shopList.get(i);
                row.setTag(item);
                //公用容器
                productsContainer = (LinearLayout) row.findViewById(R.id.ll_order_cfm_products);
                renderProductShop(row,item );
            }
        }

    }

    /**
     * 渲染单个店铺的产品列表、配送信息和总价。
     *
     * @param row  店铺的 itemView
     * @param item 店铺数据
     */
    private void renderProductShop(final View row,final OrderShopData item) {
        // Adds one product row per OptionData and totals the shop as the sum of price times number
        // plus sample fees. The sample fee is 0 when the fee is 0, when the number exceeds the
        // configured sample-cut number, or when the number equals it. Below that number, a
        // discount flag of 1 makes the fee free with struck-through text. With discount 0, a
        // non-score flag of "0" applies rights 3 (free), rights 2 (half) or the full fee, and any
        // other flag gives half. Example: number 2, fee 30, threshold 5, discount 0, flag "0",
        // rights 2 gives 2*30/2 = 30; with price 10 the shop total is 20 + 30 = 50.
        LayoutInflater li = LayoutInflater.from(row.getContext());
        shopSubtotal = 0;
        totalPrice = 0;
        // Parsed as an int below, so the session value must be numeric; "0" selects the
        // rights-based branch.
        String isNoScore = UserSession.getInstance().getIsNoScoreCustomer(true);
        double shopTotal = 0;
        double productTotal = 0;
        double sampleTotal = 0;

        //products
        for (int n = 0; n < item.getOptionProducts().size(); n++) {
            //OptionData
            final OptionData p = item.getOptionProducts().get(n);

            View rowItem = li.inflate(R.layout.item_order_inner, null);
            rowItem.findViewById(R.id.tv_product_option).setVisibility(View.GONE);
            rowItem.setTag(p);

            // 产品标题
            TextView tvt = (TextView) rowItem.findViewById(R.id.tv_product_title);
            tvt.setText(p.getProName());
            tvt = (TextView) rowItem.findViewById(R.id.tv_product_definedid);
            tvt.setText(p.getDefinedId());
            //产品价格 格式化
            tvt = (TextView) rowItem.findViewById(R.id.tv_product_price);
            TextView pr1 = rowItem.findViewById(R.id.tv_product_price1);
            String v = String.format(getString(R.string.product_price_fmt1),
                    AppUtils.formatTwoDecimals(p.getPrice()));
            SpannableString lPrice = new SpannableString(v);

            // The normal text size is applied to characters from index 1 up to two before the end
            // of the formatted price, so for a six-character string indices 1 to 3 are resized.
            int noticeLength = NumberUtils.roundToInt(UIAttr.getUIScale(getResources().getString(R.string.normal_text_size)));
            lPrice.setSpan(new AbsoluteSizeSpan(noticeLength),
                    1, lPrice.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvt.setText(lPrice);

            //产品数量
            tvt = (TextView) rowItem.findViewById(R.id.tv_product_count);
            // The quantity is shown with one decimal, followed by the product's knit unit name.
            String numTxt = String.format(getString(R.string.product_knit_num_fmt),
                    AppUtils.formatOneDecimal(p.getNumber()), p.getKnitUnitName());
            tvt.setText(numTxt);

            //样板费用
            TextView tvSampleCutNew = rowItem.findViewById(R.id.tv_order_cfm_sample_cut_fee);
            TextView tvSampleCutNewDelete = rowItem.findViewById(R.id.tv_order_cfm_sample_cut_fee_delete);

            UIImageView imStatus = (UIImageView) rowItem.findViewById(R.id.iv_sample_image);
            imStatus.setVisibility(View.GONE);
            tvSampleCutNew.setVisibility(View.GONE);
            double sampleCutFeeTotal = 0;
            tvSampleCutNew.setVisibility(View.GONE);
            String formatStr = AppUtils.appContext.getResources().getString(R.string.product_price_fmt_sample_cut_new);
            // The undiscounted fee for this line. It feeds the labels below, while
            // sampleCutFeeTotal holds the amount actually charged.
            double lSample = p.getNumber() * p.getSampleCutFee();
            if ((p.getSampleCutFee() == 0)||(p.getNumber() > AppConfig.getInstance().getSampleCutNumber())){
                sampleCutFeeTotal = 0;
            }else if((AppConfig.getInstance().getSampleCutNumber()) > p.getNumber()&&(p.getSampleCutFeeDiscount() == 0)){

                //如果会员有样板优惠，则进行展示
                if (Integer.parseInt(isNoScore) == 0){

                    if(rightsId == 3){
                        p.getNumber();
                        p.getSampleCutFee();
                        sampleCutFeeTotal = 0;
                        imStatus.setVisibility(View.VISIBLE);
                        imStatus.setBackgroundResource(R.mipmap.icon_sample_cut_all);
                        tvSampleCutNew.setVisibility(View.GONE);
                        tvSampleCutNewDelete.setVisibility(View.VISIBLE);
                        String sampleCutAll = String.format(formatStr,AppUtils.formatTwoDecimals(lSample),AppUtils.formatTwoDecimals(p.getSampleCutFee()));
                        tvSampleCutNewDelete.setText(sampleCutAll);
                        // The strike-through flag shows the full fee as waived under rights 3.
                        tvSampleCutNewDelete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //设置中划线

                    }else if(rightsId == 2){
                        // Rights 2 halves the fee, and the label shows the same halved amount.
                        sampleCutFeeTotal = p.getNumber()*p.getSampleCutFee()/2;
                        imStatus.setVisibility(View.VISIBLE);
                        imStatus.setBackgroundResource(R.mipmap.icon_sample_cut_half);
                        tvSampleCutNew.setVisibility(View.VISIBLE);
                        tvSampleCutNewDelete.setVisibility(View.GONE);
                        tvSampleCutNew.setText(String.format(formatStr,AppUtils.formatTwoDecimals(lSample/2),AppUtils.formatTwoDecimals(p.getSampleCutFee())));
                    }else{
                        sampleCutFeeTotal = p.getNumber()*p.getSampleCutFee();
                        imStatus.setVisibility(View.GONE);
                        tvSampleCutNew.setVisibility(View.VISIBLE);
                        tvSampleCutNewDelete.setVisibility(View.GONE);
                        tvSampleCutNew.setText(String.format(formatStr,AppUtils.formatTwoDecimals(lSample),AppUtils.formatTwoDecimals(p.getSampleCutFee())));
                    }
                }else{
                    // A non-zero non-score flag gets half the fee, shown without the icon.
                    sampleCutFeeTotal = p.getNumber()*p.getSampleCutFee()/2;
                    imStatus.setVisibility(View.GONE);
                    tvSampleCutNew.setVisibility(View.VISIBLE);
                    tvSampleCutNewDelete.setVisibility(View.GONE);
                    tvSampleCutNew.setText(String.format(formatStr,AppUtils.formatTwoDecimals(lSample/2),AppUtils.formatTwoDecimals(p.getSampleCutFee())));
                }
            }else if((AppConfig.getInstance().getSampleCutNumber()) > p.getNumber()&&(p.getSampleCutFeeDiscount() == 1)){
                p.getNumber();
                p.getSampleCutFee();
                sampleCutFeeTotal = 0;
                tvSampleCutNew.setVisibility(View.GONE);
                tvSampleCutNewDelete.setVisibility(View.VISIBLE);
                String sampleCutAll = String.format(formatStr,AppUtils.formatTwoDecimals(lSample),AppUtils.formatTwoDecimals(p.getSampleCutFee()));
                tvSampleCutNewDelete.setText(sampleCutAll);
                // A per-product discount flag of 1 waives the fee whatever the member's rights.
                tvSampleCutNewDelete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //设置中划线
            }else{
                sampleCutFeeTotal = 0;
            }
            //店铺总价为产品金额与样板费之和
            sampleTotal += sampleCutFeeTotal;
            productTotal += p.getPrice() * p.getNumber();
            // Recomputed after each product, so after the loop it holds the whole shop's sum, or 0
            // when the shop has no products.
            shopTotal = productTotal + sampleTotal;
            // 产品图片
            RoundAngleImageView iv = (RoundAngleImageView) rowItem.findViewById(R.id.iv_product_preview);
            String uri = HttpModule.getProductSmallImageUrl(p.getFileName());
            imageLoader.displayImage(uri, iv, imageOptions,
                    AppUtils.getImageListener());

            View line = rowItem.findViewById(R.id.line_product_bottom);
            // Hides the divider under the last product only.
            line.setVisibility(n == item.getOptionProducts().size() - 1 ? View.GONE : View.VISIBLE);

            // productsContainer was set to this row's own container by renderShops just before
            // this call.
            productsContainer.addView(rowItem);
        }

        //shop、 deliver
        // 店铺名
        TextView shopNameTv = (TextView) row.findViewById(R.id.tv_order_shopname);
        shopNameTv.setText(item.GetShopName());


        // 送货方式
        final TextView deliveryTypeTv = (TextView) row.findViewById(R.id.tv_order_delivery_ways);
        deliveryTypeTv.setText(AppUtils.getDeliveryText(row.getContext(), item.getDeliveryType()) + " >");
        AppUtils.expandTouchArea((View) deliveryTypeTv);
        // Focus and click both open the popup, so reaching the label by keyboard focus also
        // triggers it.
        deliveryTypeTv.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    showDeliveryTypePopup(v, row);
                }
            }
        });
        deliveryTypeTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDeliveryTypePopup(v, row);
            }
        });

        // 送货时间
        final TextView timeTv = (TextView) row.findViewById(R.id.tv_order_delivery_date);
        // The initial text is the ORDER_DDDATE extra copied into every shop by loadShopData.
        timeTv.setText(item.getDeliveryTime() + " >");
        AppUtils.expandTouchArea((View) timeTv);
        timeTv.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    showDatePicker(v, row);
                }
            }
        });
        timeTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker(v, row);
            }
        });

        // 店铺地址
        TextView addressTv = (TextView) row.findViewById(R.id.tv_order_delivery_address);
        addressTv.setText(item.GetShopAddress());
        LinearLayout address1 = (LinearLayout) row.findViewById(R.id.ll_delivery_address1);
        LinearLayout address2 = (LinearLayout) row.findViewById(R.id.ll_delivery_address2);
        // Address rows are visible only for delivery code 1, the same rule the delivery popup
        // applies after a change.
        if(item.getDeliveryType() != 1){
            address1.setVisibility(View.GONE);
            address2.setVisibility(View.GONE);
        }else{
            address1.setVisibility(View.VISIBLE);
            address2.setVisibility(View.VISIBLE);
        }

        // 总价
        TextView shopsumTv = (TextView) row.findViewById(R.id.tv_order_cfm_total_price);

        // Shows shopTotal, the product amount plus charged sample fees for this shop only.
        shopsumTv.setText(String.format(getResources().getString(R.string.str_total_price_fmt_new),
                AppUtils.formatTwoDecimals(shopTotal)));

        // The row is attached only after it is completely filled.
        shopsContainer.addView(row);
    }

    /**
     * 绑定下订单按钮事件
     */
    private void bindSubmitButton() {
        // tryAcquireClick throttles repeated taps. The checks then run in order: no shops shows a
        // toast, no address shows a toast, a non-zero isRepeat shows the repeat dialog, and
        // otherwise the order is submitted.
        Button submitBt = (Button) findViewById(R.id.btn_order_cfm_ok);
        submitBt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                if (shopList == null || shopList.size() <= 0) {
                    Toast.makeText(OrderConfirmActivity.this,
                            R.string.PRODUCT_EMPTY,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                //未选择地址时提示
                if (address == null) {
                    Toast.makeText(OrderConfirmActivity.this, R.string.PLZ_ADD_ADDRESS, Toast.LENGTH_SHORT).show();
                } else if (isRepeat!=0) {

                    // The dialog lets the user either submit anyway or open the existing order.
                    showRepeatOrderDialog();

                }   else {
                    submitOrder();
                }
            }
        });
    }

    /**
     * 订单创建成功后的回调。
     * - prePayType==1 → 弹出预付款对话框
     * - 其他 → 直接跳"我的订单"页
     */
    private void onOrderSubmitted() {
        // prePayType comes from the Intent and is the same value copied into every shop.
        switch (prePayType) {
            case 1:
                showPrepayDialog();
                break;
            default:
                finish();//finish当前页面
                Intent intent = new Intent(this, OrdersActivity.class);
                startActivity(intent);
                break;

        }
    }

    /**
     * 显示重复订单的提示
     */
    private void showRepeatOrderDialog() {

        // The left button submits a new order anyway, and the right opens the existing order whose
        // id is in isRepeat. The dialog ignores outside touches so one of the two must be chosen.
        TipDialog dlg = new TipDialog(this, R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {

            @Override
            public void onLeftClick() {
                submitOrder();
            }

            @Override
            public void onRightClick() {
                requestRepeatOrder(isRepeat);
            }
        }).setTitle(getString(R.string.str_repeat_title))
                .setMessage(getString(R.string.str_repeat_tip))
                .setLeftText(getString(R.string.str_repeat_confirm))
                .setRightText(getString(R.string.str_repeat_cancel));
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
    }

    /**
     * 显示预付款的提示
     */
    private void showPrepayDialog() {
        // The left button merges the orders created by submitOrder, as kept in repeatOrderResult,
        // into one prepayment, stores the response as prePayData and opens the pay popup. The
        // right button defers payment and goes to the orders list. This flow depends on
        // submitOrder having run first.
        TipDialog dlg = new TipDialog(this, R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {

            @Override
            public void onLeftClick() {
                String url = HttpModule.buildOrderMerge(repeatOrderResult);
                new DataRequester(url, new ApiClient.ApiCallback() {

                    @Override
                    public void onFailure(int errCode) {
                        NavigationHelper.startNetErrorForResult(OrderConfirmActivity.this);

                    }

                    @Override
                    public void onDataError(int code, String message) {
                        Toast.makeText(OrderConfirmActivity.this, message, Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onSuccess(int code, String message, Object data) {
                        JSONObject jsonObject = (JSONObject) data;
                        prePayData = new PrePayData(jsonObject);

                        showPayPopup();

                    }
                }).fetchAndLog();
            }

            @Override
            public void onRightClick() {
                finish();
                Intent intent = new Intent(OrderConfirmActivity.this, OrdersActivity.class);
                startActivity(intent);
            }
        }).setTitle(getString(R.string.str_order_prepay))
                .setMessage(getString(R.string.str_order_prepay_tip))
                .setLeftText(getString(R.string.str_order_prepay_paynow))
                .setRightText(getString(R.string.str_order_prepay_payafter));
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
    }

    /**
     * 显示预付款的支付方式选择框
     *
     */
    private void showPayPopup() {
        // Shows the amount to prepay and two checkboxes tagged PAY_ZFB and PAY_WX that act as a
        // radio group. payType is set only by clicking one of them, and the OK button dismisses
        // the popup before startPayment reads that value.
        final LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View anchor = mLayoutInflater.inflate(R.layout.popup_pay, null);
        final PopupWindow dlg = new PopupWindow(anchor, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, true);
        anchor.findViewById(R.id.btn_order_pay_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                dlg.dismiss();
                startPayment();
            }
        });

        TextView stv = (TextView) anchor.findViewById(R.id.tv_order_should_pay);
        String txt = getString(R.string.str_order_should_pay1);
        SpannableString sv = new SpannableString(txt + String.format(getString(R.string.product_price_fmt1),
                AppUtils.formatTwoDecimals(prePayData.getPreNeedpay())));
        // Only the leading label is coloured; the formatted amount keeps the default colour.
        sv.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_color1)), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stv.setText(sv);
        final ArrayList<CheckBox> totalCBs = new ArrayList<>();
        CheckBox cb = (CheckBox) anchor.findViewById(R.id.cb_order_pay_zfb);
        cb.setTag("PAY_ZFB");
        AppUtils.expandTouchArea(cb, new Rect(5000, 20, 20, 100));
        totalCBs.add(cb);
        cb = (CheckBox) anchor.findViewById(R.id.cb_order_pay_wx);
        cb.setTag("PAY_WX");
        AppUtils.expandTouchArea(cb, new Rect(5000, 20, 20, 100));
        totalCBs.add(cb);
        final Button payBtn = (Button) anchor.findViewById(R.id.btn_order_pay_ok);
        OnClickListener cbListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // Checking a box unchecks the other and records its tag as payType. Tapping an
                // already checked box re-checks it, so one choice always remains selected once
                // made.
                if (cb.isChecked()) {
                    payBtn.setEnabled(true);
                    Iterator<CheckBox> it = totalCBs.iterator();
                    while (it.hasNext()) {
                        CheckBox item = it.next();
                        if (item != cb) {
                            item.setChecked(false);
                        }
                    }
                    payType = (String) cb.getTag();
                } else {
                    cb.setChecked(true);
                }
            }
        };
        ((CheckBox) anchor.findViewById(R.id.cb_order_pay_zfb)).setOnClickListener(cbListener);
        ((CheckBox) anchor.findViewById(R.id.cb_order_pay_wx)).setOnClickListener(cbListener);

        dlg.setAnimationStyle(R.style.BottomInOutAnim);
        dlg.setOutsideTouchable(true);
        Drawable d = getResources().getDrawable(R.drawable.theme_s_shape);
        dlg.setBackgroundDrawable(d);
        dlg.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        dlg.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dlg.showAtLocation(getContentView(), Gravity.BOTTOM, 0, 0);
    }

    private void startPayment() {

        // Dispatches on the checkbox tag: PAY_ZFB goes to Alipay, PAY_WX to WeChat, and anything
        // else shows an error toast.
        if (payType.equals("PAY_ZFB")) {

            requestAlipayOrder();
        } else if (payType.equals("PAY_WX")) {
            payWeixin();

        } else {
            Toast.makeText(OrderConfirmActivity.this,"error pay",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Asks the server for the signed Alipay order string of the prepay order and passes it to
     * payWithAlipay. An empty string stops the flow silently, and a missing key throws a
     * JSONException that is printed.
     */
    private void requestAlipayOrder() {
        String url = HttpModule.buildOrderAlipay(prePayData.getPrePayOrderId());
        DataRequester requester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int code, String message, Object data) {


                try {
                    String orderString = ((JSONObject) data).getString("orderstring");
                    if(orderString!=null&&orderString.length()!=0){
                        System.out.println("加签参数orderstring:--"+orderString);
                        payWithAlipay(orderString);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int errCode) {
                NavigationHelper.startNetErrorForResult(OrderConfirmActivity.this);

            }

            @Override
            public void onDataError(int code, String message) {
                Toast.makeText(OrderConfirmActivity.this, message, Toast.LENGTH_SHORT).show();

            }
        });
        requester.requestWhenOnline(this);

    }

    private void payWeixin() {
        // Reuses a spinner already showing, otherwise creates one; every callback dismisses it and
        // clears the field.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
        }
        loadingDialog.show();
        String url = HttpModule.buildOrderPaymentWxInfo(prePayData.getPrePayOrderId());
        new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

            }

            @Override
            public void onFailure(int errCode) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                NavigationHelper.startNetErrorForResult(OrderConfirmActivity.this);

            }

            @Override
            public void onDataError(int code, String message) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Toast.makeText(OrderConfirmActivity.this, message, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                // WxPayHelper builds the PayReq from the server response. This screen learns of
                // success only through the ACTION_PAY_SUCCESS broadcast, which starts polling.
                PayReq payReq = WxPayHelper.createPayRequest((JSONObject) data);
                if (wxApi == null) {
                    wxApi = WXAPIFactory.createWXAPI(OrderConfirmActivity.this,
                            AppConfig.getInstance().getWxMchid());
                    wxApi.registerApp(AppConfig.getInstance().getWxAppid());
                }

                wxApi.sendReq(payReq);
            }

        }).requestWhenOnline(this);
    }

    /**
     * Opens the address list in no-edit mode with request code 200; the chosen address comes back
     * in onActivityResult under result code 201.
     */
    private void openAddressSelect() {
        Intent intent;
        intent = new Intent(this, AddressActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("ADDRESS_NOEDIT", true);
        intent.putExtras(bundle);
        startActivityForResult(intent, 200);
    }

    /**
     * 开始提交订单
     */
    private void submitOrder() {

        // Posts every shop with its delivery settings, the default shop id and addressId. The
        // JSONArray returned is kept in repeatOrderResult for the prepayment merge. After success
        // the caller receives result code 301, and onOrderSubmitted decides between paying now and
        // going to the orders list.
        final LoadingDialog loading = LoadingDialog.create(this);
        loading.show();

        String uri = HttpModule.buildOrderCreateWithShop(shopList, defaultShopId, addressId);
        new DataRequester(uri, new ApiClient.SimpleApiCallback() {

            @Override
            public void onAuthFailed() {
                loading.dismiss();
            }

            @Override
            public void onFailure(int errCode) {

                loading.dismiss();
                NavigationHelper.startNetErrorForResult(OrderConfirmActivity.this);
            }

            @Override
            public void onDataError(int code, String message) {

                loading.dismiss();
                if (AppUtils.showDialogForCode(OrderConfirmActivity.this, code, message)) {
                    return;
                }
                Toast.makeText(OrderConfirmActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                repeatOrderResult = (JSONArray) data;

                // 重新记录最近一次下单成功时的店铺
                UserSession.getInstance().setLastShopId(Long.parseLong(defaultShopId));

                loading.dismiss();

                Toast.makeText(OrderConfirmActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                setResult(301);
                onOrderSubmitted();
            }
        }).requestWhenOnline(this);
    }

    private class PayResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Each matching broadcast schedules one delayed poll of the payment status.
            if (action.equals("ACTION_PAY_SUCCESS")) {
                schedulePoll();
            }
        }
    }

    /**
     * 轮询状态
     */
    private void pollPayStatus() {
        // Each call counts one attempt. Data errors and network failures retry through
        // schedulePoll until pollCount reaches maxPollCount, then stop with a toast. Trace:
        // broadcast, wait 500 ms, attempt 1 fails, wait 1000 ms, attempt 2 fails, wait 1500 ms,
        // attempt 3 fails and 3 >= 3 stops. Success closes the screen and opens the orders list.
        pollCount++;

        String url = HttpModule.buildOrderPaymentConfirm(prePayData.getPrePayOrderId());
        new DataRequester(url, new ApiClient.SimpleApiCallback() {

            @Override
            public void onAuthFailed() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // Resetting the delay and count means a resumed poll starts over from the first
                // 500 ms step.
                pendingPayQuery = true;//页面返回后继续查询支付结果
                pollDelayMs = 500;
                pollCount = 0;
            }

            @Override
            public void onDataError(int code, String message) {

                if (pollCount >= maxPollCount) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Toast.makeText(OrderConfirmActivity.this, message, Toast.LENGTH_SHORT).show();
                } else {
                    schedulePoll();
                }
            }

            @Override
            public void onFailure(int errCode) {
                if (pollCount >= maxPollCount) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Toast.makeText(OrderConfirmActivity.this, R.string.STR_ALIPAY_PROCESS, Toast.LENGTH_SHORT).show();
                } else {
                    schedulePoll();
                }
            }

            @Override
            public void onSuccess(int code, String message, Object data) {

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                //支付完成
                onStoreIdChanged(prePayData.getPrePayOrderId());

            }
        }).requestWhenOnline(this);
    }


    /**
     * Static and holding only a weak reference, so queued messages do not keep a closed screen
     * alive. Message 11 carries the Alipay result map from payWithAlipay, and message 1 is a poll
     * tick from schedulePoll.
     */
    static private class MessageHandler extends Handler {

        private WeakReference<OrderConfirmActivity> activity;

        public MessageHandler(OrderConfirmActivity activity) {
            this.activity = new WeakReference<OrderConfirmActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 11: {
                    // Wraps the map returned by payV2 to read its status code and result text.
                    WxPayHelper.PayResult result = new WxPayHelper.PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */

                    String resInfo = result.getResult();// 同步返回需要验证的信息

                    String resStatus = result.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resStatus, "9000")) {
                        Toast.makeText(activity.get(), R.string.STR_ALIPAY_PRESUCCESSED, Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        if (TextUtils.equals(resStatus, "8000")) {
                            Toast.makeText(activity.get(), R.string.STR_ALIPAY_PROCESS, Toast.LENGTH_SHORT)
                                    .show();

                        } else {
                            // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                            Toast.makeText(activity.get(), R.string.STR_ALIPAY_FAILED, Toast.LENGTH_SHORT)
                                    .show();
                        }

                    }
                    // Whatever the status, this screen closes and the orders list opens.
                    activity.get().finish();
                    activity.get().startActivity(new Intent(activity.get(), OrdersActivity.class));
                }
                break;

                case 1: {
                    OrderConfirmActivity target = activity.get();
                    // A tick arriving after the screen is gone or finishing is dropped, so no
                    // request starts for a dead activity.
                    if (target != null && !target.isFinishing()) {
                        target.pollPayStatus();
                    }
                }
            }
        }
    }

    /**
     * Counts confirm requests; it is compared with maxPollCount and reset only when a poll gets an
     * auth failure.
     */
    private int pollCount = 0;
    private final int maxPollCount = 3;
    private int pollDelayMs = 500;
    /**
     * These match the checkbox tags set in showPayPopup.
     */
    private final String payAlipayTag = "PAY_ZFB";
    private final String payWxTag = "PAY_WX";

    /**
     * 延迟发起一次支付结果查询，每次间隔递增 500ms
     */
    private void schedulePoll() {
        // Shows a spinner only when none is showing, so repeated scheduling keeps a single one
        // until a poll ends it.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
            loadingDialog.show();
        }
        Message msg = new Message();
        msg.what = 1;
        // Message 1 makes MessageHandler call pollPayStatus after the current delay.
        handler.sendMessageDelayed(msg, pollDelayMs);
        // The delay grows by 500 ms per call: 500, 1000, 1500 ms. pollPayStatus's onAuthFailed
        // resets it to 500.
        pollDelayMs += 500;
    }

    @Override
    public void initFragments() {
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches on the returned result code, not on the request code.
        switch (resultCode) {
            case 501: {

                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The STORE_SELECT_ID extra replaces the id sent with the next submit.
                        addressId = data.getLongExtra("STORE_SELECT_ID", 0L);
                    }
                }
            }
            case 101: {
                // 在支付成功返回后才能轮询订单支付确认

                if (pendingPayQuery) {
                    pendingPayQuery = false;
                    schedulePoll();
                }
                break;
            }
            case 201: {

                // Result 201 carries the chosen AddressData. The view is refreshed without
                // rebinding listeners, and addressId is updated so the next submit uses the new
                // address.
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    address = (AddressData) bundle.getSerializable("ADDRESS_SELECT");
                    refreshAddressView(address, false);
                    addressId = address.getAddressId();
                }
                break;
            }
            default:
                break;
        }
    }
}
