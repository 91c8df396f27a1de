/*
 * Shows a pre-confirmation screen for an order. It reads a list of OptionData items from the
 * launching intent, builds one row per item with its price, quantity and any sample-cut fee, and
 * shows the summed amount. While the user picks a shop id, delivery type, delivery date and time,
 * and prepay type through popups and dialogs, a background request fills shopData with the history
 * and all-shop lists that the shop picker uses. The continue button checks that there are items
 * and that every text field is filled, then passes the items, the field texts and the numeric
 * delivery and prepay codes on to OrderConfirmActivity. onCreate must run initData before
 * initViews, because building the rows reads orderitems, options and imageLoader, which initData
 * sets.
 */
package cn.bribetec.mby.frames;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.PickerView;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.ContactData;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.ShopData;
import cn.bribetec.mby.data.ShopDetailData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.ShopInfoDialog;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class OrderPreConfirmActivity extends UMBaseActivity {

    /**
     * Holds one inflated row per order item, added in list order by addContainerViews.
     */
    private LinearLayout containerLayout;
    /**
     * Items passed in under "ORDER_PRECONFIRM"; stays null when the intent has no extras, in which
     * case no rows are built and the continue button only shows PRODUCT_EMPTY.
     */
    private ArrayList<OptionData> orderitems;
    /**
     * Looked up again from the layout before each use, because fillDefaultShopId assigns it only
     * when a last shop id exists.
     */
    private EditText etShopid;
    private TextView tvDeliType;
    private TextView tvDeliDate;
    /**
     * True while the shop picker lists all shops, false while it lists history shops; set by
     * setupShopPicker and by the two tab buttons.
     */
    private boolean all;
    /**
     * Filled in place by the asynchronous shop request, so picker lists built before the response
     * arrives come from a freshly constructed ShopData.
     */
    private ShopData shopData;
    /**
     * -1 until a delivery type is picked; afterwards the code that AppUtils.getDeliveryCode maps
     * from the picked label.
     */
    private int deliveryType;
    private TextView tvPrepayType;
    /**
     * Starts at 1, the code whose label is the first prepay picker entry; replaced by
     * AppUtils.getPayMethodCode when the user confirms a choice.
     */
    private int prepayType;

    /**
     * Sum over all items of price times number plus both the charged and the struck-through
     * sample-cut fee.
     */
    private double totalPrice;
    /**
     * Sum over all items of price times number plus only the charged sample-cut fee; this is the
     * amount shown as the total.
     */
    private double productCount;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Always holds the single tip entry built in initData, which the address dialog displays.
     */
    private List<ContactData> shopInfo = new ArrayList<ContactData>();
    private ContactData mContactData;

    /**
     * Gathers the order items, starts the shop request and prepares the tip entry and image
     * options that initViews relies on.
     */
    private void initData() {
        Bundle args = this.getIntent().getExtras();
        if (args != null) {
            orderitems = (ArrayList<OptionData>) args
                    .getSerializable("ORDER_PRECONFIRM");
        }
        // Created before the request starts because the success callback writes into this same
        // instance.
        shopData = new ShopData();
        // Asynchronous; initViews runs before the response arrives, so shopData may still be empty
        // when the shop picker first opens.
        getCustomerOrderShop();
        all = false;
        mContactData = new ContactData();
        mContactData.setName(getResources().getString(R.string.str_assign_shopservice_tipName));
        mContactData.setValue(getResources().getString(R.string.str_assign_shopservice_tipValue));
        shopInfo.add(mContactData);
        // Shows a stub while loading and an error image on failure, caches in memory and on disk,
        // and decodes as RGB_565, which uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading)
                .showImageOnFail(R.drawable.img_error).cacheInMemory(true)
                .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Fetches the customer's shops and copies the JSON response into shopData; the result is read
     * only later, when the shop picker opens.
     */
    private void getCustomerOrderShop() {

        String url = HttpModule.buildCustomerOrderShop();
        DataRequester requester = new DataRequester(url,
                new ApiClient.ApiCallback() {

                    @Override
                    public void onFailure(int resultCode) {
                        // A network failure opens the net-error screen for a result instead of
                        // showing a message here.
                        NavigationHelper.startNetErrorForResult(OrderPreConfirmActivity.this);
                    }

                    @Override
                    public void onDataError(int statusCode,
                            String msg) {
                        // A server-side error shows the returned message and leaves shopData
                        // unchanged.
                        Toast.makeText(OrderPreConfirmActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int statusCode,
                            String msg, Object object) {
                        JSONObject jsonObject = (JSONObject) object;
                        // The success payload is cast to a JSONObject; ShopData parses its history
                        // and all-shop lists from it.
                        shopData.setShopData(jsonObject);
                    }
                });
        requester.fetchAndLog();
    }

    /**
     * Wires the title bar, item rows and every input on the screen; runs after setContentView and
     * initData.
     */
    private void initViews() {
        TitleBar titleBar = (TitleBar) this.findViewById(R.id.tb_order_confirm);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean isRight) {
            }
        });
        addContainerViews();
        bindTvAddressClick();
        fillDefaultShopId();
        bindChooseShopButton();
        bindTvOptionTypeClick();
        bindTvDeliveryDateClick();
        // Runs after bindTvPrepayTypeClick so the shown default text matches the prepayType of 1
        // set there.
        bindTvPrepayTypeClick();
        setDefaultPrepayTypeText();
        bindBtnContinueClick();
    }

    /**
     * Builds one row per order item, accumulates totalPrice and productCount, and shows
     * productCount as the order total.
     */
    private void addContainerViews() {
        final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap when AppUtils.tryAcquireClick refuses it, which keeps rapid taps
                // from opening the product more than once.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // Each row carries its OptionData as its tag, so one shared listener serves every
                // row.
                BaseData product = (BaseData) v.getTag();
                NavigationHelper.openProductWithoutExtras(OrderPreConfirmActivity.this, product, true);
            }
        };
        containerLayout = (LinearLayout) this.findViewById(R.id.ll_order_cfm_products);
        LayoutInflater inflater = LayoutInflater.from(this);
        if (orderitems != null) {
            for (int i = 0; i < orderitems.size(); i++) {
                OptionData detailData = orderitems.get(i);
                double sampleCutFeeTotal = 0;
                double sampleCutFeeTotalDelete = 0;
                // Fee rules, with N as the configured sample-cut number: a nonzero fee with number
                // above N charges nothing; number below N charges number times fee, into the
                // charged total when the discount flag is 0 or the struck-through total when it is
                // 1; number equal to N, or any other flag value, adds no fee.
                if (detailData.getSampleCutFee() != 0 && detailData.getNumber() > AppConfig.getInstance().getSampleCutNumber()) {
                    sampleCutFeeTotal = 0;
                } else if (AppConfig.getInstance().getSampleCutNumber() >
                        detailData.getNumber() && detailData.getSampleCutFeeDiscount() == 0) {
                    sampleCutFeeTotal = detailData.getNumber() * detailData.getSampleCutFee();
                } else if (AppConfig.getInstance().getSampleCutNumber() >
                        detailData.getNumber() && detailData.getSampleCutFeeDiscount() == 1) {
                    sampleCutFeeTotalDelete = detailData.getNumber() * detailData.getSampleCutFee();
                }
                //总价  已经把刀工费加上了
                totalPrice += detailData.getPrice()
                        * detailData.getNumber() + sampleCutFeeTotal + sampleCutFeeTotalDelete;
                productCount += detailData.getPrice() * detailData.getNumber() + sampleCutFeeTotal;
                final int idx = i;
                View oitem = inflater.inflate(
                        R.layout.item_order_inner, null);
                View oOption = oitem.findViewById(R.id.tv_product_option);
                oOption.setVisibility(View.GONE);
                oitem.setTag(detailData);
                TextView titleTv = (TextView) oitem
                        .findViewById(R.id.tv_product_title);
                titleTv.setText(detailData.getProName());
                TextView definedIdTv = (TextView) oitem.findViewById(R.id.tv_product_definedid);
                definedIdTv.setText(detailData.getDefinedId());
                TextView priceTv = (TextView) oitem
                        .findViewById(R.id.tv_product_price);
                SpannableString price = new SpannableString(String.format(
                        getString(R.string.product_price_fmt1),
                        AppUtils.formatTwoDecimals(detailData
                                .getPrice())));
                // The scaled normal text size is applied from the second character to just before
                // the last two, so the first character and the last two keep the view's own size.
                int absSize1 = NumberUtils.roundToInt(UIAttr.getUIScale(getResources().getString(R.string.normal_text_size)));
                price.setSpan(new AbsoluteSizeSpan(absSize1), 1,
                        price.length() - 2,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceTv.setText(price);
                TextView numberTv = (TextView) oitem
                        .findViewById(R.id.tv_product_count);
                numberTv.setText(String
                        .format(getString(R.string.product_knit_num_fmt),
                                AppUtils.formatOneDecimal(detailData.getNumber()),
                                detailData.getKnitUnitName()));
                //额外费用
                TextView sampleCutFee = (TextView) oitem
                        .findViewById(R.id.tv_order_cfm_sample_cut_fee);
                TextView sampleCutFeeDelete = (TextView) oitem
                        .findViewById(R.id.tv_order_cfm_sample_cut_fee_delete);
                // Both fee views start hidden; only the branches below can show one of them.
                sampleCutFee.setVisibility(View.GONE);
                sampleCutFeeDelete.setVisibility(View.GONE);
                // Only knit type 0 shows a fee line; other types show none even when the totals
                // above included a fee.
                if (detailData.getKnitType() == 0) {
                    String sampleCutFeeStringFmt = AppUtils.appContext.getResources().getString(
                            R.string.product_price_fmt_sample_cut2);
                    String sampleCutFeeStringFmt1 = AppUtils.appContext.getResources().getString(
                            R.string.product_price_fmt_sample_cut_new);
                    double totalSampleCutFee = detailData.getNumber() * detailData.getSampleCutFee();
                    double unitSampleCutFee = detailData.getSampleCutFee();
                    // Same conditions as the totals above: a nonzero fee, with number strictly
                    // below N in the inner branches, so number equal to N shows nothing.
                    if (detailData.getSampleCutFee() != 0
                            && !(detailData.getNumber() > AppConfig.getInstance().getSampleCutNumber())) {
                        if (AppConfig.getInstance().getSampleCutNumber() >
                                detailData.getNumber() && detailData.getSampleCutFeeDiscount() == 0) {
                            sampleCutFee.setVisibility(View.VISIBLE);
                            sampleCutFeeDelete.setVisibility(View.GONE);
                            // Customers flagged 1 see half the fee in this line; the totals
                            // accumulated above still use the full fee.
                            int isNoScoreCustomer = Integer.parseInt(UserSession.getInstance().getIsNoScoreCustomer(true));
                            if (isNoScoreCustomer == 1) {
                                totalSampleCutFee = totalSampleCutFee / 2;
                                unitSampleCutFee = unitSampleCutFee / 2;
                            }
                            sampleCutFee.setText(String.format(
                                    sampleCutFeeStringFmt1,
                                    AppUtils.formatTwoDecimals(totalSampleCutFee),
                                    AppUtils.formatTwoDecimals(unitSampleCutFee)));
                        } else if (AppConfig.getInstance().getSampleCutNumber() >
                                detailData.getNumber() && detailData.getSampleCutFeeDiscount() == 1) {
                            sampleCutFee.setVisibility(View.GONE);
                            sampleCutFeeDelete.setVisibility(View.VISIBLE);
                            sampleCutFeeDelete.setText(String.format(
                                    sampleCutFeeStringFmt1,
                                    AppUtils.formatTwoDecimals(totalSampleCutFee),
                                    AppUtils.formatTwoDecimals(unitSampleCutFee)));
                            // Draws the discounted fee struck through, so it is visible but reads
                            // as not charged.
                            sampleCutFeeDelete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中间横线
                        }
                    }

                }

                RoundAngleImageView knit_img = (RoundAngleImageView) oitem
                        .findViewById(R.id.iv_product_preview);
                String imgUrl = HttpModule.getProductSmallImageUrl(detailData.getFileName());
                imageLoader.displayImage(imgUrl, knit_img, options, AppUtils.getImageListener());
                View line = oitem.findViewById(R.id.line_product_bottom);
                // The last row hides its bottom divider so the list does not end with a line.
                if (idx == orderitems.size() - 1) {
                    line.setVisibility(View.GONE);
                } else {
                    line.setVisibility(View.VISIBLE);
                }
                View optionBtn = oitem.findViewById(R.id.tv_product_option);
                optionBtn.setVisibility(View.GONE);
                // The row itself is clickable and opens the product from its tag.
                oitem.setOnClickListener(itemClickListener);
                containerLayout.addView(oitem);
            }
        }
        // Shows productCount, so the struck-through fees are left out of the displayed total.
        TextView tvOrderTitle = (TextView) this.findViewById(R.id.tv_order_cfm_total_price);
        tvOrderTitle.setText(String.format(this.getString(R.string
                        .str_total_price_fmt_new),
                AppUtils.formatTwoDecimals(productCount)));
    }

    /**
     * Tapping the address text opens a dialog that lists the shopInfo tip entry under a fixed
     * title.
     */
    private void bindTvAddressClick() {
        TextView tvAddress = (TextView) findViewById(R.id.tv_order_cfm_address2);
        tvAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                ShopInfoDialog mShopInfoDialog = new ShopInfoDialog(OrderPreConfirmActivity.this,
                        R.style.AppDialogStyle);
                mShopInfoDialog.setShopInfo(shopInfo, "店铺说明");
                mShopInfoDialog.show();
            }
        });
    }

    /**
     * Prefills the shop id with the last one the session used; an id of 0 leaves the field as the
     * layout defines it.
     */
    private void fillDefaultShopId() {
        if (UserSession.getInstance().getLastShopId() != 0) {
            etShopid = (EditText) this.findViewById(R.id.et_shopid);
            // Concatenation with an empty string turns the numeric id into text for the field.
            etShopid.setText("" + UserSession.getInstance().getLastShopId());
        }
    }

    /**
     * Shows the online prepay label as the initial choice.
     */
    private void setDefaultPrepayTypeText() {
        tvPrepayType = (TextView) this.findViewById(R.id.tv_pre_pay_select);
        tvPrepayType.setText(R.string.str_order_prepay_type_online);
    }

    /**
     * The choose-shop button only opens the shop picker; the picked id is written into the shop id
     * field from there.
     */
    private void bindChooseShopButton() {
        TextView shop_select = (TextView) this.findViewById(R.id.btn_choose_shop);
        shop_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                showShopPopup();
            }
        });
    }

    /**
     * Binds the prepay field and resets prepayType to 1 each time initViews runs.
     */
    private void bindTvPrepayTypeClick() {

        tvPrepayType = (TextView) this
                .findViewById(R.id.tv_pre_pay_select);
        prepayType = 1;
        tvPrepayType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPrepayPopup();
            }
        });
    }

    /**
     * Shows a bottom popup with a two-entry prepay picker; confirming writes the chosen label into
     * the prepay field and maps it back to a code.
     */
    private void showPrepayPopup() {
        final View popDeliType = this.getLayoutInflater().inflate(
                R.layout.popup_prepay_type, null);
        final PopupWindow popupWindow = new PopupWindow(popDeliType,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View btnOk = popDeliType.findViewById(R.id.btn_prepay_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                PickerView pvTypes = (PickerView) popDeliType
                        .findViewById(R.id.pv_prepay_types);
                tvPrepayType.setText(pvTypes.getSelected());
                // The code comes from the label, so both lookups in AppUtils must agree on the
                // same texts.
                prepayType = AppUtils.getPayMethodCode(popDeliType.getContext(), pvTypes.getSelected());
                popupWindow.dismiss();
            }
        });
        PickerView deliTypes = (PickerView) popDeliType
                .findViewById(R.id.pv_prepay_types);
        List<String> data = new ArrayList<String>();
        // Entries are the labels for codes 1 and 2, in that order, with the first preselected.
        data.add(AppUtils.getPrepayTypeText(popDeliType.getContext(), 1));
        data.add(AppUtils.getPrepayTypeText(popDeliType.getContext(), 2));
        deliTypes.setData(data);
        deliTypes.setSelected(0);
        popupWindow.setAnimationStyle(R.style.BottomInOutAnim);
        // Outside touches dismiss the popup; the background drawable set next is what lets the
        // PopupWindow detect them.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.theme_s_shape));
        popupWindow.showAtLocation(this.getContentView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Binds the delivery field and sets deliveryType to -1 until the user confirms a choice.
     */
    private void bindTvOptionTypeClick() {
        tvDeliType = (TextView) this.findViewById(R.id.et_deli_style_id);
        deliveryType = -1;
        tvDeliType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeliveryPopup();
            }
        });
    }

    /**
     * Same pattern as the prepay popup, but with three delivery labels for codes 1 to 3 and
     * writing into the delivery field and deliveryType.
     */
    private void showDeliveryPopup() {
        final View popDeliType = this.getLayoutInflater().inflate(
                R.layout.popup_delivery_type, null);
        final PopupWindow popupWindow = new PopupWindow(popDeliType,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View btnOk = popDeliType.findViewById(R.id.btn_opts_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                PickerView pvTypes = (PickerView) popDeliType
                        .findViewById(R.id.pv_delivery_types);
                tvDeliType.setText(pvTypes.getSelected());
                deliveryType = AppUtils.getDeliveryCode(popDeliType.getContext(), pvTypes.getSelected());
                popupWindow.dismiss();
            }
        });
        PickerView deliTypes = (PickerView) popDeliType
                .findViewById(R.id.pv_delivery_types);
        List<String> data = new ArrayList<String>();
        data.add(AppUtils.getDeliveryText(popDeliType.getContext(), 1));
        data.add(AppUtils.getDeliveryText(popDeliType.getContext(), 2));
        data.add(AppUtils.getDeliveryText(popDeliType.getContext(), 3));
        deliTypes.setData(data);
        deliTypes.setSelected(0);
        popupWindow.setAnimationStyle(R.style.BottomInOutAnim);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.theme_s_shape));
        popupWindow.showAtLocation(this.getContentView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the shop picker popup with tabs for history and all shops; the shop id field updates
     * as soon as the selection changes, so OK only closes the popup.
     */
    private void showShopPopup() {
        final View popDeliType = LayoutInflater.from(this).inflate(R.layout.popup_shop_select,
                null);
        final PopupWindow popupWindow = new PopupWindow(popDeliType,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View btnOk = popDeliType.findViewById(R.id.btn_opts_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                popupWindow.dismiss();
            }
        });
        final PickerView pv = (PickerView) popDeliType
                .findViewById(R.id.pv_shop);
        final TextView allShops = (TextView) popDeliType.findViewById(R.id.ss_all_shops);
        final TextView histShops = (TextView) popDeliType.findViewById(R.id.ss_hist_shops);
        // The first fill lets setupShopPicker pick the tab from whether any history shops exist.
        setupShopPicker(pv, allShops, histShops, true);
        pv.setOnSelectedListener(new PickerView.OnSelectedListener() {
            @Override
            public void onSelected(View sender, String text) {
                switch (sender.getId()) {
                    case R.id.pv_shop:
                        etShopid = (EditText) OrderPreConfirmActivity.this.findViewById(R.id.et_shopid);
                        // Entries read "id name", so the first word is the shop id.
                        etShopid.setText(AppUtils.firstWordOf(text));
                        break;
                    default:
                }
            }
        });
        allShops.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // The tab buttons set the list mode and rebuild the picker without checking
                // history again.
                all = true;
                setupShopPicker(pv, allShops, histShops, false);
            }
        });
        histShops.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                all = false;
                setupShopPicker(pv, allShops, histShops, false);
            }
        });
        popupWindow.setAnimationStyle(R.style.BottomInOutAnim);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.theme_s_shape));
        popupWindow.showAtLocation(this.getContentView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Fills the picker from the history or all-shop list, with an empty first entry that is
     * preselected so no shop is chosen until the user moves the picker.
     */
    private void setupShopPicker(PickerView pickerView, TextView allShops, TextView histShops,
            boolean isNeedChangeShopType) {
        List<String> data = new ArrayList<String>();
        String firstValue = "";
        data.add(firstValue);
        // Only the first fill decides the tab: history shops present means the history tab; none
        // means the all tab, with the history tab hidden and disabled.
        if (isNeedChangeShopType) {
            if (shopData.getHistShopDetail().size() > 0) {
                all = false;
            } else {
                all = true;
                histShops.setVisibility(View.GONE);
                histShops.setEnabled(false);
            }
        }
        if (all) {
            List<ShopDetailData> allShopData = shopData
                    .getAllShopDetail();
            for (ShopDetailData sdata : allShopData) {
                data.add(sdata.getShop_id() + " " + sdata.getShop_name());
            }
            // The selected tab is white with orange text and the other is the reverse.
            allShops.setBackgroundColor(getResources().getColor(R.color.white));
            allShops.setTextColor(getResources().getColor(R.color.nav_orange_color));
            histShops.setBackgroundColor(getResources().getColor(R.color.nav_orange_color));
            histShops.setTextColor(getResources().getColor(R.color.white));
        } else {
            List<ShopDetailData> histShopData = shopData
                    .getHistShopDetail();
            for (ShopDetailData sdata : histShopData) {
                data.add(sdata.getShop_id() + " " + sdata.getShop_name());
            }
            histShops.setBackgroundColor(getResources().getColor(R.color.white));
            histShops.setTextColor(getResources().getColor(R.color.nav_orange_color));
            allShops.setBackgroundColor(getResources().getColor(R.color.nav_orange_color));
            allShops.setTextColor(getResources().getColor(R.color.white));
        }
        pickerView.setData(data);
        //默认选中为空
        pickerView.setSelected(firstValue);
    }

    /**
     * Opens the date picker both on a tap and when the field gains focus; expandTouchArea makes
     * the field easier to hit.
     */
    private void bindTvDeliveryDateClick() {
        tvDeliDate = (TextView) this.findViewById(R.id.tv_delivery_date);
        AppUtils.expandTouchArea(tvDeliDate);
        tvDeliDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });
        tvDeliDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    /**
     * Hides the soft keyboard using the window's decor view token; does nothing when the input
     * service is unavailable.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView()
                    .getWindowToken(), 0);
        }
    }

    /**
     * Validates in order (items, shop id, delivery type, date, prepay type), shows a toast for the
     * first one that fails and opens the confirmation screen only when all pass.
     */
    private void bindBtnContinueClick() {
        Button btnOrder = (Button) this.findViewById(R.id.btn_preorder_cfm_ok);
        btnOrder.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                etShopid = (EditText) OrderPreConfirmActivity.this.findViewById(R.id.et_shopid);
                if (orderitems != null && orderitems.size() > 0) {
                    // Only an exactly empty string fails here, so whitespace-only text passes.
                    if (etShopid.getText().toString().equals("")) {
                        Toast.makeText(OrderPreConfirmActivity.this,
                                R.string.PLZ_INPUT_SHOP_ID, Toast.LENGTH_SHORT)
                                .show();
                    } else if (tvDeliType.getText().toString().equals("")) {
                        Toast.makeText(OrderPreConfirmActivity.this,
                                R.string.PLZ_SELECT_DELIVERY, Toast.LENGTH_SHORT)
                                .show();
                    } else if (tvDeliDate.getText().toString().equals("")) {
                        Toast.makeText(OrderPreConfirmActivity.this,
                                R.string.PLZ_INPUT_DELIVERY_DATE, Toast.LENGTH_SHORT)
                                .show();
                    } else if (tvPrepayType.getText().toString().equals("")) {
                        Toast.makeText(OrderPreConfirmActivity.this,
                                R.string.PLZ_SELECT_PREPAY, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        openOrderConfirm();
                    }
                } else {
                    Toast.makeText(OrderPreConfirmActivity.this,
                            R.string.PRODUCT_EMPTY, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Passes the items, the four field texts and the delivery and prepay codes on to the next
     * screen; this screen stays in the back stack.
     */
    private void openOrderConfirm() {
        Intent orderConfirm = new Intent(OrderPreConfirmActivity.this,
                OrderConfirmActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("ORDER_CONFIRM", orderitems);
        args.putString("ORDER_DEFSHOP", etShopid.getText().toString());
        args.putString("ORDER_DDDATE", tvDeliDate.getText().toString());
        args.putString("ORDER_DELIVERY", tvDeliType.getText().toString());
        args.putString("ORDER_PREPAY", tvPrepayType.getText().toString());
        args.putInt("ORDER_DELIVERY_TI", deliveryType);
        args.putInt("ORDER_PREPAY_TI", prepayType);
        orderConfirm.putExtras(args);
        startActivity(orderConfirm);
    }

    /**
     * Opens a date dialog set to today; confirming it chains into the time dialog, so the field is
     * written only after both dialogs are confirmed.
     */
    private void showDatePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Calendar calendar = Calendar.getInstance();
        final DatePicker datePicker = new DatePicker(this);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        builder.setTitle(R.string.select_date).setView(datePicker)
                .setPositiveButton(R.string.str_reg_next_step, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface listener, int buttonId) {
                        // DatePicker months are zero-based, so a month index of 2 is shown as
                        // "03".
                        String date = String.format("%d-%02d-%02d",
                                datePicker.getYear(), datePicker.getMonth() + 1,
                                datePicker.getDayOfMonth());
                        showTimePicker(date);
                        hideKeyboard();

                    }
                }).create().show();
    }

    /**
     * Opens a 24-hour time dialog set to the current time and writes "date HH:mm" into the
     * delivery date field.
     */
    private void showTimePicker(final String date) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Calendar calendar = Calendar.getInstance();
        final TimePicker timePicker = new TimePicker(this);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        builder.setTitle(date).setView(timePicker)
                .setPositiveButton(R.string.str_ok_space, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface listener, int buttonId) {
                        // Hour 9 and minute 5 give "09:05".
                        String time = String.format("%02d:%02d",
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        tvDeliDate.setText(date + " " + time);
                    }
                }).create()
                .show();
    }

    /**
     * Registers with the application's activity list and sets the layout before initData and
     * initViews, because both look views up by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_preorder_confirm);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Removes the activity from the application's list before the superclass teardown.
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }
}
