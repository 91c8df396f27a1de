/*
 * Shows a row of status tabs with one CollectDeliveryFragment page per tab in a ViewPager. The tab
 * labels come from a string array. Tab clicks and page swipes both set selectedIndex and call
 * updateTabColors, which colours the selected tab and slides the indicator under it. The
 * BD_ORDER_STATUS intent extra can choose the first tab by matching each tab's tag. The chosen
 * page then refreshes either at once or, if its fragment is not yet added, through a
 * pending-refresh flag.
 */
package cn.bribetec.mby.frames;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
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
import cn.bribetec.mby.frames.fragments.CollectDeliveryFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class CollectDeliveryActivity extends UMBaseFragmentActivity
{
	private UIViewPager viewPager;
	private LinearLayout statusTabs;
	private TextView firstTab;
	private View indicatorView;
	private int indicatorX;
	private boolean pageScrolled;
	private int selectedIndex = 0;
	private List<CollectDeliveryFragment> fragments = new ArrayList<CollectDeliveryFragment>();

	private int orderStatus;

	private Animation createIndicatorAnimation(int toXDelta)
	{
		// The animation starts from the indicator's last target, and indicatorX is then updated so
		// the next slide starts where this one ends. With fillAfter the indicator stays at its end
		// position.
		TranslateAnimation animation = new TranslateAnimation(indicatorX, toXDelta, 0, 0);
		animation.setDuration(300);
		animation.setFillAfter(true);
		indicatorX = toXDelta;
		return animation;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);

		setLayout(R.layout.activity_collect_delivery, 0);

		readOrderStatus();
		initTitleBar();
		initTabs();
	}

	private void readOrderStatus()
	{
		orderStatus = getIntent().getIntExtra("BD_ORDER_STATUS", 0);
	}

	private void initTitleBar()
	{
		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_collect_delivery);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener()
		{
			@Override
			public void onRightClick(View rightView, boolean left)
			{
			}

			@Override
			public void onLeftClick(View leftView)
			{
				finish();
			}
		});

		viewPager = (UIViewPager) findViewById(R.id.vp_collect_delivery);
		indicatorView = findViewById(R.id.view_indicator);
	}

	private void initTabs()
	{
		statusTabs = (LinearLayout) findViewById(R.id.ll_collect_delivery_status);

		// Each label in the array becomes one tab and one page, so their counts always match.
		String[] statusArray = getResources().getStringArray(R.array.arr_collect_delivery_status);
		List<String> status = new ArrayList<String>();
		for (String s : statusArray)
		{
			status.add(s);
		}
		// Tags repeat from 0 once there are more than six tabs, because i % ids.length wraps.
		final int[] ids = { 0, 1, 2, 3, 4, 5 };

		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!AppUtils.tryAcquireClick())
				{
					return;
				}

				// The index is the tab's position among the row's children, which is also its page
				// number.
				selectedIndex = statusTabs.indexOfChild(v);
				updateTabColors();
				viewPager.setCurrentItem(selectedIndex);
			}
		};

		for (int i = 0; i < status.size(); i++)
		{
			TextView statusBar = new TextView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			statusBar.setLayoutParams(layoutParams);
			statusBar.setGravity(Gravity.CENTER);
			statusBar.setTag(ids[i % ids.length]);
			statusBar.setText(status.get(i));
			statusBar.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.new_small_text_size)));
			statusBar.setOnClickListener(listener);
			statusTabs.addView(statusBar);
			if (firstTab == null)
			{
				firstTab = statusBar;
			}
		}

		if (firstTab != null)
		{
			// A tab's width is known only after layout, so the indicator is sized in a one-time
			// layout listener that removes itself before copying the width.
			firstTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@TargetApi(16)
				@Override
				public void onGlobalLayout()
				{
					firstTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					int width = firstTab.getWidth();
					ViewGroup.LayoutParams layoutParams = indicatorView.getLayoutParams();
					layoutParams.width = width;
					indicatorView.setLayoutParams(layoutParams);
				}
			});
		}

		for (int i = 0; i < status.size(); i++)
		{
			CollectDeliveryFragment fragment = new CollectDeliveryFragment();
			// Each fragment's status is its tab tag plus one, modulo 6: tag 0 gives 1, tag 4 gives
			// 5 and tag 5 wraps to 0.
			fragment.setStatus((ids[i % ids.length] + 1) % 6);
			fragments.add(fragment);
		}

		FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public int getCount()
			{
				return fragments.size();
			}

			@Override
			public CollectDeliveryFragment getItem(int i)
			{
				return fragments.get(i);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int i)
			{
				// super.instantiateItem may return a fragment the FragmentManager already holds
				// rather than the one in the list. The list entry is replaced and its status set
				// again so later refresh calls reach the page on screen.
				CollectDeliveryFragment fragment = (CollectDeliveryFragment) super.instantiateItem(container, i);
				fragment.setStatus((ids[i % ids.length] + 1) % 6);
				fragments.set(i, fragment);
				return fragment;
			}
		};

		viewPager.setAdapter(adapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int i, float v, int i2)
			{
				// Nothing in this class clears pageScrolled, so only the first scroll event
				// recolours the tabs.
				if (!pageScrolled)
				{
					pageScrolled = true;
					updateTabColors();
				}
			}

			@Override
			public void onPageSelected(int position)
			{
				selectedIndex = position;
				updateTabColors();

				// A fragment that is not yet added cannot refresh now, so it is flagged to refresh
				// later.
				if (fragments.get(selectedIndex).isAdded())
				{
					fragments.get(selectedIndex).refresh();
				}
				else
				{
					fragments.get(selectedIndex).setPendingRefresh(true);
				}
			}

			@Override
			public void onPageScrollStateChanged(int i)
			{
			}
		});

		// A status of 0 skips the search. If no tag matches, selectedIndex stays 0, so the first
		// tab is shown.
		if (orderStatus != 0)
		{
			for (int i = 0; i < statusTabs.getChildCount(); i++)
			{
				View child = statusTabs.getChildAt(i);
				Integer index = (Integer) child.getTag();
				if (index == orderStatus)
				{
					selectedIndex = i;
					break;
				}
			}
		}

		viewPager.setCurrentItem(selectedIndex);
		// The starting page is flagged for refresh directly rather than relying on a page-selected
		// callback.
		fragments.get(selectedIndex).setPendingRefresh(true);
	}

	private void updateTabColors()
	{
		View targetTab = null;

		for (int i = 0; i < statusTabs.getChildCount(); i++)
		{
			View child = statusTabs.getChildAt(i);

			// Children that are not TextViews are skipped but still count toward the index
			// compared with selectedIndex.
			if (!(child instanceof TextView))
			{
				continue;
			}

			if (i != selectedIndex)
			{
				((TextView) child).setTextColor(getResources().getColor(R.color.new_black_color49));
			}
			else
			{
				((TextView) child).setTextColor(getResources().getColor(R.color.nav_orange_color));
				targetTab = child;
			}
		}

		if (targetTab != null)
		{
			indicatorView.startAnimation(createIndicatorAnimation(targetTab.getLeft()));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void initFragments()
	{
	}

	@Override
	protected void onDestroy()
	{
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}
}
