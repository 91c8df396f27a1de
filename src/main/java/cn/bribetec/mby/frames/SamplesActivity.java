/*
 * Hosts two pages in a ViewPager with a tab indicator, titled from a string array: a
 * SamplesFragment and a SampleOrdersFragment. Selecting a page makes its fragment load data,
 * samples on page 0 and orders on page 1. onData switches to page 1 and marks that one orders load
 * with a true flag. Result code 102 from any activity started from here closes this screen.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.bribetec.base.frames.BaseFragment;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.controls.ViewPagerIndicator;
import cn.bribetec.mby.data.SampleData;
import cn.bribetec.mby.frames.fragments.SampleOrdersFragment;
import cn.bribetec.mby.frames.fragments.SamplesFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SamplesActivity extends UMBaseFragmentActivity {
	
	private ViewPager pager;
	private ViewPagerIndicator indicator;
	
	/**
	 * Index 0 must stay the SamplesFragment and index 1 the SampleOrdersFragment, because the page
	 * listener casts by position.
	 */
	private List<BaseFragment> fragments = new ArrayList<BaseFragment>();
	private List<SampleData> samples = new ArrayList<SampleData>();
	/**
	 * Set by onData and read by the next selection of page 1.
	 */
	private boolean pendingOrdersTab = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(resultCode){
		case 102:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		
		setContentView(R.layout.activity_samples_mgr);

		initTitleBar();
		initTabs();
	}
	
	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		
		super.onDestroy();
	}

	@Override
	public void initFragments() {	
	}
	
	@Override
	public void onData(Object obj) {
		super.onData(obj);
		
		// Set before switching pages so that the selection handler sees true.
		pendingOrdersTab = true;
		pager.setCurrentItem(1);
	}
	
	// 初始化标题
	private void initTitleBar() {
		final TitleBar tb = (TitleBar)findViewById(R.id.tb_sample);
		tb.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			
			@Override
			public void onRightClick(View v, boolean rightBtn) {}
			
			@Override
			public void onLeftClick(View v) {
				finish();
			}
		});
		
		pager = (ViewPager)findViewById(R.id.vp_sample);
		indicator = (ViewPagerIndicator)findViewById(R.id.sample_indicator);
	}
	
	// 初始化Tabs
	private void initTabs() {
		List<String> titles = null;	
		
		String[] titleArray = this.getResources().getStringArray(R.array.str_sample_all_array);		
		titles = Arrays.asList(titleArray);
		
		// 可选样品
		SamplesFragment sampleFrag = new SamplesFragment();
		fragments.add(sampleFrag);
		
		// 已申请样品
		SampleOrdersFragment orderFrag = new SampleOrdersFragment();
		fragments.add(orderFrag);

		FragmentPagerAdapter fpa = new FragmentPagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public int getCount() {				
				return fragments.size();
			}
			
			@Override
			public Fragment getItem(int pos) {
				return fragments.get(pos);
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int pos) {
				// The fragment manager can hand back an existing fragment instead of the one from
				// getItem, so the list is updated to the instance really in the pager, and the
				// page listener then calls that one.
				Fragment f = (Fragment)super.instantiateItem(container, pos);
				fragments.set(pos, (BaseFragment)f);
				return f;
			}
		};
		
		// Titles are set before setupWithViewPager, which starts on page 0.
		indicator.setTabItemTitles(titles);
		pager.setAdapter(fpa);
		indicator.setupWithViewPager(pager, 0);
		
		indicator.setOnPageChangeListener(new ViewPagerIndicator.TabPageListener() {
			
			@Override
			public void onPageSelected(int position) {
				switch(position){
				case 0:
					SamplesFragment sampleFrag = (SamplesFragment)fragments.get(position);
					// false is passed for the samples page every time it is selected.
					sampleFrag.fetchSamples(SamplesActivity.this, false);
					break;
				case 1:
					SampleOrdersFragment orderFrag = (SampleOrdersFragment)fragments.get(position);
					orderFrag.loadOrders(SamplesActivity.this, pendingOrdersTab);
					// Cleared so only the selection that follows onData passes true.
					pendingOrdersTab = false;
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
	}
}
