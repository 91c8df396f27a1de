/*
 * Collects a cooperation-shop application (applicant, ID number, shop and introducer details and
 * up to four photos), submits it, then takes payment for the order the server returns. Each photo
 * view records its slot in index and opens the EasyPhotos album with request 101, and
 * onActivityResult uses index to choose which preview and which compressed field to fill. Submit
 * validates the form and calls submitApply, whose success opens the pay popup. Confirming calls
 * payByType, which starts either the Alipay path (background PayTask, result via PayResultHandler)
 * or the WeChat Pay path (wxApi.sendReq). The ACTION_PAY_SUCCESS receiver, registered in onCreate
 * and removed in onDestroy, closes the screen on a success broadcast.
 */
package cn.bribetec.mby.frames;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIButton;
import cn.bribetec.base.ui.UICheckBox;
import cn.bribetec.base.ui.UIEditText;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.WxPayHelper;
import cn.bribetec.mby.controls.GlideImageLoader;
import cn.bribetec.mby.controls.ImageCompressor;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MbyCooperationShopsContentActivity  extends UMBaseFragmentActivity {
    /**
     * Tags stored on the two payment check boxes; payByType compares payType against these exact
     * values to choose the payment path.
     */
    private final String payTypeZfb = "PAY_ZFB";      // 支付宝支付
    private final String payTypeWx = "PAY_WX";      //微信支付

    private UIImageView licenseImage;
    /**
     * Set only by the check-box listener in showPayPopup, to the tag of the box the user last
     * selected.
     */
    private String payType;
    /**
     * Created in onCreate on the main thread, so the Alipay worker thread's messages are handled
     * back on the UI thread.
     */
    private PayResultHandler payHandler;
    private UIImageView frontImage, backImage, qrCodeImage;
    /**
     * Compressed data-URI strings filled by onActivityResult; an empty string means no photo has
     * been chosen for that slot yet, which the submit checks rely on.
     */
    private String idCardFrontPath = "", idCardBackPath = "";
    private String qrCodePath = "", licensePath = "";
    /**
     * Which photo slot the album result belongs to: 0 ID front, 1 ID back, 2 shop QR code, 3
     * license. It stays -1 until a photo view is tapped, and then no branch in onActivityResult
     * matches.
     */
    private int index = -1;
    private ArrayList<Photo> photoList = new ArrayList<Photo>();
    private boolean isSubmit = false;
    private PopupWindow payPopup;
    private LoadingDialog loadingDialog;

    @Override
    public void initFragments() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only album results (request 101) that the user confirmed are handled; a cancelled
            // pick leaves the previous photo and path unchanged.
            if (requestCode == 101 && resultCode == RESULT_OK) {
                ArrayList<Photo> photos = data.getParcelableArrayListExtra(EasyPhotos.RESULT_PHOTOS);

                // Only the first returned photo is used. Glide shows the original file as a
                // preview, while the compressed data URI is what later goes to the server. For
                // example, after tapping the back view (index 1), the chosen photo fills backImage
                // and idCardBackPath.
                if (index == 0) {
                    Glide.with(MbyCooperationShopsContentActivity.this).load(photos.get(0).path).into(frontImage);
                    idCardFrontPath = ImageCompressor.compressToDataUri(photos.get(0).path);
                } else if (index == 1) {
                    Glide.with(MbyCooperationShopsContentActivity.this).load(photos.get(0).path).into(backImage);
                    idCardBackPath = ImageCompressor.compressToDataUri(photos.get(0).path);
                } else if (index == 2) {
                    Glide.with(MbyCooperationShopsContentActivity.this).load(photos.get(0).path).into(qrCodeImage);
                    qrCodePath = ImageCompressor.compressToDataUri(photos.get(0).path);
                } else if (index == 3) {
                    Glide.with(MbyCooperationShopsContentActivity.this).load(photos.get(0).path).into(licenseImage);
                    licensePath = ImageCompressor.compressToDataUri(photos.get(0).path);
                }

            }
        } catch (Exception ex) {
            // Any failure here, such as missing result data or a compression error, is only
            // logged, and the slot keeps its previous value.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);

        setContentView(R.layout.activity_cooperation_shop_content);
        // The handler must exist before any Alipay payment starts, because payAlipay posts to it
        // from a worker thread.
        payHandler = new PayResultHandler(this);

        payReceiver = new PaySuccessReceiver();
        // Registered for the lifetime of the activity and paired with the unregister in onDestroy,
        // so a payment success broadcast can close this screen.
        registerReceiver(payReceiver, new IntentFilter("ACTION_PAY_SUCCESS"));

        initViews();
    }

    @Override
    protected void onDestroy() {
        // The null check and reset keep unregisterReceiver from running twice on the same
        // receiver.
        if (payReceiver != null) {
            unregisterReceiver(payReceiver);
            payReceiver = null;
        }
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    private void initViews() {
        TitleBar tb = findViewById(R.id.tb_apply_menber);
        tb.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                // 关闭支付窗口
                if (payPopup != null) {
                    // Dismissing the popup first stops its window from outliving the finished
                    // activity.
                    payPopup.dismiss();
                }
                finish();
            }

            @Override
            public void onRightClick(View v, boolean isMore) {
            }
        });

        final UIEditText nameEditText = findViewById(R.id.et_apply_name);
        final UIEditText phoneEditText = findViewById(R.id.et_apply_phone);
        final UIEditText idCardEditText = findViewById(R.id.et_apply_id_card);
        final UIEditText shopNameEditText = findViewById(R.id.et_apply_shop_name);
        final UIEditText addressEditText = findViewById(R.id.et_apply_address);
        final UIEditText introNameEditText = findViewById(R.id.et_apply_introducer_name);
        final UIEditText introPhoneEditText = findViewById(R.id.et_apply_introducer_phone);

        frontImage = findViewById(R.id.iv_id_card_front);
        frontImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) return;
                // All four photo views share request code 101, so this index assignment is the
                // only thing telling onActivityResult where the result goes; it must happen before
                // the album starts.
                index = 0;
                EasyPhotos.createAlbum(MbyCooperationShopsContentActivity.this, true, GlideImageLoader.getInstance())
                        .setFileProviderAuthority("cn.bribetec.mby.fileprovider")
                        .start(101);
            }
        });

        backImage = findViewById(R.id.iv_id_card_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) return;
                index = 1;
                EasyPhotos.createAlbum(MbyCooperationShopsContentActivity.this, true, GlideImageLoader.getInstance())
                        .setFileProviderAuthority("cn.bribetec.mby.fileprovider")
                        .start(101);
            }
        });

        qrCodeImage = findViewById(R.id.iv_appley_shop_qrcode);
        qrCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) return;
                index = 2;
                EasyPhotos.createAlbum(MbyCooperationShopsContentActivity.this, true, GlideImageLoader.getInstance())
                        .setFileProviderAuthority("cn.bribetec.mby.fileprovider")
                        .start(101);
            }
        });

        // 营业执照
        licenseImage = findViewById(R.id.iv_appley_shop_license);
        licenseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) return;
                index = 3;
                EasyPhotos.createAlbum(MbyCooperationShopsContentActivity.this, true, GlideImageLoader.getInstance())
                        .setFileProviderAuthority("cn.bribetec.mby.fileprovider")
                        .start(101);
            }
        });

        final UICheckBox agreementCheckBox = findViewById(R.id.cb_apply_agreement);

        UITextView agreementButton = findViewById(R.id.tv_apply_agreement);
        agreementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) return;
                startActivity(new Intent(MbyCooperationShopsContentActivity.this, ApplyShopAgreement.class));
            }
        });

        // 电话客服
        UITextView callServiceButton = findViewById(R.id.tv_apply_hot_line_number);
        callServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) return;
                callHotLine();
            }
        });

        // 保存提交按钮事件
        UIButton submitButton = findViewById(R.id.btn_apply_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) return;

                // Field values are read at click time, not when the views are set up, so the
                // latest edits are submitted.
                String name = nameEditText.getText().toString();
                String mobile = phoneEditText.getText().toString();
                String idCard = idCardEditText.getText().toString();

                // Checks run in order and stop at the first failure. Mobile comes first, then the
                // ID number, which must be non-empty and at most 18 characters. By the third
                // branch mobile and ID are already non-empty, so only an empty name reaches it.
                // Both ID card photos are required, but the QR code and license may still be empty
                // strings.
                if (mobile.equals("") || !AppUtils.isValidPhone(mobile)) {
                    Toast.makeText(MbyCooperationShopsContentActivity.this, R.string.MOBILE_INVALID, Toast.LENGTH_SHORT).show();
                    return;
                } else if (idCard.equals("") || idCard.length() > 18) {
                    Toast.makeText(MbyCooperationShopsContentActivity.this, R.string.ID_CARD_NUMBER_INVALID, Toast.LENGTH_SHORT).show();
                    return;
                } else if (name.equals("") || mobile.equals("") || idCard.equals("")) {
                    Toast.makeText(MbyCooperationShopsContentActivity.this, R.string.APPLY_PERSON_INFO_LIMIT, Toast.LENGTH_SHORT).show();
                    return;
                } else if (idCardFrontPath.length() == 0 || idCardBackPath.length() == 0) {
                    Toast.makeText(MbyCooperationShopsContentActivity.this, R.string.APPLY_ID_CARD_ALL, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Consent to the agreement is checked only after every field and photo check has
                // passed, so its message appears last.
                if (!agreementCheckBox.isChecked()) {
                    Toast.makeText(MbyCooperationShopsContentActivity.this, R.string.APPLY_AGREEMENT_READ, Toast.LENGTH_SHORT).show();
                    return;
                }

                String shopName = shopNameEditText.getText().toString();
                String adress = addressEditText.getText().toString();
                String introName = introNameEditText.getText().toString();
                String introPhone = introPhoneEditText.getText().toString();

                // Shop name, address and introducer fields are passed without validation, as are
                // the QR code and license paths, which may still be empty.
                submitApply(name, mobile, idCard, shopName, adress, introName, introPhone,
                        idCardFrontPath, idCardBackPath, qrCodePath, licensePath);
            }
        });
    }

    /**
     * 电话客服
     */
    private void callHotLine() {
        // Before Android M, CALL_PHONE is granted at install time, so dialling goes ahead
        // directly; from M on, a runtime grant is checked first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkCallPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                // Request code 10111 is matched in onRequestPermissionsResult, which dials once
                // the user grants the permission.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CALL_PHONE}, 10111);
                return;
            }else {
                dialHotLine();
            }
        } else {
            dialHotLine();
        }
    }

    private void dialHotLine() {
        Intent intent = new Intent();
        // ACTION_CALL places the call straight away instead of opening the dialer, which is why
        // CALL_PHONE is needed. The number comes from the str_apply_hot_line_number string
        // resource.
        intent.setAction(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + getString(R.string.str_apply_hot_line_number));
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handles a new intent delivered to an existing instance; handleIntent has no body, so
        // nothing changes.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

    }

    /**
     * Static nested class with a weak reference, so a pending message does not keep a destroyed
     * activity alive.
     */
    private static class PayResultHandler extends Handler {
        private WeakReference<MbyCooperationShopsContentActivity> activityRef;

        public PayResultHandler(MbyCooperationShopsContentActivity context) {
            activityRef = new WeakReference<MbyCooperationShopsContentActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // What 11 carries the Alipay result map posted by payAlipay; what 1 is accepted and
            // ignored.
            switch (msg.what) {
                case 11: {
                    WxPayHelper.PayResult payResult = new WxPayHelper.PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(activityRef.get(), R.string.STR_ALIPAY_PRESUCCESSED, Toast.LENGTH_SHORT).show();

                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(activityRef.get(), R.string.STR_ALIPAY_PROCESS, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activityRef.get(), R.string.STR_ALIPAY_FAILED, Toast.LENGTH_SHORT).show();
                    }

                    // The screen closes after any Alipay outcome, whether success, processing or
                    // failure, once the matching toast has been shown.
                    activityRef.get().finish();

                    break;
                }
                case 1: {
                    break;
                }
            }
        }
    }

    private void submitApply(String name, String mobile, String idCard, String shopName, String address, String introName, String introPhone, String frontImg, String backImg, String qrCode, String licenseImg) {
        // The full form, including the image data-URI strings, is built into the request by
        // HttpModule.buildShopApply, and fetchAndLog then sends it.
        String url = HttpModule.buildShopApply(name, mobile, idCard, shopName, address, introName, introPhone, frontImg, backImg, qrCode, licenseImg);
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int resultCode) {
                // A network failure opens the shared network-error screen; the form and its values
                // remain on this activity.
                NavigationHelper.startNetErrorForResult(MbyCooperationShopsContentActivity.this);
            }

            @Override
            public void onDataError(int apiCode, String msg) {
                Toast.makeText(MbyCooperationShopsContentActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int apiCode, String msg, Object data) {
                try {
                    JSONObject dataJson = ((JSONObject)data);
                    Toast.makeText(MbyCooperationShopsContentActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();

                    // The amount falls back to "980" when the response has no money field. The id
                    // read next is the order id that payment uses; if it is missing, getLong
                    // throws, the error is logged, and no popup appears.
                    String money = dataJson.has("money") ? dataJson.getString("money") : "980";
                    // 弹出支付窗口
                    showPayPopup(dataJson.getLong("id"), money);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).fetchAndLog();
    }

    /**
     * 弹出支付窗口
     */
    private void showPayPopup(final long id, String money) {
        // A new popup is inflated on every successful submit and replaces the payPopup field,
        // which the title bar's back handler dismisses.
        View popupWindow = LayoutInflater.from(MbyCooperationShopsContentActivity.this).inflate(R.layout.popup_pay, null);
        // The last argument makes the popup focusable when it is built, but setFocusable(false)
        // below overrides that before it is shown.
        payPopup = new PopupWindow(popupWindow, ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // 确定支付
        View payOkBtn = popupWindow.findViewById(R.id.btn_order_pay_ok);
        payOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) return;
                // The popup is dismissed before payment starts, so the payment screens are not
                // hidden behind it.
                payPopup.dismiss();
                payByType(id);
            }
        });

        // 显示支付金额
        TextView amountTextView = popupWindow.findViewById(R.id.tv_order_should_pay);
        String prefix = getString(R.string.str_order_should_pay1);
        // The text is the prefix followed by the amount, parsed with Double.parseDouble and
        // formatted through product_price_fmt1. A non-numeric money string would throw here.
        SpannableString ss = new SpannableString(prefix + String.format(
                getString(R.string.product_price_fmt1), AppUtils.formatTwoDecimals(Double.parseDouble(money))));
        // Only characters 0 to prefix.length() are coloured, so the label takes the theme colour
        // and the amount keeps the view's default colour.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_color1)), 0,
                prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountTextView.setText(ss);

        // Holds both payment check boxes so the click listener can clear every box except the one
        // tapped.
        final ArrayList<CheckBox> payCheckBoxes = new ArrayList<CheckBox>();

        // 支付宝支付
        CheckBox payZfbCheckBox = popupWindow.findViewById(R.id.cb_order_pay_zfb);
        payZfbCheckBox.setTag(payTypeZfb);
        AppUtils.expandTouchArea(payZfbCheckBox, new Rect(5000, 20, 20, 100));
        payCheckBoxes.add(payZfbCheckBox);

        // 微信支付
        CheckBox payWxCheckBox = popupWindow.findViewById(R.id.cb_order_pay_wx);
        payWxCheckBox.setTag(payTypeWx);
        AppUtils.expandTouchArea(payWxCheckBox, new Rect(5000, 20, 20, 100));
        payCheckBoxes.add(payWxCheckBox);

        // This is the same confirm button as payOkBtn; the listener below enables it once a
        // payment method is picked.
        final Button button = popupWindow.findViewById(R.id.btn_order_pay_ok);
        View.OnClickListener paymentOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check boxes act as a radio group. A CheckBox toggles itself before this
                // listener runs. For example, with Alipay checked, tapping WeChat checks it,
                // clears Alipay and sets payType to PAY_WX. Tapping WeChat again unchecks it, and
                // the else branch re-checks it, so one method always stays selected.
                CheckBox checkBox = (CheckBox)v;
                if (checkBox.isChecked()) {
                    button.setEnabled(true);
                    for (CheckBox cb : payCheckBoxes) {
                        if (cb != v) {
                            cb.setChecked(false);
                        }
                    }
                    payType = (String)v.getTag();
                } else {
                    checkBox.setChecked(true);
                }
            }
        };

        payZfbCheckBox.setOnClickListener(paymentOnClickListener);
        payWxCheckBox.setOnClickListener(paymentOnClickListener);

        payPopup.setAnimationStyle(R.style.BottomInOutAnim);
        // The popup is neither outside-touchable nor focusable, so it stays up until confirm or
        // the title bar's back action dismisses it.
        payPopup.setOutsideTouchable(false);
        payPopup.setFocusable(false);
        payPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.theme_s_shape));
        payPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        payPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Anchored to the bottom of the window with full width, matching the BottomInOutAnim
        // animation.
        payPopup.showAtLocation(popupWindow, Gravity.BOTTOM, 0, 0);

    }

    /**
     * 确定支付
     * @param id 订单ID
     */
    private void payByType(long id) {
        // Dispatch relies on payType holding one of the two tags set by the check-box listener;
        // any other value starts no payment.
        if (payType.equals(payTypeZfb)) {
            requestAlipayOrder(id);
        } else if (payType.equals(payTypeWx)) {
            payWechat(id);
        }
    }

    /**
     * 支付宝支付
     */
    private void payAlipay(final String orderInfo) {
        // PayTask.payV2 blocks until the user finishes in the Alipay flow, so it runs on its own
        // thread and reports back through payHandler rather than touching views.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(MbyCooperationShopsContentActivity.this);
                // The second argument asks the Alipay SDK to show its loading indicator while it
                // works.
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = 11;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 请求服务器支付宝签名后的订单参数
     */
    private void requestAlipayOrder(long id) {
        // The server builds and signs the Alipay order string for this order id; the client only
        // forwards it to PayTask.
        String url = HttpModule.buildShopAlipay(id);
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int resultCode) {
                NavigationHelper.startNetErrorForResult(MbyCooperationShopsContentActivity.this);
            }

            @Override
            public void onDataError(int apiCode, String msg) {
                Toast.makeText(MbyCooperationShopsContentActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int apiCode, String msg, Object data) {
                try {
                    final String orderStr = ((JSONObject)data).getString("orderstring"); //获取订单支付宝支付参数串
                    // Payment starts only when the server returns a non-empty order string;
                    // otherwise nothing visible happens.
                    if (orderStr != null && orderStr.length() != 0) {
                        System.out.println("\u52a0\u7b7e\u53c2\u6570orderstring:--" + orderStr);
                        payAlipay(orderStr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).fetchAndLog();
    }

    /**
     * Static, so the WeChat API instance is created and registered once per process and reused for
     * every later payment.
     */
    private static IWXAPI wxApi = null;

    /**
     * 微信支付
     */
    private void payWechat(final long id) {

        // A loading dialog is created lazily and shown while the WeChat order is requested. Every
        // callback below dismisses it and clears the field, so the next payment creates a fresh
        // one.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
        }
        loadingDialog.show();

        String url = HttpModule.buildShopWxpay(id);
        new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            @Override
            public void onFailure(int resultCode) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                NavigationHelper.startNetErrorForResult(MbyCooperationShopsContentActivity.this);
            }

            @Override
            public void onDataError(int apiCode, String msg) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Toast.makeText(MbyCooperationShopsContentActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int apiCode, String msg, Object data) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // The server response is turned into a PayReq, and sendReq hands it to the WeChat
                // app. This screen then waits for the ACTION_PAY_SUCCESS broadcast rather than a
                // direct result.
                PayReq req = WxPayHelper.createPayRequest((JSONObject)data);
                if (wxApi == null) {
                    wxApi = WXAPIFactory.createWXAPI(MbyCooperationShopsContentActivity.this,
                            AppConfig.getInstance().getWxMchid());
                    wxApi.registerApp(AppConfig.getInstance().getWxAppid());
                }
                wxApi.sendReq(req);
            }
        }).fetchAndLog();

    }

    // 支付成功接收者
    private PaySuccessReceiver payReceiver;

    private class PaySuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked again even though the filter registered only
            // ACTION_PAY_SUCCESS; on a match, the success toast is shown and the activity
            // finishes.
            if (action.equals("ACTION_PAY_SUCCESS")) {
                Toast.makeText(MbyCooperationShopsContentActivity.this, R.string.STR_ALIPAY_PRESUCCESSED, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the hot-line request code is handled here; any other code goes to the base class.
        if (requestCode == 10111) {
            // An empty grant array, which can happen when the request is interrupted, counts as
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialHotLine();
            } else {
                Toast.makeText(this, "CALL_PHONE Denied", Toast.LENGTH_SHORT).show();
            }
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
