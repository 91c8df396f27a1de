/*
 * Shows the user's bookings as two swipeable tabs, an unbooked list and a booked list, backed by a
 * ViewPager. The tab indicator gets its titles from a string array and is linked to the pager.
 * Selecting the second tab asks its BookedFragment to load bookings again. onCreate must call
 * initViews before initTabs, since initTabs uses the pager and indicator fields that initViews
 * assigns.
 */
package cn.bribetec.mby.frames;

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
import cn.bribetec.mby.frames.fragments.BookedFragment;
import cn.bribetec.mby.frames.fragments.UnBookingFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 我的预定
 *
 */
public class BookingActivity extends UMBaseFragmentActivity {
    private ViewPager viewPager;
    private ViewPagerIndicator tabIndicator;
    /**
     * Holds one fragment per page, with the list index equal to the page position; the adapter
     * reads from it and writes restored fragments back into it.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    private boolean loaded = false;

    /**
     * 将变量初始化，并设置一些基本属性 *
     */
    private void initViews() {
        TitleBar titleBar = (TitleBar) findViewById(
                R.id.tb_my_booking);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View leftButton) {
                finish();
            }

            @Override
            public void onRightClick(View rightButton, boolean isChecked) {

            }
        });

        viewPager = (ViewPager) findViewById(R.id.vp_booking);
        tabIndicator = (ViewPagerIndicator) findViewById(R.id.booking_indicator);
    }

    /*
     * 初始化tab 页面，并填充数据
	 */
    private void initTabs() {
        // Titles are matched to pages by index only; the array length is not checked against the
        // fragment count.
        List<String> tabTitles = Arrays.asList(getResources().getStringArray(
                R.array.str_booking_all_array));

        Fragment fragment = null;

        // Order matters: index 0 is UnBookingFragment and index 1 is BookedFragment. This must
        // match the order of the title array and the cast in onPageSelected.
        fragment = new UnBookingFragment();
        fragments.add((BaseFragment) fragment);

        fragment = new BookedFragment();
        fragments.add((BaseFragment) fragment);

        // getItem hands out the instances held in fragments, and instantiateItem stores any restored
        // instance back, so a page position and its list index refer to the same fragment.
        FragmentPagerAdapter fpAdapter = new FragmentPagerAdapter(
                getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // The page count follows the list, which holds two fragments once initTabs has
                // run.
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // FragmentPagerAdapter looks up an already attached fragment for this position,
                // for example after recreation, and calls getItem only when none exists.
                Fragment shown = (Fragment) super.instantiateItem(container, position);
                // Without this write-back, after recreation the list would hold the fresh but
                // unattached instances built above, and onPageSelected would call loadBookings on
                // a fragment that is not on screen.
                fragments.set(position, (BaseFragment) shown);
                return shown;
            }
        };

        tabIndicator.setTabItemTitles(tabTitles);
        // The adapter is set on the pager before the indicator is linked to it.
        viewPager.setAdapter(fpAdapter);
        tabIndicator.setupWithViewPager(viewPager, 0);
        // The listener is registered on the indicator rather than the pager, and only
        // onPageSelected does any work.
        tabIndicator.setOnPageChangeListener(new ViewPagerIndicator.TabPageListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {

                switch (position) {
                    // Selecting the first tab triggers no reload; only the booked tab refetches.
                    case 0:

                        break;
                    case 1:
                        ((BookedFragment) fragments.get(position)).loadBookings(BookingActivity.this, true);
                        break;
                }

            }
        });
    }

    @Override
    public void initFragments() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Registered with the application before the layout is set.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);

        setContentView(R.layout.activity_booking);
        initViews();
        initTabs();
    }
}
