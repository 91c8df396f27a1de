/*
 * Shows the detail of one booked activity. The activity id is read from the intent extras and used
 * to request the detail from the server. The response fills the header text views from an
 * ActivityInfo and the list with ProductGroup rows parsed from its "Detail" array. Four flags
 * coordinate requests: loading blocks a second request while one is running, refreshing makes the
 * next success clear the rows first, loadingMore guards loads triggered by scrolling, and
 * dataLoaded lets onActivityResult retry only while nothing has loaded yet. A network failure
 * opens an error screen for result, and the result code returned from it decides whether to retry
 * or close.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.VarietyAdapter;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.ActivityInfo;
import cn.bribetec.mby.data.ProductGroup;
import cn.bribetec.mby.dialog.BookingDetailDialog;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的预定详细信息
 *
 */
public class BookingDetailActivity extends UMBaseActivity {
    private PullToRefreshListView listView;
    private VarietyAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so adding rows here and calling
     * notifyDataSetChanged updates the screen.
     */
    private List<ProductGroup> bookings = new ArrayList();
    /**
     * Stays 0 when there are no extras or the key is absent, and 0 is then sent in the request
     * URL.
     */
    private long bookingActivityId;
    private ActivityInfo detail;
    private boolean loading = false;
    private boolean dataLoaded = false;
    private boolean loadingMore = false;
    private boolean refreshing = false;

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bookingActivityId = extras.getLong("STR_BOOKING_ACTIVITY_ID");
        }
    }

    /**
     * 将变量初始化，并设置一些基本属性 *
     */
    private void initViews() {
        TitleBar titleBar = (TitleBar) findViewById(
                R.id.tb_booking_detail);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View leftButton) {
                finish();
            }

            @Override
            public void onRightClick(View rightButton, boolean isChecked) {

            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.lv_booking_detail);
        adapter = new VarietyAdapter(this, bookings);
        listView.setAdapter(adapter);
        // PauseOnScrollListener pauses ImageLoader while the list scrolls and flings, and passes
        // scroll events on to the inner listener.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), true, true, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // The check and the set of loadingMore happen together under the activity's lock,
                // so one scroll burst starts at most one load.
                synchronized (BookingDetailActivity.this) {
                    // Example: with firstVisibleItem 10, visibleItemCount 6 and totalItemCount 20,
                    // the sum 10+6+4=20 reaches 20 and a load starts; with totalItemCount 21 it
                    // does not. The list must be non-empty and scrolled past its first row.
                    if (loadingMore == false && firstVisibleItem > 0
                            && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
                        // Cleared again by whichever callback ends the request; if
                        // loadBookingDetail returns early because a request is already running,
                        // the callback of that running request clears it.
                        loadingMore = true;
                        loadBookingDetail();
                    }
                }
            }
        }));

        // With pull gestures disabled, the two refresh callbacks below are not triggered by
        // dragging while this mode is set.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The pull-down path goes through refresh so the rows are replaced rather than
                // appended.
                BookingDetailActivity.this.refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                BookingDetailActivity.this.loadBookingDetail();
            }
        });

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent,
                                    View view, int position, long id) {
                // 需防止双击
                if (AppUtils.tryAcquireClick() == false) {
                    return;
                }
            }
        });

        // Sets the texts shown in the pull header for the pull, refreshing and release states.
        ILoadingLayout proxy = listView.getLoadingLayoutProxy();
        proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));
    }

    /**
     * 绑定基础数据到布局
     */
    private void bindDetailViews() {
        UITextView tvActivityName = (UITextView) findViewById(R.id.tv_activity_name);
        UITextView tvActivityTime = (UITextView) findViewById(R.id.tv_activity_time);
        UITextView tvActivityStatus = (UITextView) findViewById(R.id.tv_activity_status);
        UITextView tvBookingStatus = (UITextView) findViewById(R.id.tv_booking_status);
        UITextView tvActivityContent = (UITextView) findViewById(R.id.tv_activity_content);
        UITextView tvActivityContentDetail = (UITextView) findViewById(R.id.tv_activity_content_detail);
        UITextView tvBookingTotal = (UITextView) findViewById(R.id.tv_booking_total);
        UITextView tvBookingPrepay = (UITextView) findViewById(R.id.tv_booking_prepay);

        tvActivityName.setText("\u6d3b\u52a8\u540d\uff1a" + detail.getName());
        tvActivityTime.setText("\u6d3b\u52a8\u65f6\u95f4\uff1a" + detail.getTime());
        tvActivityStatus.setText("\u6d3b\u52a8\u72b6\u6001\uff1a" + detail.getActivityTypeName());
        tvBookingStatus.setText("\u9884\u8ba2\u72b6\u6001\uff1a" + detail.getBookingTypeName());
        tvActivityContent.setText("\u6d3b\u52a8\u8bf4\u660e\uff1a" + detail.getContent());
        // Both amounts are formatted to two decimals by AppUtils with the same currency prefix.
        tvBookingTotal.setText("\u9884\u8ba2\u603b\u91d1\u989d\uff1a" + "\u00a5" + AppUtils.formatTwoDecimals(detail.getMoney()));
        tvBookingPrepay.setText("\u9884\u8ba2\u603b\u91d1\u989d\uff1a" + "\u00a5" + AppUtils.formatTwoDecimals(detail.getPrepayMoney()));

        tvActivityContentDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookingDetailDialog contentDialog = new BookingDetailDialog(BookingDetailActivity.this, R.style.AppDialogStyle);
                // detail is read when the view is clicked, so the dialog shows the content from
                // the latest successful load.
                contentDialog.loadContent(detail.getContent());
                contentDialog.show();
            }
        });
    }

    /**
     * Ignored while a request is running; otherwise it sets refreshing so that the next success
     * clears the rows before adding new ones.
     */
    private void refresh() {
        if (false == loading) {
            refreshing = true;
            loadBookingDetail();
        }
    }

    private void loadBookingDetail() {
        // Only one request runs at a time. onAuthFailed, onFailure and onDataError clear loading;
        // onSuccess itself does not.
        if (loading) return;

        loading = true;
        String url = HttpModule.buildBookingDetail(bookingActivityId);
        new DataRequester(url,
                new ApiClient.SimpleApiCallback() {
                    @Override
                    public void onAuthFailed() {
                        loading = false;
                        loadingMore = false;
                        refreshing = false;
                        // Resets the pull header after every failure path, in the same way
                        // onSuccess does.
                        listView.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(int httpCode) {
                        loading = false;
                        loadingMore = false;
                        refreshing = false;
                        listView.onRefreshComplete();
                        // The error screen's result comes back through onActivityResult, where
                        // some codes reload.
                        NavigationHelper.startNetErrorForResult(
                                BookingDetailActivity.this);
                    }

                    @Override
                    public void onDataError(int errorCode, String message) {
                        loading = false;
                        loadingMore = false;
                        refreshing = false;
                        listView.onRefreshComplete();
                        Toast.makeText(BookingDetailActivity.this, message,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int httpCode, String message, Object data) {
                        listView.onRefreshComplete();
                        dataLoaded = true;
                        loadingMore = false;
                        // Without a pending refresh, each success appends its groups after the
                        // rows already shown.
                        if (refreshing) {
                            refreshing = false;
                            bookings.clear();
                        }

                        JSONObject json = (JSONObject) data;

                        try {
                            // detail is replaced before the array is parsed, so a failure below
                            // leaves the new detail stored but not yet bound to the views.
                            detail = new ActivityInfo(json);
                            // A missing "Detail" array or a bad element throws into the catch;
                            // groups added before that point stay in the list, but the views are
                            // not rebound and the adapter is not notified.
                            JSONArray detailsJson = json.getJSONArray("Detail");
                            for (int i = 0; i < detailsJson.length(); i++) {
                                JSONObject jsonProductGroup = detailsJson.getJSONObject(i);
                                ProductGroup productGroup = new ProductGroup(jsonProductGroup);
                                bookings.add(productGroup);
                            }
                            // The header is bound and the adapter notified only after every group
                            // has been added, so the list redraws once.
                            bindDetailViews();
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).requestWhenOnline(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch is on the result code, not the request code. Codes 8001 and 101 reload only
        // while no load has succeeded, 102 closes this screen, and any other code is ignored.
        switch (resultCode) {
            case 8001:
                if (!dataLoaded) {
                    loadBookingDetail();
                }
                break;
            case 102:
                finish();
                break;
            case 101:
                if (!dataLoaded) {
                    loadBookingDetail();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);

        setContentView(R.layout.activity_booking_detail);

        // The id must be read before loadBookingDetail builds the URL, and initViews must run
        // first because the callbacks use listView and adapter.
        readIntentExtras();
        initViews();
        loadBookingDetail();
    }


    @Override
    protected void onDestroy() {
        // Paired with addActivity in onCreate and called before super.onDestroy.
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }
}
