/*
 * Shows one shop order record passed in through getData(), read-only, inside a pull-to-refresh
 * scroll view. onCreateView inflates the layout and builds the image options. It then stores the
 * record in orderRecord through loadOrderRecord, fills the delivery header in initViews, and fills
 * the rest in bindOrderData. That covers status, number, time, supplier, one inflated row per
 * product line, and the price totals. initViews dereferences orderRecord, so loadOrderRecord must
 * run first. The contact button opens a ShowTelDialog filled by buildContactList from the same
 * record.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.dialog.ShowTelDialog;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.RCImageView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.ShopOrdersDetailRecordData;
import cn.bribetec.mby.data.ShopOrdersRecordData;
import cn.bribetec.mby.data.ContactData;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单准备信息
 *
 */
public class ShopOrdersRecordDetailFragment extends UMBaseFragment {

    /**
     * The hosting activity, assigned at the start of onCreateView; bindOrderData reads resources
     * through it, so it must be set before binding.
     */
    private Context context;

    /**
     * Shared ImageLoader singleton plus options built once in onCreateView; every product row's
     * preview image is loaded with both.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    /**
     * Configured in initViews to allow pulling only from the top edge.
     */
    private PullToRefreshScrollView pullRefreshScrollView;
    /**
     * Record read from getData() by a direct cast, so data of any other type throws
     * ClassCastException there.
     */
    private ShopOrdersRecordData orderRecord;

    /**
     * Reads data before the null check further down, so a null record throws here; onCreateView
     * catches that and still returns the view.
     */
    private void bindOrderData(final ShopOrdersRecordData data) {
        // 订单提示语句
        TextView tvOrderStatus = (TextView) findChildView(R.id.tv_order_status);
        // Order type name and pay type name fill the two placeholders of the status format string,
        // in that order.
        tvOrderStatus.setText(String.format(getString(R.string.str_order_paytype_status_fmt), data.getOrderTypeName(), data.getPayTypeName()));
        //订单编号
        TextView tvOrderNo = (TextView) findChildView(R.id.tv_order_no);
        tvOrderNo.setText(String.format(getString(R.string.str_order_no_fmt), String.valueOf(data.getOrderid())));
        //下单时间
        TextView tvOrderTime = (TextView) findChildView(R.id.tv_order_time);
        tvOrderTime.setText(String.format(getString(R.string.str_order_time_fmt), data.getOrderdate()));
        //供货方
        TextView tvOrderShop = (TextView) findChildView(R.id.tv_order_shopname);
        tvOrderShop.setText(data.getCusname());
        TextView tvOrderService = (TextView) findChildView(R.id.tv_order_shop_service);
        tvOrderService.setText(context.getString(R.string.str_contact_customer));
        // The listener captures the final data parameter, so the dialog always reflects the record
        // that was bound.
        tvOrderService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored whenever AppUtils.tryAcquireClick returns false.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // The contact list is rebuilt on every accepted tap rather than cached.
                List<ContactData> contactData = buildContactList(data);
                ShowTelDialog showTelDialog = new ShowTelDialog(getActivity(), R.style.AppDialogStyle, new ShowTelDialog.OnPhoneClickListener() {
                    @Override
                    public void onPhoneSelected(String tel) {

                    }
                });
                showTelDialog.setData(contactData, "联系客户");
                showTelDialog.show();

            }
        });
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout llInner = (LinearLayout) findChildView(R.id.ll_order_detail_inner);
        // Clears earlier rows so binding again does not duplicate product items.
        llInner.removeAllViews();
        if (data != null) {
            List<ShopOrdersDetailRecordData> records = data.getOrderdetail();
            UIRelativeLayout itemOrder;
            TextView tvProductTitle;
            TextView tvProductDefinedCode;
            TextView tvProductPrice;
            TextView tvProductCount;
            RCImageView rcPreview;
            // A null detail list would throw here; an empty one just leaves the section blank.
            for (int i = 0; i < records.size(); i++) {
                final ShopOrdersDetailRecordData record = records.get(i);
                // Inflated with attachToRoot false so the item's layout params resolve against
                // llInner, then added explicitly below.
                itemOrder = (UIRelativeLayout) inflater.inflate(R.layout.item_shop_orders_record_prodcut, llInner, false);
                itemOrder.getUIAttr().updateViewLayoutAttrs(itemOrder);
                // Zeroes only left and right padding, keeping the top and bottom padding set by
                // the scaled attributes just applied.
                itemOrder.setPadding(0, itemOrder.getPaddingTop(), 0, itemOrder.getPaddingBottom());
                itemOrder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppUtils.tryAcquireClick()) {
                            return;
                        }
                    }
                });
                llInner.addView(itemOrder);
                tvProductTitle = (TextView) itemOrder.findViewById(R.id.tv_product_title);
                tvProductTitle.setText(record.getProname());

                tvProductDefinedCode = (TextView) itemOrder.findViewById(R.id.tv_product_definedid);
                tvProductDefinedCode.setText(record.getDefinedid());

                //tvProductPrice
                tvProductPrice = (TextView) itemOrder.findViewById(R.id.tv_product_price);
                SpannableString productPrice = new SpannableString(String.format(getString(R.string
                        .product_price_fmt1), AppUtils.formatTwoDecimals(record.getPrice())));
                // Text size comes from the normal_text_size string resource, scaled by
                // UIAttr.getUIScale and rounded to whole pixels.
                int priceSize = NumberUtils.roundToInt(UIAttr.getUIScale(getResources().getString(R.string.normal_text_size)));
                // Resizes all but the first character and the last two. For a six-character
                // string, indices 1 to 3 change and the rest keep the view's size. A string under
                // three characters would give an invalid range.
                productPrice.setSpan(new AbsoluteSizeSpan(priceSize), 1, productPrice.length() - 2,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvProductPrice.setText(productPrice);

                //tvProductCount
                tvProductCount = (TextView) itemOrder.findViewById(R.id.tv_product_count);
                tvProductCount.setText(String.format(getString(R.string.product_knit_num_fmt),
                        AppUtils.formatOneDecimal(record.getNumber()), record.getUnit_name()));

                //rcPreview
                rcPreview = (RCImageView) itemOrder.findViewById(R.id.iv_product_preview);
                int radius = context.getResources().getDimensionPixelSize(R.dimen.normal_radius);
                // Four equal radii are joined with pipes, so a radius of 8 pixels becomes
                // "8|8|8|8", with white as the second argument.
                rcPreview.setCornerRadii(radius + "|" + radius + "|" + radius + "|" + radius, context
                        .getResources().getColor(R.color.white));
                String previewUrl = record.getImg();
                // Loads asynchronously; the stub image shows until the load ends, and the error
                // image shows on failure.
                imageLoader.displayImage(previewUrl, rcPreview, imageOptions, AppUtils.getImageListener());
            }
        }
        // Summary rows are looked up by container first, then by their inner text view.
        View orderPrice1 = findChildView(R.id.ll_order_price1);
        TextView tvOrderPrice1 = (TextView)orderPrice1.findViewById(R.id.tv_order_price1);

        View orderPrice6 = findChildView(R.id.ll_order_price6);
        TextView tvOrderPrice6 = (TextView)orderPrice6.findViewById(R.id.tv_order_price6);

        View orderPrice2 = findChildView(R.id.ll_order_price2);
        TextView tvOrderPrice2 = (TextView)orderPrice2.findViewById(R.id.tv_order_price2);

        View orderPrice3 = findChildView(R.id.ll_order_price3);
        TextView tvOrderPrice3 = (TextView)orderPrice3.findViewById(R.id.tv_order_price3);

        View orderPrice4 = findChildView(R.id.ll_order_price4);
        TextView tvOrderPrice4 = (TextView)orderPrice4.findViewById(R.id.tv_order_price4);

        View orderPrice5 = findChildView(R.id.ll_order_price5);
        TextView tvOrderPrice5 = (TextView)orderPrice5.findViewById(R.id.tv_order_price5);
        TextView tv_order_should_pay = (TextView)orderPrice5.findViewById(R.id.tv_order_should_pay);

        //赋值开始  商品合计 加工费合计 运费 优惠折扣 实付款
        tvOrderPrice1.setText(String.format(getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(data.getTotalMoney())));//商品合计
        tvOrderPrice2.setText(String.format(getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(data.getCarriage())));//运费
        // Only rows 1, 2 and 6 get values (goods total, carriage, processing cost); rows 3 to 5
        // are hidden entirely.
        orderPrice3.setVisibility(View.GONE);
        orderPrice4.setVisibility(View.GONE);
        orderPrice5.setVisibility(View.GONE);
        tvOrderPrice6.setText(String.format(getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(data.getProcesscost())));//加工费合计

    }

    /**
     * Only stores the argument; it must run before initViews and bindOrderData, which both read
     * orderRecord.
     */
    private void loadOrderRecord() {
        orderRecord = (ShopOrdersRecordData) getData();
    }


    private void initViews() {

        TitleBar titleBar = (TitleBar) findChildView(R.id.tb_order_detail);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                // The left title button closes the whole host activity, not just this fragment.
                getActivity().finish();
            }

            @Override
            public void onRightClick(View v, boolean isButtonClicked) {

            }
        });

        //下拉刷新
        pullRefreshScrollView = (PullToRefreshScrollView) findChildView(R.id.ptr_sv_order_detail);
        // PULL_FROM_START limits refreshing to pulling down from the top.
        pullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });

        TextView tvOrderReceiver = (TextView) findChildView(R.id.tv_order_detail_receiver);
        TextView tvReceiverPhone = (TextView) findChildView(R.id.tv_order_detail_phone);
        // Deliver type 1 shows delivery time and address and leaves the phone view untouched. Any
        // other value shows receiver name, phone and full address, using getAddress.
        TextView tvReceiverAddress = (TextView) findChildView(R.id.tv_order_detail_address);
        //收货户Cusname
        if (orderRecord.getDeliver_type()==1) {
            tvOrderReceiver.setText(getString(R.string.str_order_delivery_time1) + orderRecord.getDeliverTime());//配送时间
            tvReceiverAddress.setText(getString(R.string.str_order_delivery_addr1) + orderRecord.getAddress());//配送地址
        }else {
            tvOrderReceiver.setText(getString(R.string.str_addr_name) + orderRecord.getCusname());
            tvReceiverPhone.setText(orderRecord.getPhone());
            tvReceiverAddress.setText(getString(R.string.str_addr_full) + orderRecord.getAddress());
        }
    }


    /**
     * 获取联系人列表
     */
    public List<ContactData> buildContactList(ShopOrdersRecordData record) {
        // Builds four entries in a fixed order: company, customer name, phone and address. The
        // address comes from getAddr, not getAddress as in initViews.
        List<ContactData> contactDatas = new ArrayList<ContactData>();
        ContactData company = new ContactData();
        company.setName(getResources().getString(R.string.shop_order_record_company));
        company.setValue(record.getCompany());
        contactDatas.add(company);

        ContactData contacter = new ContactData();
        contacter.setName(getResources().getString(R.string.shop_order_record_cusname));
        contacter.setValue(record.getCusname());
        contactDatas.add(contacter);

        ContactData contact = new ContactData();
        contact.setName(getResources().getString(R.string.shop_order_record_tel));
        // The phone goes into the tel field, not value; it is the only entry set this way.
        contact.setTel(record.getPhone());
        contactDatas.add(contact);

        ContactData address = new ContactData();
        address.setName(getResources().getString(R.string.shop_order_record_address));
        address.setValue(record.getAddr());
        contactDatas.add(address);

        return contactDatas;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assigned before anything else because the binding code below reads resources through it.
        context = getActivity();
        inflateView(R.layout.fragment_shop_orders_detail_record);
        // Images are cached in memory and on disc and decoded as RGB_565, two bytes per pixel,
        // which saves memory at the cost of alpha.
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading)
                .showImageOnFail(R.drawable.img_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader = ImageLoader.getInstance();
        // Order matters: load the record, fill the header, then bind the rest.
        loadOrderRecord();
        initViews();
        // Any exception during binding is printed and swallowed, so a partly filled view is still
        // returned.
        try {
            bindOrderData(orderRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the root created by inflateView, ignoring the inflater and container arguments.
        return getRootView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
