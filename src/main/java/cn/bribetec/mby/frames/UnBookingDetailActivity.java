/*
 * Shows one non-stock booking activity with its varieties, lets the user share it, totals the
 * items picked for each variety and sends them on to the confirm screen. onCreate reads the
 * activity id, builds the views and calls loadDetail. A successful response adds one product and
 * one empty selection list per variety, then fills the activity text. Another screen returns
 * picked items through onNewIntent, which stores them at the given variety index and recomputes
 * the total and the prepayment. The loading, loadingMore, refreshing and loaded flags decide
 * whether scroll, refresh and activity-result events start a new request.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.VarietyAdapter2;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.Activity2;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.Product;
import cn.bribetec.mby.dialog.BookingDetailDialog;
import cn.bribetec.mby.dialog.ShareDialog;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.xyzlf.share.library.bean.ShareEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 非现货预订详情页
 */
public class UnBookingDetailActivity extends UMBaseActivity {

    // region Views
    private PullToRefreshListView listView;
    /**
     * Built over the products list in initViews; code that changes products calls
     * notifyDataSetChanged on it afterwards.
     */
    private VarietyAdapter2 adapter;
    /**
     * Written only in onNewIntent, with the total of all picked items formatted to two decimals.
     */
    private UITextView totalMoneyView;
    private UITextView prepayMoneyView;
    // endregion

    private List<Product> products = new ArrayList<Product>();

    // 长整形，当前活动的ID
    private long activityId;
    // 存储选布的品种信息
    private ArrayList<ArrayList<BaseData>> selectedLists = new ArrayList<>();
    // 调的单位
    private int tiaoUnit = AppConfig.getInstance().getKgChangeToTiao();
    // 当前品种的位置
    private int selectedIndex = -1;
    // 分享的标题
    private String shareTitle = "";

    // region Data Requester control
    private boolean loading = false;
    /**
     * Set only after a response parses fully; onActivityResult uses it to decide whether a load
     * must be retried.
     */
    private boolean loaded = false;
    /**
     * Set by the scroll listener before it calls loadDetail, so further scroll events are ignored
     * until a callback clears it.
     */
    private boolean loadingMore = false;
    /**
     * Set by refresh(); the next successful response clears products once before it appends the
     * new varieties.
     */
    private boolean refreshing = false;
    // endregion

    // 活动详情类
    private Activity2 detail;

    // 分享框
    private ShareDialog shareDialog;
    // 活动的分享信息
    private ShareEntity shareEntity;

    /**
     * 显示分享框
     *
     * @param shareEntity 实体
     * @param position    位置
     */
    private void showShareDialog(final ShareEntity shareEntity, final int position) {
        // A new dialog is built on every call and kept in shareDialog. The WeChat button passes 1
        // and the Moments button passes 2 to startShare, with the entity and position unchanged;
        // the QQ button does nothing.
        shareDialog = new ShareDialog(this, R.style.AppDialogStyle, new ShareDialog.ShareListener() {
            @Override
            public void onWechatShare() {
                com.xyzlf.share.library.util.ShareUtil.startShare(UnBookingDetailActivity.this, 1, shareEntity, position);
            }

            @Override
            public void onMomentsShare() {
                com.xyzlf.share.library.util.ShareUtil.startShare(UnBookingDetailActivity.this, 2, shareEntity, position);
            }

            @Override
            public void onQqShare() {
            }
        });

        shareDialog.show();
    }

    /**
     * @功能 获取intent传递过来的活动ID 并赋值
     *
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Bundle.getLong returns 0 when the key is absent, and activityId also stays 0 when
            // there are no extras.
            activityId = extras.getLong("STR_BOOKING_ACTIVITY_ID");
        }
    }

    /**
     * @功能 初始化页面控件以及控件显示字段并赋值
     *
     */
    private void initViews() {
        final TitleBar titleBar = (TitleBar) findViewById(R.id.tb_un_booking_detail);

        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onRightClick(View view, boolean isTextButton) {
            }
        });

        // 获取标题区ViewGroup容器
        ViewGroup aRlTitleBar = (ViewGroup) titleBar.getTitleBar();
        // Adds a share icon to the right end of the title bar, vertically centred, with a right
        // margin scaled from "x20". These RelativeLayout rules only take effect if the title bar
        // container is a RelativeLayout.
        LinearLayout aLlLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        aLlLayout.setLayoutParams(layoutParams);

        aLlLayout.setOrientation(LinearLayout.VERTICAL);
        aLlLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView aIvImage = new ImageView(this);
        aIvImage.setLayoutParams(new LinearLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x40")), NumberUtils.roundToInt(UIAttr.getUIScale("x40"))));
        aIvImage.setImageResource(R.mipmap.icon_share_black);

        aLlLayout.addView(aIvImage);
        aRlTitleBar.addView(aLlLayout);

        aLlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                // The entity is rebuilt on every tap; shareTitle is empty until a load succeeds
                // and then holds the activity name.
                shareEntity = new ShareEntity(shareTitle, "快快抢先预订，早预订早到货");
                // For example, activity id 42 gives the web base URL followed by
                // reserve_detail_no?activity_id=42.
                String bookingActivityUrl = AppConfig.getWebBaseUrl(true) + "reserve_detail_no?activity_id=" + activityId;
                shareEntity.setUrl(bookingActivityUrl);

                // The bundled logo is decoded and written to storage by ShareUtil, and the saved
                // path becomes the share image.
                Bitmap aBtmMap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_share_square_logo);
                String aStrPath = com.xyzlf.share.library.util.ShareUtil.saveBitmapToSDCard(UnBookingDetailActivity.this, aBtmMap);

                shareEntity.setImgUrl(aStrPath);

                showShareDialog(shareEntity, 20112);
            }
        });

        totalMoneyView = (UITextView) findViewById(R.id.tv_submit_total_money);
        prepayMoneyView = (UITextView) findViewById(R.id.tv_submit_prepay_money);
        listView = (PullToRefreshListView) findViewById(R.id.lv_un_booking_detail);

        adapter = new VarietyAdapter2(this,products);
        listView.setAdapter(adapter);
        // Image loading is paused while the list scrolls or flings, and each scroll event is
        // passed on to the listener below.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                synchronized (UnBookingDetailActivity.this) {
                    // Loads only when the list is past its first row and within four rows of the
                    // end. With 20 rows and 6 visible, a first row of 10 gives 10+6+4=20, which is
                    // not below 20, so it loads; a first row of 9 gives 19 and returns.
                    if (loadingMore || firstVisibleItem <= 0 || totalItemCount <= 0 || (firstVisibleItem + visibleItemCount + 4) < totalItemCount)
                        return;

                    loadingMore = true;
                    loadDetail();
                }
            }
        }));

        // With pulling disabled, the refresh listener below is not triggered by gestures while
        // this mode holds.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadDetail();
            }
        });

        // Item taps only consume the click throttle; they open nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
            }
        });

        ILoadingLayout proxy = listView.getLoadingLayoutProxy();
        proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));

        UITextView submitBooking = (UITextView) findViewById(R.id.tv_submit_booking);
        submitBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果品种未选中，则提示
                if (selectedIndex == -1) {
                    Toast.makeText(UnBookingDetailActivity.this, R.string.PLZ_SELECT_PRODUCT, Toast.LENGTH_SHORT).show();
                } else {
                    // Flattens the per-variety lists in variety order: [[a,b],[],[c]] becomes
                    // [a,b,c].
                    ArrayList<BaseData> al = new ArrayList<BaseData>();
                    for (int i = 0; i < selectedLists.size(); i++) {
                        ArrayList<BaseData> al2 = selectedLists.get(i);

                        for (int j = 0; j < al2.size(); j++) {
                            al.add(al2.get(j));
                        }
                    }

                    Intent intent = new Intent(UnBookingDetailActivity.this, UnBookingConfirmActivity.class);
                    Bundle bundle = new Bundle();
                    // selectedIndex changes only in onNewIntent, so this branch runs only after a
                    // selection has come back, and by then detail is expected to be set.
                    bundle.putLong("STR_UNBOOKING_DETAIL_ID", detail.getId());
                    bundle.putSerializable("STR_VARIETY_SELECT_ALL", al);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    //更新活动信息显示
    private void bindActivityInfo() {
        // Reads detail, so it is called only from onSuccess after detail has been assigned. The
        // click listener is set again on each bind.
        UITextView aTvActivityName = (UITextView) findViewById(R.id.tv_activity_name);
        UITextView aTvActivityTime = (UITextView) findViewById(R.id.tv_activity_time);
        UITextView aTvActivityStatus = (UITextView) findViewById(R.id.tv_activity_status);
        UITextView aTvBookingStatus = (UITextView) findViewById(R.id.tv_booking_status);
        UITextView aTvActivityContent = (UITextView) findViewById(R.id.tv_activity_content);
        UITextView aTvActivityContentDetail = (UITextView) findViewById(R.id.tv_activity_content_detail);

        aTvActivityName.setText("活动名：" + detail.getName());
        aTvActivityTime.setText("活动时间：" + detail.getTime());
        aTvActivityStatus.setText("活动状态：" + detail.getActivityTypeName());
        aTvBookingStatus.setText("预订状态：" + detail.getBookingTypeName());
        aTvActivityContent.setText("活动说明：" + detail.getContent());

        aTvActivityContentDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookingDetailDialog aBdDialog = new BookingDetailDialog(UnBookingDetailActivity.this, R.style.AppDialogStyle);
                aBdDialog.loadContent(detail.getContent());
                aBdDialog.show();
            }
        });
    }

    /**
     * Ignored while a request is running; otherwise it marks the next successful response to
     * replace the product list instead of appending to it.
     */
    private void refresh() {
        if (loading) {
            return;
        }

        refreshing = true;
        loadDetail();
    }

    /**
     * @功能 通过服务器获取非现货预订
     * @备注 数据类型 Object
     */
    private void loadDetail() {
        // Only one request runs at a time. loading is cleared in onAuthFailed, onFailure and
        // onDataError, and in onSuccess only when the response cannot be parsed.
        if (loading)
            return;

        loading = true;

        // The URL depends only on activityId, so a load-more request repeats the same detail
        // request; no page number is sent.
        String url = HttpModule.buildBookingActivityDetail(activityId);

        DataRequester requester = new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
                // Each failure path clears all three request flags and ends the pull indicator so
                // that later triggers can start a new request.
                loading = false;
                loadingMore = false;
                refreshing = false;
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(int code) {
                loading = false;
                loadingMore = false;
                refreshing = false;
                listView.onRefreshComplete();

                // Opens the network-error screen for a result; its result code comes back through
                // onActivityResult.
                NavigationHelper.startNetErrorForResult(UnBookingDetailActivity.this);
            }

            @Override
            public void onDataError(int code, String message) {
                loading = false;
                loadingMore = false;
                refreshing = false;
                listView.onRefreshComplete();
                Toast.makeText(UnBookingDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String msg, Object data) {
                listView.onRefreshComplete();

                loadingMore = false;

                if (refreshing) {
                    refreshing = false;
                    products.clear();
                }

                // If parsing fails part-way, varieties added by this response are removed again
                // and a data-format toast is shown; loaded stays false so a later result retries.
                JSONObject obj = (JSONObject) data;
                // These sizes are taken before parsing so that the catch block can trim both lists
                // back to them.
                int productCount = products.size();
                int selectionCount = selectedLists.size();

                try {
                    // Parsed into a local first, so detail and loaded change only after every
                    // variety has parsed too.
                    Activity2 parsed = new Activity2(obj);

                    JSONArray Varieties = obj.getJSONArray("Varieties");

                    for (int i = 0; i < Varieties.length(); ++i) {
                        products.add(new Product(Varieties.getJSONObject(i)));
                        // Adds an empty selection list for each variety, which onNewIntent later
                        // replaces by index.
                        selectedLists.add(new ArrayList<BaseData>());
                    }

                    detail = parsed;
                    loaded = true;
                    // 更新分享标题
                    shareTitle = detail.getName();
                    // 更新显示
                    bindActivityInfo();
                    // 更新品种
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    while (products.size() > productCount) {
                        products.remove(products.size() - 1);
                    }
                    while (selectedLists.size() > selectionCount) {
                        selectedLists.remove(selectedLists.size() - 1);
                    }
                    adapter.notifyDataSetChanged();
                    // Cleared so that a later load can run after the bad response.
                    loading = false;
                    Toast.makeText(UnBookingDetailActivity.this, R.string.DATA_FORMAT_WRONG, Toast.LENGTH_SHORT).show();
                }
            }
        });

        requester.requestWhenOnline(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Switches on resultCode, not requestCode: 8001 and 101 retry the load only when nothing
        // has loaded yet, and 102 closes the screen.
        switch (resultCode) {
            case 8001:
            case 101: {
                if (!loaded) {
                    loadDetail();
                }
                break;
            }
            case 102: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    // region Activity methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity with MBYApplication; onDestroy removes it again.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);

        setContentView(R.layout.activity_un_booking_detail);

        // Extras must be read before loadDetail builds its URL from activityId. initViews must
        // also run first, because the request callbacks call listView.
        readIntentExtras();
        initViews();
        loadDetail();
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    // 返回接受已选颜色的产品
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();

        // 读取品种
        if (bundle != null) {
            // A missing index defaults to 0. A non-null list replaces the entry at that index,
            // which must be below selectedLists.size() or set throws IndexOutOfBoundsException.
            ArrayList<BaseData> al = (ArrayList<BaseData>) bundle.getSerializable("STR_VARIETY_SELECT");
            selectedIndex = bundle.getInt("STR_VARIETY_SELECT_INDEX", 0);

            if (al != null) {
                selectedLists.set(selectedIndex, al);
            }
        }

        System.out.println("totalSelectList" + selectedLists);

        // selectedLists is set when the field is declared, so this block runs on every new intent.
        if (selectedLists != null) {
            double totalMoney = 0;

            //计算总金额 = sum( 每件布的价格 * 每件布米数(或调数))
            for (int i = 0; i < selectedLists.size(); i++) {
                ArrayList<BaseData> al = selectedLists.get(i);

                for (int j = 0; j < al.size(); j++) {
                    BaseData p = al.get(j);

                    double price; //布类价格(按调结算时为价格乘以调数)
                    double number; //所选米数(按调结算时为调的单位)
                    int productType; //产品类型

                    // Type 2 is charged per tiao: the price becomes unit price × tiao count and
                    // the quantity becomes tiaoUnit. With price 10, count "3" and tiaoUnit 50,
                    // that is 10×3×50 = 1500. Other types use price × selected number, so 10 ×
                    // "12.5" = 125.
                    productType = p.getProductType();

                    //布类按照调为单位在结算
                    if (productType == 2) {
                        price = p.getPrice() * AppUtils.parseDoubleSafe(p.getSelectTiaoNumber());
                        number = tiaoUnit;
                    } else {
                        price = p.getPrice();
                        number = AppUtils.parseDoubleSafe(p.getSelectNumber());
                    }

                    totalMoney += price * number;
                }
            }

            // 计算预付款 = 总金额 * 预付比例
            double prepayMoney = AppUtils.parseDoubleSafe(detail.getPrepayPercent()) / 100.0 * totalMoney;
            // For example, a prepay percent of "30" and a total of 1625 give 0.30 × 1625 = 487.50.
            totalMoneyView.setText(String.format(getString(R.string.str_submit_total_money_fmt), AppUtils.formatTwoDecimals(totalMoney)));
            prepayMoneyView.setText(String.format(getString(R.string.str_submit_prepay_money_fmt), AppUtils.formatTwoDecimals(prepayMoney)));
        }

        // The adapter receives the updated selection lists before it redraws.
        adapter.setColorProducts(selectedLists);
        adapter.notifyDataSetChanged();
    }

    // endregion
}
