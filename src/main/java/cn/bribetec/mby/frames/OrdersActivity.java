/*
 * Shows the user's orders as a row of status tabs above a swipeable pager, with one OrdersFragment
 * per tab and an underline indicator that slides to the selected tab. onCreate reads the requested
 * status from the launching intent and wires the title bar. initTabs then builds the tabs, the
 * fragments, the adapter and the pager listeners in one pass, and selects the starting page. Tab
 * clicks and page swipes both set currentIndex and call updateTabStyles, which recolours the tabs
 * and animates the indicator. Results from screens started here are routed by result code to the
 * current fragment or to all fragments.
 */
package cn.bribetec.mby.frames;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIViewPager;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.fragments.OrdersFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrdersActivity extends UMBaseFragmentActivity{

    // 状态栏
    private LinearLayout linearLayoutStatus;
    // 状态栏指示器
    private View viewIndicator;
    /**
     * Horizontal offset in pixels that the indicator was last animated to; it is the start point
     * of the next slide.
     */
    private int indicatorX;
    // 默认选中TextView
    private TextView textViewDefault;

    /**
     * Index of the selected tab, which is also the pager page index, because tabs and fragments
     * are created from the same list in the same order.
     */
    private int currentIndex = 0;
    /**
     * Holds one fragment per tab; the adapter replaces entries with the instances the pager
     * actually shows.
     */
    private List<OrdersFragment> fragments = new ArrayList<OrdersFragment>();

    private UIViewPager viewPager;
    /**
     * Set on the first onPageScrolled call and never cleared, so that callback restyles the tabs
     * only once.
     */
    private boolean pageScrolled;

    /**
     * Status code requested by the caller; 0 means no preference and keeps the first tab.
     */
    private int orderStatus;

    /**
     * 创建动画
     */
    private Animation createAnima(int curindex) {
        // Moves the indicator from its last X to the new X. For example, going from a tab at left
        // 0 to one at left 240 slides it 240 px, and the next move then starts from 240.
        TranslateAnimation anima = new TranslateAnimation(indicatorX, curindex, 0, 0);
        anima.setDuration(300);
        // Keeps the indicator drawn at the end position after the animation, since the view's
        // layout position itself does not change.
        anima.setFillAfter(true);
        indicatorX = curindex;

        return anima;
    }

    @Override
    public void initFragments() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setLayout(R.layout.activity_orders, 0);

        readOrderStatus();

        initTitleBar();

        initTabs();
    }

    /**
     * 获取订单状态
     */
    private void readOrderStatus() {
        // A missing extra gives 0, which leaves the start on the first tab.
        orderStatus = this.getIntent().getIntExtra("BD_ORDER_STATUS", 0);
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    /**
     *  初始化标题栏
     */
    private void initTitleBar() {
        TitleBar titleBar = (TitleBar)this.findViewById(R.id.tb_orders);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

            @Override
            public void onLeftClick(View view) {
                // The back button opens MainActivity rather than finishing this screen.
                Intent intent = new Intent(OrdersActivity.this, MainActivity.class);
                startActivity(intent);
            }

            @Override
            public void onRightClick(View view, boolean active) {

            }
        });

        viewPager = (UIViewPager) this.findViewById(R.id.vp_orders);
        viewIndicator = this.findViewById(R.id.view_indicator);
    }

    /**
     * 初始化状态栏
     */
    private void initTabs() {
        linearLayoutStatus = (LinearLayout) findViewById(R.id.ll_orders_status);

        // 获取状态
        String[] status = getResources().getStringArray(R.array.arr_order_status);
        List<String> lstStatus = new ArrayList<String>();
        // The "all" tab always comes first, so array entry n becomes tab n+1.
        lstStatus.add(getString(R.string.str_all));
        // 添加状态
        for(String s : status)
        {
            lstStatus.add(s);
        }

        // Tag and order type for each tab by position; with more than six tabs the modulo wraps,
        // so the seventh tab gets type 0 again.
        final int[] pageType = new int[]{0, 1, 2, 3, 4, 5};
        final View.OnClickListener onclick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 增加防抖操作
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                // The clicked tab's position among the row's children is the page to show.
                currentIndex = linearLayoutStatus.indexOfChild(v);
                updateTabStyles();
                viewPager.setCurrentItem(currentIndex);
            }
        };

        for(int index = 0; index < lstStatus.size(); index++)
        {
            TextView textView = new TextView(OrdersActivity.this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 on every tab splits the row evenly, which is why the first tab's width fits
            // the indicator under any tab.
            params.weight = 1;
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER);
            // The tag is read back later to find the tab matching orderStatus.
            textView.setTag(pageType[index % pageType.length]);
            textView.setText(lstStatus.get(index));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.small_text_size_28)));
            textView.setOnClickListener(onclick);
            linearLayoutStatus.addView(textView);

            // 设置默认选中TextView
            if(textViewDefault == null)
            {
                textViewDefault = textView;
            }
        }

        // 指示器宽度与默认TextView一致
        if(textViewDefault != null)
        {
            textViewDefault.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(16)
                    @Override
                    public void onGlobalLayout() {
                        // Removed on the first call so the width is copied only once; this removal
                        // method needs API 16.
                        textViewDefault.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // The width is only known after layout, hence this listener instead of
                        // reading it right after addView.
                        int width = textViewDefault.getWidth();
                        ViewGroup.LayoutParams params = viewIndicator.getLayoutParams();
                        params.width = width;
                        viewIndicator.setLayoutParams(params);
                    }
                });
        }

        for (int i = 0; i < lstStatus.size(); i++) {
            OrdersFragment orderFragment = new OrdersFragment();
            orderFragment.setOrderType(pageType[i % pageType.length]);
            fragments.add(orderFragment);
        }

        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The base adapter may return a fragment restored by the fragment manager instead
                // of one from getItem. The type is therefore reapplied and the list entry swapped,
                // so later refresh and updateOrder calls reach the displayed instance.
                OrdersFragment fragment = (OrdersFragment) super.instantiateItem(container, position);
                fragment.setOrderType(pageType[position % pageType.length]);
                fragments.set(position, fragment);
                return fragment;
            }
        };

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Acts only on the first scroll callback.
                if (pageScrolled == false) {
                    pageScrolled = true;
                    updateTabStyles();
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updateTabStyles();
                // A fragment that is already attached refreshes now; one that is not yet attached
                // is flagged so that it loads when it first starts.
                if(fragments.get(currentIndex).isAdded()){
                    // 处理数据刷新
                    fragments.get(currentIndex).refresh();
                } else {
                    // 第一次加载
                    fragments.get(currentIndex).setNeedRefresh(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // Picks the first tab whose tag equals the requested status; if none matches, currentIndex
        // stays 0.
        if (this.orderStatus != 0) {
            // 确定当前类型
            for (int i = 0; i < linearLayoutStatus.getChildCount(); i++) {
                View txtOrderStatus = linearLayoutStatus.getChildAt(i);
                int tagStatus = (Integer) txtOrderStatus.getTag();
                if (tagStatus == this.orderStatus) {
                    this.currentIndex = i;
                    break;
                }
            }
        }
        viewPager.setCurrentItem(currentIndex);
        // When the start page is 0, setCurrentItem does not change pages and onPageSelected does
        // not fire, so the first shown fragment is flagged here to load.
        fragments.get(currentIndex).setNeedRefresh(true);
    }

    /**
     * 更新TAB
     */
    private void updateTabStyles()
    {
        // Stays null if currentIndex matches no tab, in which case the indicator is not moved.
        TextView textViewCurrent = null;
        int indicatorLeft = 0;

        for(int i = 0; i < linearLayoutStatus.getChildCount(); i++)
        {
            View view = linearLayoutStatus.getChildAt(i);
            if(view instanceof TextView )
            {
                if(i != currentIndex)
                {
                    ((TextView)view).setTextColor(getResources().getColor(R.color.new_black_color49));
                    ((TextView ) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.small_text_size_28)));
                }
                else
                {
                    ((TextView)view).setTextColor(getResources().getColor(R.color.nav_orange_color));
                    ((TextView ) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.new_small_text_size34)));

                    // Left edge relative to the tab row; before layout this is 0.
                    indicatorLeft = view.getLeft();

                    textViewCurrent = (TextView)view;
                }
            }
        }

        if (textViewCurrent != null) {
            viewIndicator.startAnimation(createAnima(indicatorLeft));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on the result code, not the request code, so any screen started from here may
        // return these codes.
        switch (resultCode)
        {
            case 601 :
            {
                // 获取单条记录
                if(data != null)
                {
                    // The returned order is handed only to the current page's fragment.
                    Serializable orderData = data.getSerializableExtra("BD_ORDER_DATA");
                    // 重新加载数据
                    if(orderData != null)
                    {
                        for(int i = 0; i < fragments.size(); i++ ){
                            if(i == currentIndex) {
                                fragments.get(i).updateOrder(orderData);
                            }
                        }
                    }
                }

                break;
            }

            case 602 : // 订单已经删除
            {
                if(data != null)
                {
                    // 获取当前订单
                    long currentOrderId = data.getLongExtra("BD_ORDER_ID", 0);
                    // 查询fragment， 逐条删除
                    for(int i = 0; i < fragments.size(); i++ ){

                        // Every fragment is asked to remove the order, not just the current one;
                        // the last argument is true only for the visible page.
                        fragments.get(i).removeOrderById(this, currentOrderId, i == currentIndex);
                    }
                }

                break;
            }

            case 8001 :
            {
                // 直接调用当前页面刷新
                for(int i = 0; i < fragments.size(); i++ ){

                    if(i == currentIndex) {
                        // Only the current page is told. Other pages keep their data until they
                        // are selected, when onPageSelected refreshes those already attached.
                        fragments.get(i).updateOrder(null);
                    }
                }
                break;
            }

            case 102:
                // Result 102 closes this screen as well.
                finish();
                break;

            default:
                break;
        }


    }

}
