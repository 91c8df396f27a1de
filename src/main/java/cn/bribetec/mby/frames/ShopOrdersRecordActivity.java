/*
 * Shows shop orders in a pager with one tab per order status, plus a leading all tab, and a
 * sliding underline indicator. initTitleBarAndPager must run before initTabs, because initTabs
 * uses the pager and indicator it finds. Tab clicks and page swipes both set selectedIndex and
 * call updateTabColors, which recolours the tabs and slides the indicator from indicatorX. A newly
 * selected page either refreshes its fragment or flags it for a pending load.
 */
package cn.bribetec.mby.frames;

import android.annotation.TargetApi;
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
import cn.bribetec.mby.frames.fragments.ShopOrdersRecordFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能说明：店铺订单
 */
public class ShopOrdersRecordActivity extends UMBaseFragmentActivity {
	
	private UIViewPager viewPager;
	private LinearLayout tabContainer;
	// 标签指示器页面
	private View indicator;
	
	// 当前选中的标签
	private int selectedIndex = 0;
	// 第一个标签
	private TextView firstTab;
	// 动画坐标起始位置
	private int indicatorX;
	
	// Pager的页面
	private List<ShopOrdersRecordFragment> fragments = new ArrayList<ShopOrdersRecordFragment>();

	/**
	 * Makes the first onPageScrolled call run updateTabColors once.
	 */
	private boolean firstPageScrolled;

	// 传入参数
	private int initialStatus;
	
	@Override
	public void initFragments() {

	}

	private void initExtras() {

	}

	/**
	 * 初始化
	 */
	private void initTitleBarAndPager() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_shop_orders_record);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			@Override
			public void onRightClick(View rightView, boolean isTextView) {
				
			}
			
			@Override
			public void onLeftClick(View leftView) {
				finish();
			}
		});
		
		viewPager = (UIViewPager) findViewById(R.id.vp_orders);
		
		indicator = findViewById(R.id.view_indicator);
		
	}

	/**
	 * 获取指示器动画
	 * 
	 * @param toX
	 */
	private Animation createSlideAnimation(int toX) {
		// 创建动画
		TranslateAnimation translateAnimation = new TranslateAnimation(
				indicatorX, toX, 0, 0);
		// 300 ms slide. fillAfter keeps the indicator drawn at the end position, and indicatorX
		// records that position so the next slide starts there. For example, with 120 px tabs,
		// moving from the first tab to the third slides from 0 to 240.
		translateAnimation.setDuration(300);
		translateAnimation.setFillAfter(true);
		// 更新控件位置
		indicatorX = toX;
		return translateAnimation;
	}

	/**
	 * 初始化标签
	 */
	private void initTabs() {
		tabContainer = (LinearLayout) findViewById(R.id.ll_orders_status);
		
		// 订单状态
		String[] orderStatusAry = getResources().getStringArray(R.array.arr_order_status);
		List<String> ordersStatus = new ArrayList<String>();
		// 全部
		ordersStatus.add(getString(R.string.str_all));
		for(String status : orderStatusAry) {
			ordersStatus.add(status);
		}
		
		// 状态
		final int[] statusCode = new int[]{0,1,2,3,4,5};
		// 标签事件
		View.OnClickListener tabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( !AppUtils.tryAcquireClick() ){
					return;
				}

				// The tab's index among the container's children is also its page index, since
				// tabs and pages are built from the same list.
				selectedIndex = tabContainer.indexOfChild(v);
				updateTabColors();
				// When the page actually changes, onPageSelected also refreshes or flags that
				// page's fragment.
				viewPager.setCurrentItem(selectedIndex);
			}
		};
		
		for (int i = 0; i < ordersStatus.size(); i++) {
			
			// 创建
			TextView tab = new TextView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// MATCH_PARENT with weight 1 shares the row equally among the tabs.
			lp.weight = 1;
			tab.setLayoutParams(lp);
			
			tab.setGravity(Gravity.CENTER);
			// The status code is stored as the tag so the starting tab can be found by status
			// below.
			tab.setTag(statusCode[i % statusCode.length]);
			tab.setText(ordersStatus.get(i));
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
					UIAttr.getUIScale(getString(R.string.new_small_text_size)));
			tab.setOnClickListener(tabClickListener);
			
			tabContainer.addView(tab);
			
			if (firstTab == null) {
				firstTab = tab;
			}
			
		}
		
		// 添加监听
		if (firstTab != null) {	
			firstTab.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						// Runs once after layout. The listener removes itself
						// (removeOnGlobalLayoutListener needs API 16) and sizes the indicator to
						// the first tab's width, matching the equal-weight tabs.
						@TargetApi(16)
						@Override
						public void onGlobalLayout() {
							// 移除监听
							firstTab.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
							
							int width = firstTab.getWidth();
							
							// 修改长度
							ViewGroup.LayoutParams lp = indicator.getLayoutParams();
							lp.width = width;
							indicator.setLayoutParams(lp);
						}
					});
		}
		
		// Pager
		for (int i = 0; i < ordersStatus.size(); i++) {
			ShopOrdersRecordFragment fragment = new ShopOrdersRecordFragment();
			fragment.setChoiceType(statusCode[i % statusCode.length]);
			fragments.add(fragment);
		}
		
		FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(
				getSupportFragmentManager()) {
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
				// FragmentPagerAdapter can return a fragment the FragmentManager already holds
				// instead of calling getItem. The choice type is therefore reapplied and the list
				// entry replaced, so later fragments.get calls reach the attached instance.
				ShopOrdersRecordFragment fragment = (ShopOrdersRecordFragment) super.instantiateItem(container, position);
				fragment.setChoiceType(statusCode[position % statusCode.length]);
				fragments.set(position, fragment);
				return fragment;
			}
		};
		// 设置适配器
		viewPager.setAdapter(pagerAdapter);
		// 添加滑动事件
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				if (!firstPageScrolled) {
					firstPageScrolled = true;
					updateTabColors();
				}
			}

			@Override
			public void onPageSelected(int position) {
				selectedIndex = position;
				updateTabColors();

				// 刷新页面数据
				if (fragments.get(selectedIndex).isAdded()) {
					fragments.get(selectedIndex).refreshOrders();
				} else {
					fragments.get(selectedIndex).setPendingLoad(true);
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		
		// 通过传入的参数确定是在哪个页面
		if (initialStatus != 0) {
			// initialStatus is matched against the tab tags; with 0, the all tab at index 0 stays
			// selected.
			for (int i = 0; i < tabContainer.getChildCount(); i++) {
				View tab = tabContainer.getChildAt(i);
				if ((Integer) tab.getTag() == initialStatus) {
					selectedIndex = i;
					break;
				}
			}
		}
		
		viewPager.setCurrentItem(selectedIndex);
		// The starting fragment is flagged with setPendingLoad rather than refreshed, as
		// onPageSelected does for a fragment that is not yet added.
		fragments.get(selectedIndex).setPendingLoad(true);
	}

	/**
	 * 更新标签颜色
	 */
	private void updateTabColors() {
		View selectedTab = null;
		
		for (int i = 0; i < tabContainer.getChildCount(); i++) {
			View view = tabContainer.getChildAt(i);
			if (view instanceof TextView) {
				// Every TextView child other than the selected one is greyed; the selected one
				// turns orange and becomes the indicator's target.
				if (i != selectedIndex) {
					((TextView) view).setTextColor(getResources().getColor(R.color.new_black_color49));
					continue;
				} else {
					((TextView) view).setTextColor(getResources().getColor(R.color.nav_orange_color));
					selectedTab = view;
				}
			}
		}
		
		// 设置指示器动画标签底部指示器
		if (selectedTab != null) {
			// getLeft is the tab's x position within the container, used as the slide target.
			indicator.startAnimation(createSlideAnimation(selectedTab.getLeft()));
		}
	}

	/**
	 * 页面创建时调用
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		
		setContentView(R.layout.activity_shop_orders_record);
		
		initExtras();
		initTitleBarAndPager();
		initTabs();
	}

}
