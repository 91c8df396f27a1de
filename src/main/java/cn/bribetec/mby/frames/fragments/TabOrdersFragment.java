/*
 * Hosts a row of status tabs above a pager of OrdersFragment pages, one page per tab. It keeps tab
 * colours, a sliding indicator and the pager in step. onCreateView reads a starting status from
 * the activity intent and finds the views. initTabs then builds the tabs, pages and adapter and
 * selects the first page to show. currentIndex is shared state: tab clicks, page changes and
 * result handling all set or read it, and updateTabColors derives colours and the indicator
 * position from it. Activity results are forwarded to the pages, then applied as order updates or
 * removals.
 */
package cn.bribetec.mby.frames.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIViewPager;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabOrdersFragment extends UMBaseFragment {

    private UIViewPager pager;

    private TextView firstTab;
    private View indicatorView;
    private LinearLayout tabContainer;

    /**
     * One index addresses both a tab and its page, because tabs and pages are created in the same
     * order.
     */
    private int currentIndex = 0;
    /**
     * Set by the first onPageScrolled call, so that callback repaints the tabs only once.
     */
    private boolean pageScrolled;
    /**
     * Kept across view rebuilds; initTabs only appends from pages.size() upward, so existing page
     * instances are reused.
     */
    private List<OrdersFragment> pages = new ArrayList<OrdersFragment>();

    /**
     * The indicator's last target x in pixels; each new animation starts from here.
     */
    private int indicatorX;

    // 初始化1个位移动画
    private Animation createIndicatorAnimation(int targetX) {
        // Animation runs from the last target to the new one, e.g. 0 to 240, then 240 to 480.
        // setFillAfter keeps the indicator drawn at the end point, since a TranslateAnimation does
        // not move the view's layout position.
        TranslateAnimation animation = new TranslateAnimation(indicatorX, targetX, 0, 0);
        animation.setDuration(300);
        animation.setFillAfter(true);
        indicatorX = targetX;
        return animation;
    }

    /**
     * Status from the intent; 0 means none was given, so the first tab stays selected.
     */
    private int initialStatus;

    private void readStatusFromIntent() {
        Activity parent = getActivity();
        Intent intent = parent.getIntent();
        initialStatus = intent.getIntExtra("BD_ORDER_STATUS", 0);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);

        // The pages live in this fragment's child manager, so the activity's results reach them
        // only through here.
        for (OrdersFragment page : pages) {
            // Only pages currently added receive the call; pages not yet created by the pager are
            // skipped.
            if (page.isAdded()) {
                page.onFragmentResult(requestCode, resultCode, data);
            }
        }

        // After forwarding, result 102 gets no further handling here.
        if (resultCode == 102) {
            return;
        }

        switch (resultCode) {
            // Result 601: the returned order record is passed to the visible page only.
            case 601: {
                if (data != null) {
                    Serializable bookingRecord = data.getSerializableExtra("BD_ORDER_DATA");
                    if (bookingRecord != null) {
                        for (int i = 0; i < pages.size(); ++i) {
                            if (i == currentIndex) {
                                pages.get(i).updateOrder(bookingRecord);
                            }
                        }
                    }
                }
                break;
            }

            case 602: {
                if (data != null) {
                    // A missing BD_ORDER_ID extra reads as 0.
                    long orderId = data.getLongExtra("BD_ORDER_ID", 0);
                    for (int i = 0; i < pages.size(); ++i) {
                        // Every page gets the removal, and the boolean tells each one whether it
                        // is the visible page.
                        pages.get(i).removeOrderById(getActivity(), orderId, i == currentIndex);
                    }
                }
                break;
            }

            // Result 8001: the visible page receives updateOrder with null.
            case 8001: {
                for (int i = 0; i < pages.size(); ++i) {
                    if (i == currentIndex) {
                        pages.get(i).updateOrder(null);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateView(R.layout.fragment_tab_orders);
        readStatusFromIntent();
        initViews();
        initTabs();
        return getRootView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    private void initViews() {
        TitleBar titleBar = (TitleBar) findChildView(R.id.tb_tab_orders);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

            @Override
            public void onRightClick(View v, boolean newAdded) {

            }

            @Override
            public void onLeftClick(View v) {

            }
        });

        pager = (UIViewPager) findChildView(R.id.vp_orders);

        indicatorView = findChildView(R.id.view_indicator);
    }

    private void initTabs() {

        tabContainer = (LinearLayout) findChildView(R.id.ll_orders_status);
        String[] viewResources = getResources().getStringArray(R.array.arr_order_status);

        // Tab 0 is always the "all" label, followed by each entry of the status array in order.
        List<String> views = new ArrayList<String>();
        views.add(getString(R.string.str_all));
        for (String text : viewResources) {
            views.add(text);
        }

        // The statuses related to the views
        int[] requiredStatuses = {0, 1, 2, 3, 4, 5};

        View.OnClickListener tabClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                // The tab's child index is the page index, because tabs are added in page order.
                currentIndex = tabContainer.indexOfChild(v);
                updateTabColors();
                pager.setCurrentItem(currentIndex);
            }
        };
        for (int i = 0; i < views.size(); ++i) {
            String text = views.get(i);
            TextView textView = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Weight 1 on every tab splits the row's width equally among them.
            layoutParams.weight = 1;
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER);
            // The tag holds the tab's status as an Integer, read back when matching initialStatus.
            textView.setTag(requiredStatuses[i % requiredStatuses.length]);
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    UIAttr.getUIScale(getString(R.string.new_small_text_size)));
            textView.setOnClickListener(tabClickListener);
            tabContainer.addView(textView);
            if (i == 0) {
                firstTab = textView;
            }
        }

        // Set the width of indicator to the width of first tab
        if (firstTab != null) {
            // The tab's width is known only after layout, so it is read in a global-layout
            // callback. The callback removes itself, so it runs once. removeOnGlobalLayoutListener
            // requires API 16, hence the TargetApi annotation.
            firstTab.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onGlobalLayout() {
                            firstTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int width = firstTab.getWidth();

                            ViewGroup.LayoutParams layoutParams = indicatorView.getLayoutParams();
                            layoutParams.width = width;
                            indicatorView.setLayoutParams(layoutParams);
                        }
                    });
        }

        // Starting at pages.size() creates only the missing pages, each given the status of its
        // tab.
        for (int i = pages.size(); i < views.size(); ++i) {
            int status = requiredStatuses[i % requiredStatuses.length];
            OrdersFragment fragment = new OrdersFragment();
            fragment.setOrderType(status);
            pages.add(fragment);
        }
        // The child fragment manager makes the pages children of this fragment, which is why
        // onFragmentResult forwards results to them.
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }
        };
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                // A swipe updates the shared index, so later tab clicks and result handling see
                // the page now shown.
                currentIndex = index;
                updateTabColors();

                // Lazy refresh once active
                if (pages.get(currentIndex).isAdded()) {
                    pages.get(currentIndex).refresh();
                } else {
                    // A page that is not yet added only has its refresh flag set.
                    pages.get(currentIndex).setNeedRefresh(true);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (!pageScrolled) {
                    pageScrolled = true;
                    updateTabColors();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //  根据需要启动指定状态
        if (initialStatus != 0) {
            // Selects the first tab whose tag equals initialStatus; with the default statuses,
            // status 3 selects position 3. If no tab matches, currentIndex stays 0.
            for (int pos = 0; pos < tabContainer.getChildCount(); ++pos) {
                View tab = tabContainer.getChildAt(pos);
                int status = (Integer) tab.getTag();

                if (status == initialStatus) {
                    currentIndex = pos;
                    break;
                }
            }
        }
        pager.setCurrentItem(currentIndex);  //  设置currentIndex对应的page为当前页
        // The starting page is only flagged, the same path onPageSelected takes for a page that is
        // not yet added.
        pages.get(currentIndex).setNeedRefresh(true);
    }

    /**
     * Colours the tab at currentIndex as active and all others as inactive. It then slides the
     * indicator to the active tab's left edge.
     */
    private void updateTabColors() {
        View active = null;
        for (int i = 0; i < tabContainer.getChildCount(); ++i) {
            View tab = tabContainer.getChildAt(i);
            if (tab instanceof TextView) {
                if (i != currentIndex) {
                    ((TextView) tab).setTextColor(getResources().getColor(R.color.new_black_color49));
                } else {
                    ((TextView) tab).setTextColor(getResources().getColor(R.color.nav_orange_color));
                    active = tab;
                }
            }
        }

        if (active != null) {
            indicatorView.startAnimation(createIndicatorAnimation(active.getLeft()));
        }
    }
}
