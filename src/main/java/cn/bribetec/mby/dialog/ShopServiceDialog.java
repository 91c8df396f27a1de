/*
 * Shows a shop or platform contact dialog with a QR code image, a share action and a list of
 * contacts that report a chosen phone number to a callback. The constructor inflates the layout,
 * wires the close button and prepares image loading. setData then loads the QR image, wires the
 * tip text to open a ShareDialog, and builds contact rows whose form depends on flag. The first
 * two share channels send the QR URL, while the third draws the displayed qrImage into a bitmap,
 * saves it and shares the saved file. A tapped phone number dismisses the dialog and is passed to
 * OnContactClickListener.
 */
package cn.bribetec.mby.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.data.ContactData;
import cn.bribetec.mby.frames.ProductPosterActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xyzlf.share.library.bean.ShareEntity;
import com.xyzlf.share.library.util.ShareUtil;

import java.util.List;

/**
 * 生成店铺，客服信息
 *
 */
public class ShopServiceDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * Set only by setData; while it is null, taps on phone numbers neither dismiss the dialog nor
     * report anything.
     */
    private OnContactClickListener callback;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Bound in setData and read later by the QQ share path, which captures it as an image, so
     * setData must run before sharing.
     */
    private UIImageView qrImage;
    /**
     * Replaced on every tap of the tip text; together with shareDialog it holds the most recent
     * share request.
     */
    private ShareEntity shareEntity;
    private ShareDialog shareDialog;

    public ShopServiceDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_shop_and_service, null);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        setContentView(view);
        findViewById(R.id.btn_shopinfo_close).setOnClickListener(this);

        // The stub drawable shows while loading and the fail drawable after a failed request;
        // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving the QR bitmap's
        // memory.
        displayOptions = new DisplayImageOptions.Builder()
                // 加载中显示的图片
                .showStubImage(R.drawable.img_loading)
                // 请求失败时使用的图片
                .showImageOnFail(R.drawable.img_error)
                // 是否缓存到sd卡
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();// 设置图片的解码类型
        // Universal Image Loader's shared singleton; it must already be initialized before
        // displayImage runs.
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Opens a ShareDialog hosted by the activity behind context; each choice calls
     * ShareUtil.startShare with its own channel code and the same shareType.
     */
    private void showShareDialog(final ShareEntity shareData, final int shareType) {
        shareDialog = new ShareDialog(findActivity(context), R.style.AppDialogStyle, new ShareDialog.ShareListener() {
            @Override
            public void onWechatShare() {
                // shareData carries the QR image URL that the tip text listener set.
                ShareUtil.startShare(findActivity(context), 1, shareData, shareType);
            }

            @Override
            public void onMomentsShare() {
                ShareUtil.startShare(findActivity(context), 2, shareData, shareType);
            }

            @Override
            public void onQqShare() {
                // Builds its own entity instead of using shareData: the QR view is drawn to a
                // bitmap, written to storage, and the returned path becomes the image URL.
                ShareEntity qqShareData = new ShareEntity("", "");
                qqShareData.setShareBigImg(true);
                Bitmap shareBitmap = captureView(qrImage);
                qqShareData.setImgUrl(ShareUtil.saveBitmapToSDCard(findActivity(context), shareBitmap));
                ShareUtil.startShare(findActivity(context), 8, qqShareData, shareType);
            }
        });
        shareDialog.show();
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity; returns
     * null when the chain ends in a context that is neither.
     */
    private static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }

        if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /** Renders a view off-screen as the poster screen does. */
    private static Bitmap captureView(View view) {
        // Delegates so this dialog draws qrImage the same way the poster screen draws its views.
        return ProductPosterActivity.captureView(view);
    }

    /**
     * 设置展示数据
     *
     * @param list      联系电话或者名称
     * @param qrData   二维码对应的数据
     * @param flag      1店铺，0平台
     */
    public ShopServiceDialog setData(List<ContactData> list, String shareName, String qrData, int flag, OnContactClickListener cb) {
        // Kept for the row and button listeners created below, which read it at tap time.
        callback = cb;
        qrImage = (UIImageView) findViewById(R.id.iv_qr_image);

        // One URL derived from qrData serves both for display here and for the share entity built
        // on tap.
        final String qrUrl = HttpModule.getShopQrCodeImageUrl(qrData);
        imageLoader.displayImage(qrUrl, qrImage, displayOptions, AppUtils.getImageListener());
        UITextView tipText = (UITextView) findViewById(R.id.tv_contanct_shop);

        tipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                // The share type 20112 is passed through unchanged to every channel of the share
                // dialog.
                shareEntity = new ShareEntity("", "");
                shareEntity.setShareBigImg(true);
                shareEntity.setImgUrl(qrUrl);
                showShareDialog(shareEntity, 20112);
            }
        });

        //  平台客服特殊处理
        if (flag == 0) {
            tipText.setText(context.getString(R.string.str_no_shop_service));
        }

        LinearLayout llAttrs = (LinearLayout) findViewById(R.id.shop_content);
        UITextView btnContact = (UITextView) findViewById(R.id.btn_contanct_shop_tel);

        // For flag 0 every contact becomes a name/tel row with a tappable tel; otherwise contacts
        // with a tel drive the single contact button and the rest become name/value rows.
        for (int i = 0; i < list.size(); i++) {
            ContactData contactData = list.get(i);
            // dp20 is the scaled "x20" unit rounded to whole pixels; rows pad horizontally by
            // twice that and vertically by 15 raw pixels.
            int dp20 = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));

            if (flag == 0) {
                UILinearLayout llAttr = new UILinearLayout(context);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                llAttr.setPadding(dp20 * 2, 15, dp20 * 2, 15);
                llAttrs.addView(llAttr, lp);

                final TextView textName = new TextView(context);
                RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpName.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                lpName.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                textName.setLayoutParams(lpName);
                textName.setTextColor(context.getResources().getColor(R.color.ab_gray_color));
                textName.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(context.getString(R.string.small_text_size_28)));
                textName.setText(contactData.getName() + "：");

                llAttr.addView(textName);

                final TextView textValue = new TextView(context);
                RelativeLayout.LayoutParams lpValue = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpValue.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                lpValue.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                textValue.setLayoutParams(lpValue);
                textValue.setTextColor(context.getResources().getColor(R.color.phone_color));
                textValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(context.getString(R.string.small_text_size_28)));
                // In platform mode the tel is shown as it is, even when empty, and tapping it
                // reports that same tel.
                textValue.setText(contactData.getTel());

                llAttr.addView(textValue);

                final String phone = contactData.getTel();
                // A tap that AppUtils.tryAcquireClick rejects does nothing; otherwise the dialog
                // closes before the callback runs.
                textValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppUtils.tryAcquireClick()) {
                            return;
                        }
                        if (callback != null) {
                            ShopServiceDialog.this.dismiss();
                            callback.onContactSelected(phone);
                        }
                    }
                });

                // Applied again with the same values on each pass, turning the contact button into
                // a label styled from resources for platform mode.
                btnContact.setText(context.getResources().getString(R.string.str_no_shop_biao));
                btnContact.setTextColor(context.getResources().getColor(R.color.foura_black_color));
                btnContact.setBackgroundColor(context.getResources().getColor(R.color.new_board_color));
                btnContact.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(context.getResources().getString(R.string.small_text_size_28)));
            } else {
                // Shop mode: each contact with a tel rewrites the button text and listener, so the
                // last one wins, e.g. tels "111" then "222" leave the button showing and reporting
                // 222.
                if (contactData.getTel() != null && contactData.getTel().length() != 0) {
                    final String phone = contactData.getTel();
                    btnContact.setText(phone);

                    btnContact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!AppUtils.tryAcquireClick()) {
                                return;
                            }
                            if (callback != null) {
                                ShopServiceDialog.this.dismiss();
                                callback.onContactSelected(phone);
                            }
                        }
                    });
                } else {
                    // Contacts without a tel get a name row plus a value text, padded dp20 away
                    // from the name.
                    UILinearLayout llAttr = new UILinearLayout(context);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    llAttr.setPadding(dp20 * 2, 15, dp20 * 2, 15);
                    llAttrs.addView(llAttr, lp);

                    final TextView textName = new TextView(context);
                    RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lpName.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    lpName.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    textName.setLayoutParams(lpName);
                    textName.setTextColor(context.getResources().getColor(R.color.ab_gray_color));
                    textName.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(context.getString(R.string.small_text_size_28)));
                    textName.setText(contactData.getName() + "：");

                    llAttr.addView(textName);

                    final TextView textValue = new TextView(context);
                    RelativeLayout.LayoutParams lpValue = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lpValue.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                    textValue.setLayoutParams(lpValue);
                    textValue.setPadding(dp20, 0, 0, 0);
                    textValue.setTextColor(context.getResources().getColor(R.color.foura_black_color));
                    textValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(context.getString(R.string.small_text_size_28)));
                    textValue.setText(contactData.getValue());

                    llAttr.addView(textValue);
                }
            }
        }
        return this;
    }

    /**
     * 接口
     */
    public interface OnContactClickListener {
        void onContactSelected(String contact);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_shopinfo_close:
                dismiss();
                break;
        }
    }
}
