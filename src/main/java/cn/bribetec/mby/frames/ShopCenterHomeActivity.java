/*
 * Shows one shop's home page: a banner and name, a row of supplier filters, sort buttons and a
 * paged product grid, with share and contact actions. onCreate reads the shop id, builds the
 * views, then sends the shop-info request and the first product request side by side. Sort taps,
 * supplier taps and pull-up all lead to loadProducts, which reads the shared filter fields
 * (temp_search_type, temp_brand_id, temp_index_1, temp_page_id) and appends to searchDataList, the
 * list behind the grid. The contact action fetches the shop's contacts into a dialog and, once an
 * entry is picked, places a call after a phone-permission check.
 */
package cn.bribetec.mby.frames;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.SearchResultAdapter;
import cn.bribetec.mby.dialog.ShareDialog;
import cn.bribetec.mby.dialog.ShopServiceDialog;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.MbyGridView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.ContactData;
import cn.bribetec.mby.data.SearchData;
import cn.bribetec.mby.data.Supplier;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xyzlf.share.library.bean.ShareEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCenterHomeActivity extends UMBaseActivity implements View.OnClickListener {

    private UIImageView ivShopImage;

    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    private UITextView tvShopName;

    private UITextView tvSortComprehensive;
    private UITextView tvSortPrice;

    private UIImageView tvSortPriceImage;

    private MbyGridView mbyGridView;

    private SearchResultAdapter searchResultAdapter;

    private UILinearLayout llShopSupplyCompany;

    private PullToRefreshScrollView ptrsvShopHomeContent;

    /**
     * Index of the highlighted supplier view in llShopSupplyCompany; -1 matches no child, so
     * resetSuppliers greys them all.
     */
    private int temp_selected = 0;



    private String temp_shopShareImage = "";
    /**
     * Read from the launching intent in initData, and stays "0" when there are no extras; it is
     * parsed as an int before the contact dialog opens.
     */
    private String temp_shopId = "0";
    /**
     * Price sort direction: "" for none, then "priceUp" or "priceDown"; applySort toggles between
     * the last two.
     */
    private String temp_price_type = "";
    /**
     * suppliers and supplier_name are filled in the same order, so index i in one matches index i
     * in the other and the i-th view added by addSuppliers.
     */
    private List<Supplier> suppliers = new ArrayList<Supplier>();
    private List<String> supplier_name = new ArrayList<String>();


    /**
     * Product rows behind the grid; item clicks look up entries by grid position here, so the list
     * must stay in step with what the adapter shows.
     */
    private ArrayList<SearchData> searchDataList = new ArrayList<SearchData>();

    /**
     * Page index the server last returned for the current filter; 0 means nothing is loaded yet,
     * so the next request asks for page 1.
     */
    private int temp_page_id = 0;
    private int temp_page_count = Integer.MAX_VALUE;

    // 是否正在加载中（锁）
    private boolean isLoading = false;
    // 当前有效的商品请求序号，过期请求的回调将被忽略
    private int productRequestSeq = 0;
    // 是否正在刷新中（锁）
    private boolean isRefresh = false;
    // 当前loading模式是否clear attr（锁）
    private boolean isNeedClear = false;
    // 是否加载过一次数据
    private boolean isLoadedOnce = false;


    /**
     * Set to 1 with an empty temp_brand_id by the comprehensive button, and to 2 with a supplier
     * id by a supplier tap; both go into the product query.
     */
    private int temp_search_type = 1;
    private String temp_brand_id = "";
    /**
     * Sort key sent with the product query: "", "priceAsc" or "priceDesc", kept in step with
     * temp_price_type.
     */
    private String temp_index_1 = "";


    private ShareDialog shareDialog;
    /**
     * Rebuilt on each share tap from the shop name and id shown at that moment.
     */
    private ShareEntity shareEntity;

    /**
     * WeChat, Moments and QQ pass 1, 2 and 8 with the same entity and request code.
     */
    private void showShareDialog(final ShareEntity shareEntity, final int requestCode) {
        // A new dialog is built on every call, so each one closes over the entity and request code
        // it was given.
        shareDialog = new ShareDialog(this, R.style.AppDialogStyle, new ShareDialog.ShareListener() {
            @Override
            public void onWechatShare() {
                com.xyzlf.share.library.util.ShareUtil.startShare(ShopCenterHomeActivity.this, 1, shareEntity, requestCode);
            }

            @Override
            public void onMomentsShare() {
                com.xyzlf.share.library.util.ShareUtil.startShare(ShopCenterHomeActivity.this, 2, shareEntity, requestCode);
            }

            @Override
            public void onQqShare() {
                com.xyzlf.share.library.util.ShareUtil.startShare(ShopCenterHomeActivity.this, 8, shareEntity, requestCode);
            }
        });
        shareDialog.show();
    }


    /**
     * Fetches the shop's contact list and QR image, turns each shop_info entry into a ContactData
     * and passes them to showServiceDialog. A network failure opens the net-error screen, and a
     * server error message is shown as a toast.
     */
    private void openContactDialog(final String shopId) {
        String saveUrl = HttpModule.buildShopInformation(shopId);

        DataRequester dataRequester = new DataRequester(saveUrl, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
            }

            @Override
            public void onFailure(int statusCode) {
                NavigationHelper.startNetErrorForResult(ShopCenterHomeActivity.this);
            }

            @Override
            public void onDataError(int statusCode, String message) {
                Toast.makeText(ShopCenterHomeActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, String message, Object obj) {
                JSONObject jsonRes = (JSONObject) obj;

                JSONArray shopInfoArray = jsonRes.optJSONArray("shop_info");

                List<ContactData> contactDatas = new ArrayList<ContactData>();
                ContactData contactData;

                JSONObject shopInfoObject;
                for (int i = 0; i < shopInfoArray.length(); i++) {

                    shopInfoObject = shopInfoArray.optJSONObject(i);

                    contactData = new ContactData(shopInfoObject);

                    contactDatas.add(contactData);

                }
                String shareImage = jsonRes.optString("shop_qrcode");
                int type = 0;
                // Any shop id above 0 counts as a shop (type 1); 0 or less keeps type 0, which
                // showServiceDialog treats as general customer service.
                if (Integer.parseInt(shopId) > 0) {
                    type = 1;
                }
                showServiceDialog(shopId, contactDatas, shareImage, type);



            }
        });

        dataRequester.fetchAndLog();
    }

    /**
     * Number picked in the contact dialog, kept in a field because the call may only happen later,
     * in onRequestPermissionsResult.
     */
    private String servicePhone;
    /**
     * Chooses the dialog title from the shop id in the same way as openContactDialog: an id of 5
     * gives the shop-service title and type 1, while 0 gives the custom-service title and type 0.
     */
    private void showServiceDialog(String shopId, List<ContactData> contactData, String shareImage, int type) {
        final ShopServiceDialog dialog = new ShopServiceDialog(ShopCenterHomeActivity.this, R.style.AppDialogStyle);


        String temp_title = AppUtils.appContext.getString(R.string.str_custom_service);
        int temp_type = 0;
        if(Integer.parseInt(shopId) > 0) {
            temp_title = AppUtils.appContext.getString(R.string.str_shop_service);
            temp_type = 1;
        }

        dialog.setData(contactData, temp_title, shareImage, temp_type, new ShopServiceDialog.OnContactClickListener() {
            @Override
            public void onContactSelected(String content) {
                servicePhone = content;
                checkCallPermission();
            }
        });
        dialog.show();
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_shop_center_search:
                Intent intent = new Intent(ShopCenterHomeActivity.this, ShopCenterSearchActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_sort_comprehensive:
                // Setting isNeedClear before applySort lets loadProducts start even while a page
                // load is running, and makes the new result replace the list instead of being
                // appended.
                isNeedClear=true;
                applySort("");
                break;
            case R.id.tv_sort_price:
                isNeedClear=true;
                applySort("sort_price");
                break;
            case R.id.tv_shop_contact: {
                openContactDialog(temp_shopId);
            }
            break;
        }

    }

    /**
     * Must run before initViews and the loads, since they read temp_shopId and the image options
     * set here.
     */
    private void initData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            temp_shopId = bundle.getString("STR_LOCAL_SHOP_ID");
        }

        // Shows a loading stub and then an error image on failure, caches on disk, and decodes as
        // RGB_565, which uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.img_loading).showImageOnFail(R.drawable.img_error).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * ACTION_CALL dials straight away instead of opening the dialer, which is why it needs the
     * CALL_PHONE permission checked in checkCallPermission.
     */
    private void callPhone(String phoneNum) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(intent);
    }


    /**
     * Wires the title bar, the injected share button, the header views, the sort buttons and the
     * pull-to-refresh container.
     */
    private void initViews() {
        TitleBar mTitleBar = (TitleBar)findViewById(R.id.tb_shop_center_home);
        mTitleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean ensure) {

            }
        });

        // The share block is added as a child of this container with RelativeLayout rules that pin
        // it to the right edge, vertically centred.
        ViewGroup tbRl = (ViewGroup) mTitleBar.getTitleBar();

        /********************************* 设置右侧分享 start **************************************/
        LinearLayout mShowFunc = new LinearLayout(this);
        RelativeLayout.LayoutParams paramsTB = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTB.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        paramsTB.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // 右边距20px
        paramsTB.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));

        mShowFunc.setLayoutParams(paramsTB);
        mShowFunc.setOrientation(LinearLayout.VERTICAL);
        mShowFunc.setGravity(Gravity.CENTER_HORIZONTAL);
        // 向布局添加图标
        ImageView shareBt = new ImageView(this);
        shareBt.setLayoutParams(new LinearLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x40")), NumberUtils.roundToInt(UIAttr.getUIScale("x40"))));
        shareBt.setImageResource(R.mipmap.icon_share_black);
        mShowFunc.addView(shareBt);
        // 向标题布局添加该布局
        tbRl.addView(mShowFunc);

        // 分享按钮的点击事件
        mShowFunc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 是否可以点击
                if (!AppUtils.tryAcquireClick())
                    return;
                // Uses the shop name as it is shown at tap time, so tapping before shop info
                // arrives shares whatever text the view holds then.
                shareEntity = new ShareEntity(tvShopName.getText().toString(), "店铺精选热卖中");
                shareEntity.setUrl(AppConfig.getWebBaseUrl(true) + "homePage?shopid=" + temp_shopId);

                // With no shop share image, the bundled logo is decoded and written to storage,
                // and its saved path is used as the image; otherwise a URL is built from the shop
                // image base.
                if(temp_shopShareImage.length() == 0) {

                    Bitmap b = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_share_square_logo);

                    String temp_str = com.xyzlf.share.library.util.ShareUtil.saveBitmapToSDCard(ShopCenterHomeActivity.this, b);
                    shareEntity.setImgUrl(temp_str);
                }
                else {
                    String bigImageUrlStr = AppConfig.getShopsImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath("shop") + "/" + temp_shopShareImage;
                    shareEntity.setImgUrl(bigImageUrlStr);
                }

                // 20112 is passed through to every share channel as the request code.
                showShareDialog(shareEntity, 20112);
            }
        });
        /********************************* 设置右侧分享 end **************************************/
        ivShopImage = (UIImageView) findViewById(R.id.iv_shop_home_image);
        tvShopName = (UITextView) findViewById(R.id.tv_shop_name);
        findViewById(R.id.tv_shop_contact).setOnClickListener(this);
        findViewById(R.id.iv_shop_center_search).setOnClickListener(this);
        tvSortComprehensive = (UITextView) findViewById(R.id.tv_sort_comprehensive);
        tvSortComprehensive.setOnClickListener(this);
        tvSortPrice = (UITextView) findViewById(R.id.tv_sort_price);
        tvSortPrice.setOnClickListener(this);
        tvSortPriceImage = (UIImageView) findViewById(R.id.iv_sort_price);
        tvSortPriceImage.setBackgroundResource(R.mipmap.icon_sort_price_normal);
        llShopSupplyCompany = (UILinearLayout) findViewById(R.id.ll_shop_supply_company);
        ptrsvShopHomeContent = (PullToRefreshScrollView) findViewById(R.id.ptrsv_shop_home_content);
        // Only pull-up is enabled, so the empty pull-down callback is never reached and each
        // pull-up asks for the next page.
        ptrsvShopHomeContent.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ptrsvShopHomeContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> pullToRefreshBase) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> pullToRefreshBase) {
                loadProducts();
            }
        });
    }
    /**
     * Updates the sort button styles and the sort fields for "" (comprehensive) or "sort_price",
     * resets paging and reloads. Price taps cycle through ascending and descending: from none or
     * descending the next tap gives ascending, and a second tap gives descending. A price tap
     * leaves temp_search_type and temp_brand_id as they are, so the price order applies within the
     * chosen supplier; comprehensive clears them to the whole shop.
     */
    private void applySort(String sortStr) {
        try {
            if (sortStr.equals("")) {
                // 综合按钮被选中，设置为橙色，价格按钮恢复默认
                temp_price_type = "";
                tvSortComprehensive.setTextColor(getResources().getColor(R.color.new_orange_color));
                tvSortComprehensive.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.new_small_text_size34)));
                tvSortPrice.setTextColor(getResources().getColor(R.color.foura_black_color));
                tvSortPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.small_text_size_28)));
                tvSortPriceImage.setBackgroundResource(R.mipmap.icon_sort_price_normal);
                temp_search_type = 1;
                temp_brand_id = "";
            /* ---- 设置index_1数据---- */
                temp_index_1 = "";

                temp_selected = -1;
                // Runs after temp_selected is set to -1, so every supplier label goes back to the
                // unselected style.
                resetSuppliers();
            } else if (sortStr.equals("sort_price")) {
                // 价格按钮被选中，设置为橙色，在升序与降序之间切换
                tvSortPrice.setTextColor(getResources().getColor(R.color.new_orange_color));
                tvSortPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.new_small_text_size34)));

                if (!temp_price_type.equals("priceUp")) {
                    // 切换为升序
                    temp_price_type = "priceUp";
                    tvSortPriceImage.setBackgroundResource(R.mipmap.icon_sort_price_asc);
            /* ---- 设置index_1数据---- */
                    temp_index_1 = "priceAsc";
                } else {
                    // 切换为降序
                    temp_price_type = "priceDown";
                    tvSortPriceImage.setBackgroundResource(R.mipmap.icon_sort_price_desc);
            /* ---- 设置index_1数据---- */
                    temp_index_1 = "priceDesc";
                }
            }
            /* ---- 重置page_index为0 ---- */
            temp_page_id = 0;
            // loadProducts supersedes a load still in flight, so its late response is ignored.
            loadProducts();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The adapter is created before any product request completes, since the success callback
     * calls notifyDataSetChanged on it.
     */
    private void initProductGrid() {

        mbyGridView = (MbyGridView) findViewById(R.id.gv_product_shop_home_page);

        searchResultAdapter = new SearchResultAdapter(this);

        searchResultAdapter.setSearchResults(searchDataList);

        mbyGridView.setAdapter(searchResultAdapter);

        mbyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // 是否可以点击
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                SearchData searchData = searchDataList.get(position);
                // go to product
                NavigationHelper.openProductWithoutExtras(ShopCenterHomeActivity.this, searchData, true);

            }
        });
    }

    /**
     * Adds one equal-weight label per supplier name. All labels share one click listener that
     * works out the supplier from the view's place in the row.
     */
    private void addSuppliers() {

        View.OnClickListener mouseClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 是否可以点击
                if (!AppUtils.tryAcquireClick())
                    return;
                // Works because the labels were added in suppliers order; if other views were
                // placed before them in this layout, the index would point at the wrong supplier.
                temp_selected = llShopSupplyCompany.indexOfChild(view);
                resetSuppliers();
                // Clears the price sort, so after choosing a supplier the next price tap starts
                // again at ascending.
                resetSortButton();
                // Marks this as a new filter, so the in-flight load is superseded and the list is
                // replaced when the new page arrives.
                isNeedClear = true;
                temp_search_type = 2;
                Supplier temp_supplier = suppliers.get(temp_selected);
                temp_brand_id = temp_supplier.getSupplierId();

                temp_index_1 = "";
                /* ---- 重置page_index为0 ---- */
                temp_page_id = 0;
                loadProducts();


            }
        };

        // 添加供应商到供应商列表
        for (int i = 0; i < supplier_name.size(); i++) {

            TextView tvSupplyCompany = new TextView(ShopCenterHomeActivity.this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x30"));

            tvSupplyCompany.setLayoutParams(params);
            tvSupplyCompany.setGravity(Gravity.CENTER);

            tvSupplyCompany.setTag(i);
            tvSupplyCompany.setText(supplier_name.get(i));

            tvSupplyCompany.setTextColor(getResources().getColor(R.color.foura_black_color));

            tvSupplyCompany.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.small_text_size_28)));
            tvSupplyCompany.setOnClickListener(mouseClick);

            llShopSupplyCompany.addView(tvSupplyCompany);
        }
    }

    /**
     * Styles the label at temp_selected as selected and every other label as unselected; views
     * that are not TextViews are skipped.
     */
    private void resetSuppliers() {

        for (int i = 0; i < llShopSupplyCompany.getChildCount(); i++) {
            // 重置被选择的颜色
            // 被选择：textSize：34，颜色：new_orange_color
            // 不被选择：textSize：28，颜色：foura_black_color
            View v = llShopSupplyCompany.getChildAt(i);
            if (v instanceof TextView) {
                if (i != temp_selected) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.foura_black_color));
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.small_text_size_28)));
                } else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.new_orange_color));
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.new_small_text_size34)));
                }
            }

        }
    }

    /**
     * Below API 23 the permission is granted at install, so the call goes straight out; above it a
     * runtime request is made when the permission is missing, with 10111 as the code matched in
     * onRequestPermissionsResult.
     */
    private void checkCallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 10111);
            } else {
                callPhone(servicePhone);
            }
        }else {
            callPhone(servicePhone);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        switch (requestCode){
            case 10111:
                // An empty grantResults array is treated as a denial, along with an explicit
                // refusal.
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    callPhone(servicePhone);
                }else {
                    Toast.makeText(this, "CALL_PHONE Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    /**
     * Puts both sort buttons back in the unselected style and clears the price direction, but
     * leaves temp_index_1 for the caller to set.
     */
    private void resetSortButton() {
        tvSortComprehensive.setTextColor(getResources().getColor(R.color.foura_black_color));
        tvSortComprehensive.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.small_text_size_28)));
        tvSortPrice.setTextColor(getResources().getColor(R.color.foura_black_color));
        tvSortPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.small_text_size_28)));
        temp_price_type = "";
        tvSortPriceImage.setBackgroundResource(R.mipmap.icon_sort_price_normal);
    }

    /**
     * Loads the banner, shop name and supplier list. The parsing uses the strict get* methods, so
     * a missing key throws JSONException, and the lines after it in the try block are skipped.
     */
    private void loadShopInfo() {
        String saveUrl = HttpModule.buildSellerIndex(temp_shopId);

        DataRequester dataRequester = new DataRequester(saveUrl, new ApiClient.ApiCallback() {

            @Override
            public void onFailure(int statusCode) {
                NavigationHelper.startNetErrorForResult(ShopCenterHomeActivity.this);
            }

            @Override
            public void onDataError(int statusCode, String message) {
                Toast.makeText(ShopCenterHomeActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, String message, Object obj) {
                try {
                    JSONObject jsonRes = (JSONObject) obj;

                    JSONArray temp_banner_array = jsonRes.getJSONArray("banner");
                    // Only the first banner entry is shown; an empty array hides the image view.
                    if(temp_banner_array.length() != 0) {
                        ivShopImage.setVisibility(View.VISIBLE);
                        String temp_image_url = HttpModule.getBannerImageUrl(temp_banner_array.getString(0));
                        imageLoader.displayImage(temp_image_url, ivShopImage, options, AppUtils.getImageListener());
                    }
                    else {
                        ivShopImage.setVisibility(View.GONE);
                    }

                    String temp_shop_name = jsonRes.getString("shopname");
                    tvShopName.setText(temp_shop_name);


                    JSONArray jsonArray = jsonRes.getJSONArray("suppliers");


                    // Appends to the existing lists rather than replacing them, so the supplier
                    // row grows with each call to this method.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        suppliers.add(new Supplier(jsonArray.getJSONObject(i)));
                    }

                    for (int i = 0; i < suppliers.size(); i++) {
                        Supplier s = suppliers.get(i);
                        supplier_name.add(s.getSupplierName());
                    }


                    addSuppliers();
                }catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

        dataRequester.fetchAndLog();
    }

    /**
     * Loads the page after temp_page_id for the current filter. isLoading lets only one page load
     * run at a time; a filter change (isNeedClear) supersedes it, and only the latest request's
     * callbacks release it and end the pull indicator.
     */
    private void loadProducts() {
        // 是否正在加载中
        if (isLoading && !isNeedClear) {
            return;
        }
        isLoading = true;
        // Each call takes a new sequence number; a callback whose captured seq no longer matches
        // belongs to a superseded request and is ignored. For example, if a pull-up takes seq 4
        // and a sort tap then takes seq 5, the late response for 4 returns early without touching
        // the list or the flags.
        final int seq = ++productRequestSeq;
        // 获取参数字符串
        String paramStr = HttpModule.buildSellerProductList(temp_shopId, temp_page_id + 1, temp_search_type, temp_brand_id, temp_index_1);

        DataRequester dataRequester = new DataRequester(paramStr, new ApiClient.ApiCallback() {

            @Override
            public void onFailure(int statusCode) {
                if (seq != productRequestSeq) {
                    return;
                }

                isLoading = false;
                isRefresh = false;
                // Also clears isNeedClear, so a failed filter load does not leave the next pull-up
                // able to bypass the isLoading guard and clear the list.
                isNeedClear = false;

                // Stops the pull indicator whatever the outcome; otherwise it would keep spinning.
                ptrsvShopHomeContent.onRefreshComplete();

                NavigationHelper.startNetErrorForResult(ShopCenterHomeActivity.this);

            }

            @Override
            public void onDataError(int statusCode, String message) {
                if (seq != productRequestSeq) {
                    return;
                }
                isLoading = false;
                isRefresh = false;
                isNeedClear = false;

                ptrsvShopHomeContent.onRefreshComplete();

                Toast.makeText(ShopCenterHomeActivity.this, message, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onSuccess(int statusCode, String message, Object obj) {
                if (seq != productRequestSeq) {
                    return;
                }


                ptrsvShopHomeContent.onRefreshComplete();
                // 设置加载中标志为false
                isLoading = false;
                // 设置已经加载过一次
                isLoadedOnce = true;

                // 重置刷新
                isRefresh = false;



                // The old rows are cleared only when the new first page arrives, so they stay
                // visible while it loads.
                if (isNeedClear) {
                    isNeedClear = false;
                    searchDataList.clear();
                }
                System.out.println("paramStr" + paramStr);
                JSONObject jsonRes = (JSONObject) obj;

                JSONArray products = jsonRes.optJSONArray("list");
                temp_page_count = jsonRes.optInt("page_count");
                // The server's page_index becomes the new position, so the next request builds on
                // what the server says it sent, not on what was requested.
                temp_page_id = jsonRes.optInt("page_index");
                System.out.println("products" + products);
                try {
                    // A null list makes products.length() throw here; the catch then skips
                    // notifyDataSetChanged for that response.
                    for (int i = 0; i < products.length(); i++) {
                        searchDataList.add(new SearchData(products.getJSONObject(i)));
                    }

                    searchResultAdapter.notifyDataSetChanged();

                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        dataRequester.fetchAndLog();
    }

    /**
     * The order matters: initData sets the shop id, the views and adapter must exist before the
     * two requests, and the shop-info and product requests are then sent without waiting for each
     * other.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_shop_center_home);
        initData();
        initViews();
        initProductGrid();
        loadShopInfo();
        loadProducts();
    }



}
