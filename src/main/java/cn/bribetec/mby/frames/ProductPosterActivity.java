/*
 * Shows a product poster image and offers to share it from an icon added to the title bar.
 * onCreate calls initData before initViews, because initViews needs the ids, imageLoader and
 * displayOptions that initData sets. The poster URL is built from the shop, product and referee
 * ids passed in the intent. A tap on the share icon builds a ShareEntity pointing at posterUrl and
 * opens a ShareDialog. Two of the dialog's callbacks share that entity by URL, while onQqShare
 * renders posterImage to a bitmap with captureView, saves it and shares the saved file instead.
 */
package cn.bribetec.mby.frames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.dialog.ShareDialog;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xyzlf.share.library.bean.ShareEntity;

public class ProductPosterActivity extends UMBaseActivity {

    private TitleBar titleBar;
    private UIImageView posterImage;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    private String posterUrl;
    /**
     * Rebuilt on every tap of the share icon and captured by the dialog callbacks of that tap.
     */
    private ShareEntity shareEntity;
    /**
     * Replaced by a new dialog on each showShareDialog call.
     */
    private ShareDialog shareDialog;

    private long proId;
    private long shopId;
    private long refereeId;

    /** Renders the view, shifted down by 200 px, into a new bitmap. */
    public static Bitmap captureView(View view) {
        // The current bounds are kept so the view can be put back where it was once the bitmap is
        // drawn.
        int left = view.getLeft(), top = view.getTop(), right = view.getRight(), bottom = view.getBottom();
        // A zero size with UNSPECIFIED lets the view measure at its own preferred size, whatever
        // its parent allows, so the bitmap matches the content rather than the screen.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        // Top and bottom are both offset by 200, so the laid-out height still equals the measured
        // height; for a view measuring 600 by 800 the bitmap is 600 by 800.
        view.layout(0, 200, view.getMeasuredWidth(), view.getMeasuredHeight() + 200);
        Bitmap mBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(mBitmap));
        // Restores the saved bounds, and requestLayout asks the parent to lay the view out again
        // normally.
        view.layout(left, top, right, bottom);
        view.requestLayout();
        return mBitmap;
    }

    /**
     * Each call creates a new dialog whose callbacks capture the given entity and request code.
     */
    private void showShareDialog(final ShareEntity shareEntity, final int requestCode) {
        shareDialog = new ShareDialog(this, R.style.AppDialogStyle, new ShareDialog.ShareListener() {
            @Override
            public void onWechatShare() {
                com.xyzlf.share.library.util.ShareUtil.startShare(ProductPosterActivity.this,
                        1, shareEntity, requestCode);
            }

            @Override
            public void onMomentsShare() {
                com.xyzlf.share.library.util.ShareUtil.startShare(ProductPosterActivity.this,
                        2, shareEntity, requestCode);
            }

            @Override
            public void onQqShare() {
                // This branch ignores the passed entity and shares a fresh one whose image is a
                // file saved from whatever posterImage currently draws.
                ShareEntity entity = new ShareEntity("", "");
                entity.setShareBigImg(true);
                Bitmap bitmap = captureView(posterImage);
                entity.setImgUrl(com.xyzlf.share.library.util.ShareUtil.saveBitmapToSDCard(ProductPosterActivity.this, bitmap));
                com.xyzlf.share.library.util.ShareUtil.startShare(ProductPosterActivity.this,
                        8, entity, requestCode);
            }
        });
        shareDialog.show();
    }

    private void initData() {
        // The starting intent must carry extras here; getLong gives 0 for any of the three keys
        // that is absent.
        Bundle bundle = getIntent().getExtras();
        proId = bundle.getLong("poster_pro_id");
        shopId = bundle.getLong("poster_shop_id");
        refereeId = bundle.getLong("poster_referee_id");

        // Poster images are cached in memory and on disk and decoded as RGB_565, with placeholder
        // drawables while loading and on failure.
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading)
                .showImageOnFail(R.drawable.img_error)
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader = ImageLoader.getInstance();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.tb_product_poster);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view, boolean prepare) {

            }
        });
        posterImage = (UIImageView) findViewById(R.id.iv_poster_image);
        // The ids go in as decimal strings, e.g. shopId 5 becomes "5".
        posterUrl = HttpModule.buildPosterUrl(String.valueOf(shopId), String.valueOf(proId),
                String.valueOf(refereeId));
        imageLoader.displayImage(posterUrl, posterImage, displayOptions,
                AppUtils.getImageListener());

        // The share icon is added straight into the title bar's own view group, using
        // RelativeLayout rules to centre it vertically and pin it to the right edge.
        ViewGroup parent = (ViewGroup) titleBar.getTitleBar();
        LinearLayout shareLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams shareLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        shareLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        shareLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        shareLayoutParams.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        shareLayout.setLayoutParams(shareLayoutParams);
        shareLayout.setOrientation(LinearLayout.VERTICAL);
        shareLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView shareImg = new ImageView(this);
        LinearLayout.LayoutParams shareImgParams =
                new LinearLayout.LayoutParams(
                        NumberUtils.roundToInt(UIAttr.getUIScale("x40")),
                        NumberUtils.roundToInt(UIAttr.getUIScale("x40")));
        shareImg.setLayoutParams(shareImgParams);
        shareImg.setImageResource(R.mipmap.icon_share_black);
        shareLayout.addView(shareImg);
        parent.addView(shareLayout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // A new entity is built per tap with the big-image flag and posterUrl, and 20112
                // is passed on as the share request code.
                shareEntity = new ShareEntity("", "");
                shareEntity.setShareBigImg(true);
                shareEntity.setImgUrl(posterUrl);
                showShareDialog(shareEntity, 20112);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_product_poster);
        initData();
        initViews();
    }

}
