/*
 * Shows one product from a server JSON passed in the intent and runs the favourite, sell, sample,
 * cart, order and contact actions on it. readExtras parses the JSON into detail, which fills the
 * views, and option, the payload the cart, favourite and order requests carry; initViews then
 * needs both, so it runs second. Server actions go through send, whose Runnable runs only on
 * success, so the favourite flag and selling change only after the server confirms. The options
 * popup's bundle is copied into option before each cart add or order.
 */
package cn.bribetec.mby.frames;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.Banner;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.PriceRangeData;
import cn.bribetec.mby.data.ProductDetailData;
import cn.bribetec.mby.data.Shop2;
import cn.bribetec.mby.dialog.SampleDialog;
import cn.bribetec.mby.dialog.ShopServiceDialog;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 商品详情：PRODUCT_DATA 中的 PRODUCT_INFO 为 product_detail 的应答 JSON
 */
public class ProductActivity extends UMBaseActivity implements View.OnClickListener {

    /**
     * Read-only source for the views, ids and flags; only its collect flag changes, after a
     * successful favourite request.
     */
    private ProductDetailData detail;
    // 选购项：由应答 JSON 解析，OptionsPopup 的选择写回其中，加入购物车和立即下单都发送它
    private OptionData option;
    private Banner banner;
    private TitleBar titleBar;
    /**
     * True when the product's own shop is among the seller shops with isSell above 0, or after a
     * sell request succeeds; once true the sell button does nothing.
     */
    private boolean selling = false;
    /**
     * Last number picked in the service dialog, read again when the call permission is granted.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_product);

        readExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        banner.stopAutoScroll();
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    private void readExtras() {
        JSONObject json = null;
        // Any failure here, such as a missing bundle or key or bad JSON, is caught and leaves json
        // null.
        try {
            json = new JSONObject(getIntent().getBundleExtra("PRODUCT_DATA").getString("PRODUCT_INFO"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        detail = new ProductDetailData(json);
        // With no JSON, option starts empty, yet it still gets the image and price ranges below.
        option = json == null ? new OptionData() : new OptionData(json);
        // "filename" is a list here; the first image stands for the product in cart and order.
        option.setFileName(detail.getFilenames().isEmpty() ? "" : detail.getFilenames().get(0));
        option.setPriceRange(detail.getPriceRanges());
        // Does not stop at the first match, and a later entry cannot clear the flag; e.g. shopId 7
        // with a seller entry of shopId 7 and isSell 1 sets selling.
        for (Shop2 shop : detail.getSellerShops()) {
            if (shop.getShopId() == detail.getShopId() && shop.getIsSell() > 0) selling = true;
        }
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.tb_product);
        titleBar.setTitle(detail.getProName());
        showFavor(detail.isCollect());
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view, boolean isOn) {
                // The icon keeps the server state; it changes only when 'customer_collect' succeeds.
                showFavor(detail.isCollect());
                // When not logged in, checkLogin has already opened the login screen.
                if (!checkLogin()) return;
                // The new state comes from detail, not from the title bar's isOn, so a repeated
                // tap before the reply asks for the same change.
                final boolean collect = !detail.isCollect();
                // 1 adds the favourite, 0 removes it; option is the only item sent.
                send(HttpModule.buildCustomerCollect(new BaseData[]{option}, collect ? 1 : 0), new Runnable() {
                    @Override
                    public void run() {
                        detail.setCollect(collect);
                        showFavor(collect);
                        Toast.makeText(ProductActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        banner = (Banner) findViewById(R.id.banner_product);
        List<String> urls = new ArrayList<>();
        // Image names keep their order, so the banner shows them as detail lists them.
        for (String name : detail.getFilenames()) {
            urls.add(HttpModule.getProductMiddleImageUrl(name));
        }
        banner.setIsConnection(detail.isConnection());
        banner.setProID(detail.getProId());
        banner.setRecommVisible(true);
        // Only shop managers see the sell button; its icon starts in the sold state when selling
        // is already true.
        if (detail.isShopManager()) {
            banner.showSellButton();
            if (selling) banner.changeSellIcon();
        }
        banner.setBannerSampleListener(new Banner.BannerListener() {
            @Override
            public void onSampleClick() {
                if (checkLogin()) {
                    new SampleDialog(ProductActivity.this, R.style.AppDialogStyle, detail.getProId()).show();
                }
            }

            @Override
            public void onSellClick() {
                if (selling || !checkLogin()) return;
                send(HttpModule.buildSellerProductSell(detail.getProId(), "" + detail.getShopId()), new Runnable() {
                    @Override
                    public void run() {
                        selling = true;
                        banner.changeSellIcon();
                        Toast.makeText(ProductActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        banner.setSourceUrl(urls);

        // setText hides each view whose text is empty, so blank fields take no room.
        setText(R.id.tv_product_name, detail.getProName());
        setText(R.id.tv_product_id, getString(R.string.str_product_id) + detail.getDefinedId());
        setText(R.id.tv_product_price, String.format(getString(R.string.product_price_fmt_knit),
                AppUtils.formatTwoDecimals(detail.getPrice()), detail.getUnitName()));
        // Builds one line per price range; the newline goes in only before a later line, so two
        // ranges give two lines with one break and none leading.
        StringBuilder ranges = new StringBuilder();
        for (PriceRangeData range : detail.getPriceRanges()) {
            if (ranges.length() > 0) ranges.append('\n');
            ranges.append(range.mRangeName).append("  ").append(String.format(getString(R.string.product_price_fmt_knit),
                    AppUtils.formatTwoDecimals(range.mPrice), range.mPriceUnitName));
        }
        // A sample-cut fee line is added when hasSampleCut is above 0; with no ranges it becomes
        // the only line, and with neither the view hides.
        if (detail.getHasSampleCut() > 0) {
            if (ranges.length() > 0) ranges.append('\n');
            ranges.append(String.format(getString(R.string.product_price_fmt_sample_cut2),
                    AppUtils.formatTwoDecimals(detail.getSampleCutFee())));
        }
        setText(R.id.tv_product_ranges, ranges);
        // The shop name shows only when shop info may be displayed and the info list is non-empty;
        // otherwise the empty text hides the view.
        setText(R.id.tv_product_shop, detail.isDisplayShopinfo() && !detail.getSellerShopInfo().isEmpty()
                ? getString(R.string.str_product_shop_name) + detail.getSellerShopInfo().get(0).getShopName() : "");
        StringBuilder sellers = new StringBuilder();
        for (Shop2 shop : detail.getSellerShops()) {
            // Only shops with isSell above 0 are listed, joined by '、'; with none the whole
            // sellers row is hidden below.
            if (shop.getIsSell() <= 0) continue;
            if (sellers.length() > 0) sellers.append('、');
            sellers.append(shop.getShopName());
        }
        setText(R.id.tv_product_seller_shops, sellers);
        findViewById(R.id.ll_product_sellers).setVisibility(sellers.length() > 0 ? View.VISIBLE : View.GONE);
        // A null content is treated as empty, which hides the view.
        setText(R.id.tv_product_content, Html.fromHtml(detail.getContent() == null ? "" : detail.getContent()));
        setText(R.id.tv_product_service, getString(detail.isDisplayShopinfo()
                ? R.string.str_shop_service : R.string.str_custom_service));

        findViewById(R.id.tv_product_colors).setVisibility(detail.isSerias() ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_product_same_company).setVisibility(
                detail.getProductSupplyRecommend().isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_product_print).setVisibility(detail.isShopManager() ? View.VISIBLE : View.GONE);
        // All seven views share onClick, which tells them apart by id.
        for (int id : new int[]{R.id.tv_product_colors, R.id.tv_product_same_company, R.id.tv_product_poster,
                R.id.tv_product_print, R.id.tv_product_service, R.id.btn_product_add_cart, R.id.btn_product_order_now}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    private void setText(int id, CharSequence text) {
        TextView view = (TextView) findViewById(id);
        view.setText(text);
        // Each id must exist in activity_product, since the view is used without a null check.
        view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showFavor(boolean collected) {
        titleBar.setRightDrawable(collected ? R.drawable.cb_favor : R.drawable.cb_unfavor);
    }

    private boolean checkLogin() {
        if (LoginManager.isLoggedIn(this)) return true;
        LoginManager.redirectToLogin(this);
        return false;
    }

    @Override
    public void onClick(View v) {
        // When tryAcquireClick returns false the click is dropped.
        if (!AppUtils.tryAcquireClick()) return;
        int id = v.getId();
        Bundle b = new Bundle();
        if (id == R.id.tv_product_colors) {
            b.putLong("PRO_ID", detail.getProId());
            b.putLong("PRODUCT_REFEREEID", detail.getRefereeId());
            b.putInt("PAGE_INDEX", 1);
            start(ProductColorActivity.class, b);
        } else if (id == R.id.tv_product_same_company) {
            b.putLong("PRO_ID", detail.getProId());
            b.putInt("PAGE_INDEX", 1);
            start(SameCompanyRecommendActivity.class, b);
        } else if (id == R.id.tv_product_poster || id == R.id.tv_product_print) {
            b.putLong("poster_pro_id", detail.getProId());
            b.putLong("poster_shop_id", detail.getShopId());
            b.putLong("poster_referee_id", detail.getRefereeId());
            // Poster and print get the same three ids and differ only in the screen opened.
            start(id == R.id.tv_product_poster ? ProductPosterActivity.class : ProductPrintActivity.class, b);
        } else if (id == R.id.tv_product_service) {
            showService();
        } else if (detail.getFlag() > 0) {
            Toast.makeText(this, R.string.PRODUCT_NOT_SELL, Toast.LENGTH_SHORT).show();
        } else if (checkLogin()) {
            // Both buttons open the same popup; its callback decides between cart and order.
            showOptions();
        }
    }

    private void start(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void showOptions() {
        OptionsPopup.show(this, false, option, detail, new OptionsPopup.OptionsListener() {
            @Override
            public void onAddToCart(Bundle bdl) {
                // Copies the popup's choices into option first, so the request carries them;
                // operation code 1 with option as the only item.
                applyOptions(bdl);
                send(HttpModule.buildShoppingOperate(new BaseData[]{option}, 1), new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ProductActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onOrderNow(Bundle bdl) {
                applyOptions(bdl);
                // The order screen receives a one-element list of option, passed by serialization
                // under ORDER_PRECONFIRM.
                ArrayList<OptionData> options = new ArrayList<>();
                options.add(option);
                Bundle b = new Bundle();
                b.putSerializable("ORDER_PRECONFIRM", options);
                start(NewShopOrderActivity.class, b);
            }

            @Override
            public void onPopupDismissed(Bundle bdl) {
                // Keeps the choices in option even when the popup closes without an action.
                applyOptions(bdl);
            }
        });
    }

    // Same keys as CartAdapter reads from the options popup; keys the bundle lacks keep the current value.
    private void applyOptions(Bundle bdl) {
        // A missing type counts as 0; the type picks the count key: 0 reads OPTIONS_COUNT, 1
        // OPTIONS_SAMPLE_COUNT, any other value OPTIONS_LARGECARGO_COUNT. The number defaults to
        // 0, not to its current value.
        int knitType = bdl.getInt("OPTIONS_KINT_TYPE", 0);
        option.setNumber(bdl.getDouble(knitType == 0 ? "OPTIONS_COUNT"
                : knitType == 1 ? "OPTIONS_SAMPLE_COUNT" : "OPTIONS_LARGECARGO_COUNT", 0));
        option.setKnitType(knitType);
        option.setProductType(bdl.getInt("STR_OPTIONS_PRODUCT_TYPE", option.getProductType()));
        option.setKnitUnitName(bdl.getString("OPTIONS_KINT_UNIT_NAME", option.getKnitUnitName()));
        // The three requirement texts default to empty, so a bundle without them clears them.
        option.setProcessReq(bdl.getString("OPTIONS_PROCESS", ""));
        option.setQualityReq(bdl.getString("OPTIONS_QUALITY", ""));
        option.setPackageReq(bdl.getString("OPTIONS_PACKAGE", ""));
        option.setPrice(bdl.getDouble("OPTIONS_PRICE", option.getPrice()));
        option.setTiaoNumber(bdl.getInt("STR_OPTIONS_TIAO_NUMBER", option.getTiaoNumber()));
        option.setIsTiao(bdl.getInt("STR_OPTIONS_IS_TIAO", option.getIsTiao()));
    }

    /**
     * Runs onSuccess only on a success reply; an auth failure is ignored, a network failure opens
     * the net-error screen, and a data error is shown as a dialog when showDialogForCode handles
     * the code, else as a toast.
     */
    private void send(String url, final Runnable onSuccess) {
        new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
            }

            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(ProductActivity.this);
            }

            @Override
            public void onDataError(int code, String msg) {
                if (AppUtils.showDialogForCode(ProductActivity.this, code, msg)) return;
                Toast.makeText(ProductActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String msg, Object data) {
                onSuccess.run();
            }
        }).requestWhenOnline(this);
    }

    private void showService() {
        boolean shop = detail.isDisplayShopinfo();
        ShopServiceDialog dialog = new ShopServiceDialog(this, R.style.AppDialogStyle);
        // The shop flag picks both the title and the mode argument, 1 for shop and 0 for customer
        // service.
        dialog.setData(detail.getShopInfos(), getString(shop ? R.string.str_shop_service : R.string.str_custom_service),
                detail.getShopQrcode(), shop ? 1 : 0, new ShopServiceDialog.OnContactClickListener() {
                    @Override
                    public void onContactSelected(String phone) {
                        // Kept so that a grant for request 10111 dials the same number.
                        phoneNumber = phone;
                        callPhone();
                    }
                });
        dialog.show();
    }

    private void callPhone() {
        // From Android 6 the permission is asked for at run time; without it the call waits for
        // the result with code 10111 and returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 10111);
            return;
        }
        // ACTION_CALL dials right away instead of opening the dialer.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for 10111 retries with the saved number; a denial or any other code goes to
        // super and nothing is dialed.
        if (requestCode == 10111 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callPhone();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
