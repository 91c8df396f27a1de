/*
 * Shows the products handed in through the intent as a list, checks each one's chosen quantity
 * when the next button is pressed, and forwards the list to UnBookingDetailActivity only if every
 * item passes. readIntentExtras fills selectedItems before initViews hands that same list to the
 * adapter. The click handler then reads validationError, the field validateSelections leaves set,
 * to choose between showing a toast and starting the next screen. A result code of 102 from a
 * started screen closes this one too.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.SelectColorProductAdapter;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

/**
 * Selected color products page - checks the selected quantities before booking
 * 已选颜色产品页面 - 下单前校验所选数量
 */
public class SelectedColorProductActivity extends UMBaseActivity implements Observer {

    /**
     * Array read from the PRODUCT_DATA extra; stays null when that extra or the whole bundle is
     * missing.
     */
    private BaseData[] products;
    /**
     * Holds the same BaseData objects as products, in the same order; the adapter, the validation
     * and the outgoing intent all work on this one list.
     */
    private ArrayList<BaseData> selectedItems = new ArrayList<BaseData>();
    /**
     * Message for the first failing item, or empty when the last validation passed; the next
     * button reads this, not the returned index, to decide what to do.
     */
    private String validationError = "";
    private int cartLimit = AppConfig.getInstance().getKgChangeToTiao();
    private SelectColorProductAdapter adapter;
    /**
     * Passed on unchanged as STR_VARIETY_SELECT_INDEX; it defaults to 0 when the extra is absent.
     */
    private int selectedIndex = 0;
    private PullToRefreshListView listView;

    // ==================== Initialization Methods 初始化方法 ====================

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            products = (BaseData[]) extras.getSerializable("PRODUCT_DATA");
            selectedIndex = extras.getInt("STR_VARIETY_SELECT_INDEX", 0);

            if (products != null) {
                // Copies the array's references into the list; with a null array the list stays
                // empty and the screen shows no rows.
                Collections.addAll(selectedItems, products);
            }
        }
    }

    private void initViews() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.tb_selected_color);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onRightClick(View v, boolean isFavorite) {
            }

            @Override
            public void onLeftClick(View v) {
                finish();
            }
        });

        UITextView nextButton = (UITextView) findViewById(R.id.tv_product_color_add_cart_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that AppUtils.tryAcquireClick refuses is dropped before any validation
                // runs.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // errorIndex is 1-based, so when the third item fails, the toast formats 3
                // together with that item's message into product_color_add_cart_tip.
                int errorIndex = validateSelections();
                if (validationError.length() != 0) {
                    String errorMessage = String.format(
                            getString(R.string.product_color_add_cart_tip), errorIndex, validationError);
                    Toast.makeText(SelectedColorProductActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(SelectedColorProductActivity.this, UnBookingDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("STR_VARIETY_SELECT_INDEX", selectedIndex);
                    // The whole list goes out as one serializable extra, with the index read on
                    // entry passed back beside it.
                    bundle.putSerializable("STR_VARIETY_SELECT", selectedItems);
                    intent.putExtras(bundle);
                    // With SINGLE_TOP and CLEAR_TOP together, an UnBookingDetailActivity already
                    // in the task has the screens above it removed and receives this intent
                    // through onNewIntent, instead of a new instance being created.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });

        listView = (PullToRefreshListView) this.findViewById(R.id.lv_selected_color_product);
        // The adapter wraps selectedItems itself, so it must be created after readIntentExtras has
        // filled the list.
        adapter = new SelectColorProductAdapter(this, this.selectedItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Image loading is paused both while the list is dragged and while it flings, and scroll
        // events are still forwarded to the inner listener.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true,
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        synchronized (SelectedColorProductActivity.this) {

                        }
                    }
                }));
        // Pull gestures are switched off, so no pull ever reaches the empty refresh callbacks
        // below or shows the loading labels set at the end.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // The item comes from the adapter at the clicked position; a null result opens
                // nothing.
                BaseData result = (BaseData) (parent.getAdapter().getItem(position));
                if (null != result) {
                    NavigationHelper.openProductWithoutExtras(SelectedColorProductActivity.this, result, true);
                }
            }
        });

        ILoadingLayout ltp = listView.getLoadingLayoutProxy();
        ltp.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        ltp.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        ltp.setReleaseLabel(getString(R.string.PULL_RELEASE));
    }

    // ==================== Validation Methods 验证方法 ====================

    // Returns the 1-based position of the first invalid item, or 0 if all are valid
    private int validateSelections() {
        int errorIndex = 0;

        for (int i = 0; i < selectedItems.size(); i++) {
            BaseData item = selectedItems.get(i);

            // errorIndex follows the item being checked, so after a break it holds the failing
            // item's 0-based position.
            errorIndex = i;
            // Product type 1 needs only a selected number that AppUtils.isValidNumber accepts;
            // every other type is checked against its tiao count and then its selected number.
            if (item.getProductType() == 1) {
                // Large cargo product
                if (!AppUtils.isValidNumber(item.getSelectNumber())) {
                    validationError = getString(R.string.product_large_cargo_limit_hint);
                    break;
                }
            } else {
                // Tiao-based product
                double tiaoCount = AppUtils.parseDoubleSafe(item.getSelectTiaoNumber());
                // A tiao count that parses to 0 or less fails, so "0" or a negative value is
                // rejected before the digit check runs.
                if (tiaoCount <= 0) {
                    validationError = getString(R.string.product_not_between_normal_number);
                    break;
                }

                // The selected number must also pass AppUtils.isAllDigits; this is checked only
                // once the tiao count is positive.
                if (!AppUtils.isAllDigits(item.getSelectNumber())) {
                    validationError = getString(R.string.product_large_cargo_tiao_hint);
                    break;
                }
            }

            // Reached only when the item passes; it clears a message left from an earlier click,
            // so a list that now passes reports no error.
            validationError = "";
        }

        // Example: with items 0 and 1 valid and item 2 failing, errorIndex is 2 and the method
        // returns 3. An empty list skips the loop and leaves validationError as it was, which is
        // empty on the first click.
        return validationError.length() != 0 ? errorIndex + 1 : 0;
    }

    // ==================== Activity Lifecycle 活动生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added here and removed again in onDestroy, so the application holds this screen only
        // while it exists.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        // The layout must be set before initViews looks up its views, and the extras must be read
        // before the adapter is built on selectedItems.
        setContentView(R.layout.activity_product_color_add_cart);
        readIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 102 acts, closing this screen as well; 8001 and every other code are
        // ignored.
        switch (resultCode) {
            case 102: // Finish
                finish();
                break;
            case 8001:
                break;
            default:
                break;
        }
    }

    @Override
    public void update(Observable o, Object data) {
    }
}
