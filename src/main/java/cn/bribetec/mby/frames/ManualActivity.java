/*
 * Lets a logged-in user enter a product by hand and either add it to the cart or go straight to
 * order confirmation; the product has a code, name, price, quantity, unit, and process, quality
 * and package requirements. onCreate builds the form in initViews and then calls loadShopChoices.
 * Its response fills the shop and contact lists and picks a default shop, and only then wires the
 * shop name view to open showShopPicker. Picking a shop calls loadServiceLabel, which relabels the
 * service view and chains into loadShopInfo to refresh the contacts and QR code that
 * showServicePicker later hands to its dialog. onClick validates the form and routes to addToCart
 * or openOrderConfirm, and both turn the inputs into one OptionData through buildOptionData.
 */
package cn.bribetec.mby.frames;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.bribetec.base.ui.UIButton;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.PickerView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.ContactData;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.Shop;
import cn.bribetec.mby.dialog.ShopServiceDialog;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManualActivity extends UMBaseActivity implements View.OnClickListener{
    public static String TAG = "ManualActivity";
    /** - inputs */
    private EditText productCodeEdit, productNameEdit, priceEdit, countEdit, processReqEdit, qualityReqEdit, packageReqEdit;
    /** - checks */
    private String selectedUnit;

    /** - shop choices holder */
    private UITextView shopNameView, customServiceView;
    /**
     * confirmedShopId and selectedShopId hold shop ids as decimal strings. "-1" means nothing is
     * picked while several shops exist, "0" is the ask-customer-service row, and a value above 0
     * gets the shop-service label and dialog type 1. onClick refuses to proceed while
     * confirmedShopId is "-1" and more than one shop is offered. shopQrcode is overwritten by
     * every shop response and passed to the service dialog.
     */
    private String confirmedShopId, shopQrcode;
    /**
     * Set only by a successful add to cart; the title bar's back button then finishes with result
     * code 702 instead of setting no result.
     */
    private boolean orderSubmitted = false;
    /**
     * Kept between the contact pick and onRequestPermissionsResult, so the number can still be
     * dialled after the permission prompt returns.
     */
    private String phoneNumber = "";

    /** flags */
    private boolean choicesLoading = false, choicesLoaded = false;
    private boolean infoLoading = false, retryPending = false;

    /** 用户选择的资料 */
    private String selectedShopId = "0";
    /**
     * Contacts shown by the service dialog; filled by the first shop-bind response, then replaced
     * wholesale by loadShopInfo after each shop change.
     */
    private List<ContactData> shopInfos = new ArrayList<ContactData>();
    /**
     * Shops offered in the picker, in server order; their ids become the codes list that maps a
     * picked row back to a shop id.
     */
    private List<Shop> shopChoices = new ArrayList<Shop>();


    /** - find the index of item in shop choices, if no match return -1 */
    private int indexOfItem(List<String> shopChoices, String shopName){
        // Linear scan with equals, so the first of duplicate rows wins; looking up "12 North" in
        // ["7 East", "12 North", help text] returns 1.
        for(int i = 0; i < shopChoices.size(); i++){
            if(shopName.equals(shopChoices.get(i))){
                return i;
            }
        }
        return -1;
    }

    /** 析取 码单位 */
    private final String meterTag = "METER_CHECKBOX_SELECT",
            kgTag = "KG_CHECKBOX_SELECT",
            yardTag = "YARD_CHECKBOX_SELECT";


    /** 添加进购物车 异步请求 */
    private void addToCart(final View view) {
        // The caller disables the button before this runs and every callback re-enables it, so a
        // second tap can only happen after the server answers. The request URL is built from a
        // one-element array holding the current form.
        final OptionData optionData = buildOptionData();
        BaseData[] optionDatas = new BaseData[1];
        optionDatas[0] = optionData;
        String url = HttpModule.buildShoppingOperate(optionDatas, 1);
        new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
                view.setClickable(true);
            }

            @Override
            public void onFailure(int code) {
                view.setClickable(true);
                NavigationHelper.startNetErrorForResult(ManualActivity.this);
            }

            @Override
            public void onDataError(int errorCode, String errorMsg) {
                view.setClickable(true);
                // showDialogForCode gets the first chance at the error; the toast appears only
                // when it returns false.
                if (AppUtils.showDialogForCode(ManualActivity.this, errorCode, errorMsg)) {
                    return;
                }
                Toast.makeText(ManualActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int resultCode, String msg, Object obj) {
                // Remembered so that leaving through the title bar reports result 702 to the
                // caller.
                orderSubmitted = true;
                view.setClickable(true);
                Toast.makeText(ManualActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
            }
        }).requestWhenOnline(this);
    }


    /** 获取当前选择的店铺的信息 异步请求 */
    private void loadServiceLabel(final String type) {
        // type is the chosen shop id string; the label changes and the shop info reloads only
        // after this binding request succeeds.
        final String url = HttpModule.buildChangeBindShop(type);
        new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
            }

            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(ManualActivity.this);
            }

            @Override
            public void onDataError(int errorCode, String errorMsg) {
                Toast.makeText(ManualActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int resultCode, String msg, Object obj) {
                // Ids above 0 show the shop-service label, while "0" (the help row) shows the
                // customer-service label.
                customServiceView.setText(Integer.parseInt(type) > 0 ?
                        AppUtils.appContext.getResources().getString(R.string.str_shop_service) :
                        AppUtils.appContext.getResources().getString(R.string.str_custom_service));

                String loadShopId = "0";
                // A negative selection such as "-1" loads the info for "0" and leaves
                // confirmedShopId untouched; any id from 0 upward is both loaded and confirmed.
                if (Integer.parseInt(selectedShopId) >= 0) {
                    loadShopId = selectedShopId;
                    confirmedShopId = selectedShopId;
                }
                // Chained after the binding succeeds, so the dialog's contacts follow the newly
                // bound shop.
                loadShopInfo(loadShopId);
            }
        }).requestWhenOnline(this);
    }

    /** Picker used for shop selection */
    private void showShopPicker(final List<String> choices, final List<String> codes) {
        // choices holds display rows and codes holds the ids at the same positions; the OK handler
        // maps the picked text back to its id through indexOfItem.
        final View popupView = getLayoutInflater().inflate(R.layout.popup_delivery_type, null);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ((UIButton) popupView.findViewById(R.id.btn_pickview_title)).setText("选择店铺");
        popupView.findViewById(R.id.btn_opts_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                PickerView pvDeliveryTypes = (PickerView) popupView.findViewById(R.id.pv_delivery_types);
                // The view shows the picked row text even when no code matches; in that case
                // selectedShopId keeps its previous value.
                shopNameView.setText(pvDeliveryTypes.getSelected());
                String curSelected = pvDeliveryTypes.getSelected();

                // Picking the last row, the help text appended by loadShopChoices, yields code "0"
                // and sets both ids to "0".
                if (indexOfItem(choices, curSelected) != -1) {
                    int index = indexOfItem(choices, curSelected);
                    selectedShopId = codes.get(index);
                    confirmedShopId = codes.get(index);
                }
                // Runs even when the selection is unchanged, so OK always re-sends the binding
                // request.
                loadServiceLabel(selectedShopId);
                popup.dismiss();
            }
        });

        PickerView pvDeliveryTypes = (PickerView) popupView.findViewById(R.id.pv_delivery_types);
        pvDeliveryTypes.setData(choices);
        // The first row is preselected, so pressing OK without scrolling picks the first shop.
        pvDeliveryTypes.setSelected(0);
        popup.setAnimationStyle(R.style.BottomInOutAnim);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.theme_s_shape));
        // the popup window is dismissed when clicking outside of popup
        popup.showAtLocation(getContentView(), Gravity.BOTTOM, 0, 0);
    }

    private void loadShopChoices() {
        // Stops a second overlapping bind request; only the failure callbacks clear this flag.
        if (choicesLoading) {
            return;
        }

        choicesLoading = true;
        final String url = HttpModule.buildShopBind();
        new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
                choicesLoading = false;
                infoLoading = false;
                retryPending = false;
            }

            @Override
            public void onFailure(int code) {
                choicesLoading = false;
                infoLoading = false;
                retryPending = false;
                NavigationHelper.startNetErrorForResult(ManualActivity.this);
            }

            @Override
            public void onDataError(int errorCode, String errorMsg) {
                choicesLoading = false;
                infoLoading = false;
                retryPending = false;
                Toast.makeText(ManualActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int resultCode, String msg, Object obj) {
                choicesLoaded = true;
                infoLoading = false;
                if (retryPending) {
                    retryPending = false;
                }

                JSONObject jsonObject = (JSONObject) obj;
                try {
                    // Each entry of choice_shops becomes a Shop and each entry of shop_info a
                    // ContactData; both are appended to the existing lists.
                    JSONArray shopChoiceArray = jsonObject.optJSONArray("choice_shops");
                    for (int i = 0; i < shopChoiceArray.length(); i++) {
                        JSONObject choiceObject = shopChoiceArray.optJSONObject(i);
                        Shop shop = new Shop(choiceObject);
                        shopChoices.add(shop);
                    }

                    // check shop info array
                    JSONArray shopInfoArray = jsonObject.optJSONArray("shop_info");
                    for (int i = 0; i < shopInfoArray.length(); i++) {
                        JSONObject shopInfoObj = shopInfoArray.optJSONObject(i);
                        ContactData contact = new ContactData(shopInfoObj);
                        shopInfos.add(contact);
                    }

                    // Exactly one shop is chosen automatically and gets the shop-service label.
                    // Zero or several shops leave both ids at "-1" and show the selection tip, and
                    // onClick blocks "-1" only when more than one shop exists.
                    if (shopChoices.size() == 1) {
                        Shop only = shopChoices.get(0);
                        selectedShopId = only.getShopId();
                        confirmedShopId = only.getShopId();
                        shopNameView.setText(only.getShopId() + " " + only.getShopName());
                        customServiceView.setText(AppUtils.appContext.getResources().getString(R.string.str_shop_service));
                    } else {
                        shopNameView.setText(getString(R.string.str_select_shop_tip));
                        confirmedShopId = "-1";
                        selectedShopId = "-1";
                        customServiceView.setText(AppUtils.appContext.getResources().getString(R.string.str_custom_service));
                    }
                    // optString yields an empty string when the key is absent.
                    shopQrcode = jsonObject.optString("shop_qrcode");

                    // Attached only after a successful response, so tapping the shop view does
                    // nothing before the list arrives.
                    shopNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!AppUtils.tryAcquireClick()) {
                                return;
                            }
                            if (LoginManager.isLoggedIn(ManualActivity.this)) {
                                // With one shop or none the picker never opens, so the automatic
                                // choice stays as set.
                                if (shopChoices.size() > 1) {
                                    List<String> choices = new ArrayList<String>(), codes = new ArrayList<String>();
                                    for (int i = 0; i < shopChoices.size(); i++) {
                                        Shop shop = shopChoices.get(i);
                                        String shopCode = shop.getShopId();
                                        choices.add(shopCode + " " + shop.getShopName());
                                        codes.add(shopCode);

                                    }
                                    // Extra last row paired with code "0", asking customer service
                                    // to choose the shop.
                                    choices.add("不清楚选择什么店铺，请客服帮我");
                                    codes.add("0");
                                    showShopPicker(choices, codes);
                                }
                            } else {
                                LoginManager.redirectToLogin(ManualActivity.this);
                            }

                        }
                    });

                } catch (Exception e) {
                    // Any exception while parsing skips the rest of the block, including attaching
                    // the shop view listener.
                    e.printStackTrace();
                }
            }
        }).requestWhenOnline(this);
    }



    /**
     * Replaces shopInfos with a fresh list rather than appending, and refreshes shopQrcode; unlike
     * the other requests here, it is sent with fetchAndLog.
     */
    private void loadShopInfo(String shopId) {
        final String url = HttpModule.buildShopInformation(shopId);
        new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
            }

            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(ManualActivity.this);
            }

            @Override
            public void onDataError(int errorCode, String errorMsg) {
                Toast.makeText(ManualActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int resultCode, String msg, Object obj) {
                JSONObject jsonObject = (JSONObject) obj;
                JSONArray shopInfoArray = jsonObject.optJSONArray("shop_info");
                shopInfos = new ArrayList<ContactData>();
                for (int i = 0; i < shopInfoArray.length(); i++) {
                    JSONObject shopInfoObj = shopInfoArray.optJSONObject(i);
                    ContactData contact = new ContactData(shopInfoObj);
                    shopInfos.add(contact);
                }
                shopQrcode = jsonObject.optString("shop_qrcode");
            }
        }).fetchAndLog();
    }

    private void showServicePicker() {
        ShopServiceDialog dialog = new ShopServiceDialog(this, R.style.AppDialogStyle);
        final String title;
        int type = 0;
        // Ids above 0 open the dialog as the shop-service variant with type 1; "0" and "-1" open
        // the customer-service variant with type 0.
        if (Integer.parseInt(selectedShopId) > 0) {
            title = AppUtils.appContext.getString(R.string.str_shop_service);
            type = 1;
        } else {
            title = AppUtils.appContext.getString(R.string.str_custom_service);
        }
        dialog.setData(shopInfos, title, shopQrcode, type, new ShopServiceDialog.OnContactClickListener() {
            @Override
            public void onContactSelected(String phone) {
                phoneNumber = phone;
                // Without CALL_PHONE the call is deferred. Request code 10111 comes back through
                // onRequestPermissionsResult, which dials the saved phoneNumber once the
                // permission is granted.
                if (ContextCompat.checkSelfPermission(ManualActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ManualActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 10111);
                } else {
                    callPhone(phoneNumber);
                }
            }
        });
        dialog.show();
    }
    /** 拨号 */
    private void callPhone(String phoneNum) {
        Intent intent = new Intent();
        // ACTION_CALL dials without confirmation and needs the CALL_PHONE permission, which a
        // contact pick asks for (10111) while it is missing.
        intent.setAction(Intent.ACTION_CALL);
        // The number is put into a tel: URI exactly as the dialog passed it.
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(intent);
    }


    /**
     * initViews
     */
    private void initViews() {
        // * -- 初始化 输入框
        productCodeEdit = (EditText) findViewById(R.id.et_product_code);
        AppUtils.expandTouchArea(productCodeEdit);
        productNameEdit = (EditText) findViewById(R.id.et_product_name);
        AppUtils.expandTouchArea(productNameEdit);
        priceEdit = (EditText) findViewById(R.id.et_product_price);
        AppUtils.expandTouchArea(priceEdit);
        countEdit = (EditText) findViewById(R.id.et_product_count);
        AppUtils.expandTouchArea(countEdit);
        // * -- 初始化 选择框
        // -- 初始化 单位
        final CheckBox meterCheck = ((CheckBox) findViewById(R.id.cb_meter_selected));
        AppUtils.expandTouchArea(meterCheck);
        final CheckBox kgCheck = ((CheckBox) findViewById(R.id.cb_kg_selected));
        AppUtils.expandTouchArea(kgCheck);
        final CheckBox yardCheck = ((CheckBox) findViewById(R.id.cb_yard_selected));
        AppUtils.expandTouchArea(yardCheck);
        // The three unit boxes act as a radio group; meter starts checked and selectedUnit starts
        // as its tag.
        final ArrayList<CheckBox> boxes = new ArrayList<>();
        meterCheck.setChecked(true);
        meterCheck.setTag(meterTag);
        boxes.add(meterCheck);
        kgCheck.setTag(kgTag);
        boxes.add(kgCheck);
        yardCheck.setTag(yardTag);
        boxes.add(yardCheck);
        selectedUnit = (String) meterCheck.getTag();
        // -- 单位选中监听
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // Clicking an unchecked box checks it, clears the other two and stores its tag.
                // Clicking the checked box unchecks it, so it is re-checked, which keeps exactly
                // one unit selected.
                if (cb.isChecked()) {
                    for (CheckBox iCb : boxes) {
                        if (iCb != cb) iCb.setChecked(false);
                    }
                    selectedUnit = (String) cb.getTag();
                } else cb.setChecked(true);
            }
        };
        meterCheck.setOnClickListener(ocl);
        kgCheck.setOnClickListener(ocl);
        yardCheck.setOnClickListener(ocl);

        shopNameView = (UITextView) findViewById(R.id.tv_manual_shop_name_select);
        customServiceView = (UITextView) findViewById(R.id.tv_custom_service);
        customServiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                showServicePicker();
            }
        });

        countEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Leading zeros are removed by reparsing: "05" becomes "5.0" and "00" becomes
                // "0.0", while "0.5" reparses to "0.5" and stays as typed.
                if(s.length() >= 2) {
                    if (s.toString().startsWith("0")) {
                        String number = "" + Double.parseDouble(s.toString());
                        // setText triggers this callback again, so only change differing text
                        if (!number.equals(s.toString())) {
                            countEdit.setText(number);
                            // Puts the cursor after the replaced text so typing continues at the
                            // end.
                            countEdit.setSelection(number.length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        processReqEdit = (EditText) findViewById(R.id.et_process_req);
        AppUtils.expandTouchArea(processReqEdit);
        qualityReqEdit = (EditText) findViewById(R.id.et_quality_req);
        AppUtils.expandTouchArea(qualityReqEdit);
        packageReqEdit = (EditText) findViewById(R.id.et_package_req);
        AppUtils.expandTouchArea(packageReqEdit);
        // ==== 初始化 两个按钮
        ((Button) findViewById(R.id.tv_add_to_cart)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_buy_now)).setOnClickListener(this);
    }

    /** 获取填入的 产品属性 OptionData */
    private OptionData buildOptionData() {
        String unitName;
        // Maps the stored tag to its localized unit name; any tag other than meter or kg falls
        // through to yard.
        if(selectedUnit.equals(meterTag)) unitName = getResources().getString(R.string.product_unit_meter);
        else if(selectedUnit.equals(kgTag)) unitName = getResources().getString(R.string.product_unit_kg);
        else unitName = getResources().getString(R.string.product_unit_yard);
        OptionData od = new OptionData();
        // The same two fixed values go on every manually entered product.
        od.setProtype(1);
        od.setKnitType(0);
        od.setKnitUnitName(unitName);
        od.setDefinedId(productCodeEdit.getText().toString());
        od.setProName(productNameEdit.getText().toString());
        // Throws on an unparsable price. onClick is the only caller, and it returns first in that
        // case because a failed parse leaves its price at 0.
        od.setPrice(Double.parseDouble(priceEdit.getText().toString()));
        String count = countEdit.getText().toString();
        // An empty count is sent as 1.
        if (count.equals("")) count = "1";
        od.setNumber(Double.parseDouble(count));
        od.setProcessReq(processReqEdit.getText().toString());
        od.setQualityReq(qualityReqEdit.getText().toString());
        od.setPackageReq(packageReqEdit.getText().toString());
        return od;
    }

    /** 跳转订单确认界面 */
    private void openOrderConfirm() {
        // The single OptionData goes into a list that is passed as a Serializable extra under
        // ORDER_PRECONFIRM.
        OptionData od = buildOptionData();
        ArrayList<OptionData> ods = new ArrayList<OptionData>();
        ods.add(od);
        Intent intent = new Intent(ManualActivity.this, NewShopOrderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ORDER_PRECONFIRM", ods);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        // tryAcquireClick gates repeated taps; when it refuses, the click is dropped.
        if(!AppUtils.tryAcquireClick()){
            return;
        };
        if (LoginManager.isLoggedIn(this)) {
            // The checks run in order and stop at the first failure, each with its own toast: a
            // shop chosen, a name filled in, the price, a count above 0, a count of at least 1,
            // then the count's tenths, then isValidNumber. A user who is not logged in goes to
            // login instead.
            int id = v.getId(),tip = -1;
            double price=0, count=0;
            if("-1".equals(confirmedShopId) && shopChoices.size() > 1){
                tip = R.string.str_no_select_shop;
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
                return;
            }
            if(productNameEdit.getText().toString().equals("")){
                tip = R.string.product_name_hint;
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                price = Double.parseDouble(priceEdit.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A price that fails to parse stays 0 and is rejected here, as is any value under
            // 0.0001.
            if(price<0.0001){
                tip = R.string.product_price_hint;
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                count = Double.parseDouble(countEdit.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if(count<=0.0){
                tip = R.string.product_count_hint;
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
                return;
            }
            // Counts between 0 and 1, such as 0.5, pass the previous check but fail here.
            if((count - 1.0) < 0){
                tip = R.string.product_count_least_hint;
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
                return;
            }
            // The count times ten, truncated, must be a multiple of 5: 1.5 gives 15 and passes,
            // while 1.3 gives 13 and fails.
            if((int)((count) * 10) % 5 != 0){
                tip = R.string.product_count_decimal_hint;
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
                return;
            }
            // String.valueOf gives the double's own form, e.g. "2.0" for an input of "2".
            if(AppUtils.isValidNumber(String.valueOf(count))){
                switch (id) {
                    case R.id.tv_add_to_cart:
                        // Stays disabled until one of addToCart's callbacks re-enables it.
                        v.setClickable(false);
                        addToCart(v);
                        break;
                    case R.id.btn_buy_now:
                        openOrderConfirm();
                        break;
                }
            }else{
                tip = R.string.product_count_decimal_hint;
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
            }
        } else {
            LoginManager.redirectToLogin(this);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in the application's activity list, and removed again in onDestroy.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_manual);
        TitleBar tb = (TitleBar) findViewById(R.id.tb_manual);
        tb.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                if(orderSubmitted){
                    // Result 702 is set only after something was added to the cart.
                    setResult(702);
                }
                ManualActivity.this.finish();
            }

            @Override
            public void onRightClick(View v, boolean ignore) {

            }
        });
        // initViews must run first, because loadShopChoices' callbacks write to shopNameView and
        // customServiceView.
        initViews();
        loadShopChoices();
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    // 权限请求回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 10111 matches the request made from the service dialog; every other code goes to the
            // superclass.
            case 10111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone(phoneNumber);
                } else {
                    // Permission Denied
                    Toast.makeText(this, "CALL_PHONE Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
