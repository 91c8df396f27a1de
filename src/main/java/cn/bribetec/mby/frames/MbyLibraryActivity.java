/*
 * Shows a library's first-level categories as a row of tabs over a ViewPager of list fragments,
 * one fragment per category. The library id comes from the intent and is used to request the
 * library data. Only a successful reply builds the tabs and attaches the adapter, so the pager has
 * no adapter until then. Tabs and pages are tied by index: a tab click moves the pager, and each
 * page selection highlights that tab and reloads that page's fragment with the shop id. The
 * fragments list is shared state, read and updated by both the activity and the adapter.
 */
package cn.bribetec.mby.frames;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.LibrararyItemData;
import cn.bribetec.mby.data.LibraryCategoryData;
import cn.bribetec.mby.frames.fragments.MbyLibraryListFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MbyLibraryActivity extends UMBaseFragmentActivity {

	private ViewPager detailPager;

	/**
	 * Index of the last selected page; the page listener uses it to skip a redundant re-highlight,
	 * and the adapter uses it to decide which replaced fragment reloads at once.
	 */
	private int currentPage = 0;

	private LayoutInflater inflater;

	/**
	 * Parallel to tabContainers and sized to the category count, so entry i is the label of tab i.
	 */
	private TextView tabViews[];
	
	private View tabContainers[];

	private LibraryPagerAdapter pagerAdapter;

	/**
	 * Filled once in initTabs, in tab order, so list index equals tab index and pager position. The
	 * adapter swaps in any instance the fragment manager restored for a position.
	 */
	private List<MbyLibraryListFragment> fragments = new ArrayList<MbyLibraryListFragment>();

	private LibrararyItemData libraryItem;
	
	private String shopId;
	
	private long libraryId;

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the pager in step with the reported position; the check avoids calling
			// setCurrentItem for a page that is already current.
			if (detailPager.getCurrentItem() != position) {
				detailPager.setCurrentItem(position);
			}
			if (currentPage != position) {
				highlightTab(position);
			}
			currentPage = position;
			// Every selection resets the shop id and reloads, so returning to a page fetches
			// again; e.g. going from tab 0 to tab 2 highlights tab 2, sets currentPage to 2 and
			// reloads fragment 2.
			fragments.get(position).setItemName(shopId);
			fragments.get(position).reload();
		}
	};

	/**
	 * Restyles every tab: the selected one gets the orange colour and the size from
	 * new_small_text_size34, all others the semibold colour and small_text_size_28, both scaled by
	 * UIAttr.getUIScale and applied in pixels.
	 */
	private void highlightTab(int position) {
		for (int index = 0; index < tabContainers.length; index++) {
			if (index != position) {
				tabViews[index].setTextColor(getResources().getColor(R.color.semibold_color));
				tabViews[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.small_text_size_28)));
				
			} else {
				tabViews[index].setTextColor(getResources().getColor(R.color.nav_orange_color));
				tabViews[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.new_small_text_size34)));
			}
		}
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// each tab's view id is its page index
			int page = v.getId();
			detailPager.setCurrentItem(page);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		inflater = LayoutInflater.from(this);
		// Created before any data arrives; its count follows the fragments list, which stays empty
		// until initTabs fills it.
		pagerAdapter = new LibraryPagerAdapter(getSupportFragmentManager());
		setContentView(R.layout.activity_mby_library);
		initBackButton();
		loadExtras();
	}

	@Override
	public void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

	private void loadExtras() {
		// A missing extra gives 0, which is still used to build the request URL.
		libraryId = this.getIntent().getLongExtra("STR_LIBRARAY_ID", 0);
		loadLibraryData();
	}

	private void initBackButton() {
		UIImageView backView = (UIImageView) this.findViewById(R.id.iv_library_back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initViewPager() {
		detailPager = (ViewPager) this.findViewById(R.id.detail_pager);
		detailPager.setAdapter(pagerAdapter);
		detailPager.addOnPageChangeListener(pageChangeListener);
	}

	/**
	 * Must run after libraryItem is set and before initViewPager, so the adapter finds a filled
	 * list. It expects at least one category, since tab 0 is highlighted and fragment 0 reloaded
	 * directly here rather than through the page listener.
	 */
	private void initTabs() {
		shopId = libraryItem.getLibraryShopId();
		LinearLayout tabs = (LinearLayout) this.findViewById(R.id.tools);
		tabViews = new TextView[libraryItem.getFirstCategory().size()];
		tabContainers = new View[libraryItem.getFirstCategory().size()];
		for (int index = 0; index < libraryItem.getFirstCategory().size(); index++) {
			View container = inflater.inflate(R.layout.item_library_nav_layout, null);
			LibraryCategoryData category = libraryItem.getFirstCategory().get(index);
			container.setId(index);
			container.setOnClickListener(tabClickListener); 
			TextView textView = (TextView) container.findViewById(R.id.text);
			textView.setText(category.item_name);
			tabs.addView(container);
			tabViews[index] = textView;
			tabContainers[index] = container;
			MbyLibraryListFragment fragment = new MbyLibraryListFragment();
			fragment.setItemId(category.item_id);
			fragment.setItemName(shopId);
			fragment.setItemList(libraryItem.getLibraryItemListData());
			fragments.add(fragment);
		}
		highlightTab(0);
		currentPage = 0;
		fragments.get(0).reload();
	}

	@Override
	public void initFragments() {
	}

	private void loadLibraryData() {
		// On failure the net-error screen opens for a result; on a data error the message is
		// toasted and no tabs are built; on success the JSON is parsed and then the tabs and the
		// pager are set up, in that order.
		String url = HttpModule.buildLibraryItem(libraryId);
		new DataRequester(url, new ApiClient.ApiCallback() {

			@Override
			public void onFailure(int statusCode) {
				NavigationHelper.startNetErrorForResult(MbyLibraryActivity.this);
			}

			@Override
			public void onDataError(int statusCode, String respMsg) {
				Toast.makeText(MbyLibraryActivity.this, respMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, String respMsg, Object data) {
				JSONObject jsonObj = (JSONObject) data;
				libraryItem = new LibrararyItemData(jsonObj);
				initTabs();
				initViewPager();
			}
		}).fetchAndLog();

	}

	private class LibraryPagerAdapter extends FragmentPagerAdapter {

		public LibraryPagerAdapter(FragmentManager fm) {
			super(fm);
		}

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
			// The fragment manager may hand back an instance it already holds instead of the one
			// in the list; that instance is configured from the same category, stored in the list
			// so the page listener reloads the shown fragment, and reloaded now only if it is the
			// current page.
			MbyLibraryListFragment fragment = (MbyLibraryListFragment) super.instantiateItem(container, position);
			if (fragment != fragments.get(position)) {
				LibraryCategoryData category = libraryItem.getFirstCategory().get(position);
				fragment.setItemId(category.item_id);
				fragment.setItemName(shopId);
				fragment.setItemList(libraryItem.getLibraryItemListData());
				fragments.set(position, fragment);
				if (position == currentPage) {
					fragment.reload();
				}
			}
			return fragment;
		}
	}

}
