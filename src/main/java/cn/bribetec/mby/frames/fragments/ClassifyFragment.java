/*
 * Requests the top-level category list from the server and turns each category into a tab in the
 * tools strip plus a ClassifySubFragment page in a ViewPager. The response is parsed into one
 * ParseJson that is handed to every sub-fragment. Each sub-fragment reads its own category from it
 * by index. The order is fixed: onCreateView creates pagerAdapter, then the request runs, then
 * buildTabs fills subFragments, and only then setupPager attaches the adapter. Tapping a tab or
 * swiping to a page highlights that tab and makes the page load its tags.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.ParseJson;
import cn.bribetec.mby.data.CateClassData;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class ClassifyFragment extends UMBaseFragment implements View.OnClickListener, Observer {

    private ViewPager pager;
    private ClassifyPagerAdapter pagerAdapter;
    /**
     * Index of the highlighted tab, compared in onPageSelected so the tab strip is repainted only
     * when the page really changes.
     */
    private int currentPage = 0;
    private int pendingPage = 0;
    private ParseJson parseJson;
    private LayoutInflater inflater;
    /**
     * Parallel to navViews and to subFragments: slot i belongs to category i; both arrays are
     * rebuilt by buildTabs and read by highlightTab.
     */
    private TextView[] navTextViews;
    private View[] navViews;

    /**
     * The adapter reads this list live, so its size is the page count and its order is the tab
     * order.
     */
    private List<ClassifySubFragment> subFragments = new ArrayList<ClassifySubFragment>();

    /**
     * Works because buildTabs sets each tab view's id to its index, e.g. tapping the third tab (id
     * 2) selects page 2.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            pager.setCurrentItem(view.getId());
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (pager.getCurrentItem() != position) {
                pager.setCurrentItem(position);
            }
            // When the page did change, the previous tab turns gray and this one turns white.
            if (currentPage != position) {
                highlightTab(position);
            }
            currentPage = position;

            // Runs on every selection, so each visit to a page issues a fresh tag request for that
            // category.
            ClassifySubFragment subFragment = subFragments.get(position);
            subFragment.showCategory();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Paints the tab at activeIndex and its text white and every other tab light gray. Both the
     * item view and its TextView are painted so the text background matches the tab. An index
     * outside the arrays leaves all tabs gray.
     */
    private void highlightTab(int activeIndex) {
        for (int i = 0; i < navViews.length; i++) {
            if (i != activeIndex) {
                navViews[i].setBackgroundColor(getResources().getColor(R.color.light_gray));
                navTextViews[i].setBackgroundColor(getResources().getColor(R.color.light_gray));
            } else {
                navViews[i].setBackgroundColor(getResources().getColor(R.color.white));
                navTextViews[i].setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    private void loadData() {
        requestCategories();
    }


    /**
     * Must run after buildTabs: getCount reads subFragments, so attaching the adapter before the
     * list is filled would give zero pages.
     */
    private void setupPager() {

        pager = (ViewPager) findChildView(R.id.detail_pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Needs parseJson to be set. For each category it appends one tab view to the tools layout and
     * creates one sub-fragment sharing parseJson.
     */
    private void buildTabs() {
        ArrayList<CateClassData> curData = parseJson.getChenfenArray();
        LinearLayout tools = (LinearLayout) findChildView(R.id.tools);

        subFragments.clear();
        navTextViews = new TextView[curData.size()];
        navViews = new View[curData.size()];
        for (int i = 0; i < curData.size(); i++) {
            View item = inflater.inflate(R.layout.item_category_nav_layout, null);
            // The view id doubles as the page index that tabClickListener passes to the pager.
            item.setId(i);
            item.setOnClickListener(tabClickListener);
            TextView txt1 = (TextView) item.findViewById(R.id.text);
            txt1.setText(curData.get(i).name);
            tools.addView(item);

            navTextViews[i] = txt1;
            navViews[i] = item;

            ClassifySubFragment subFragment = new ClassifySubFragment();
            subFragment.setCategoryIndex(i);
            subFragment.setParseJson(parseJson);
            subFragments.add(subFragment);
        }
        // Tab 0 starts highlighted, matching the initial currentPage of 0.
        highlightTab(0);

        // the first sub category has to be loaded explicitly
        if (!subFragments.isEmpty()) {
            subFragments.get(0).showCategory();
        }
    }

    /**
     * On success the tabs and pager are built from the response. A data error shows the server
     * message as a toast, and a transport failure opens the network-error screen for result.
     */
    private void requestCategories() {
        DataRequester dataRequester = new DataRequester(HttpModule.buildTagCatRecommend(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, String msg, Object responseObj) {
                JSONObject content = (JSONObject) responseObj;
                parseJson = new ParseJson(content);
                // buildTabs before setupPager, so the adapter sees the filled list when it is
                // attached.
                buildTabs();
                setupPager();
            }

            @Override
            public void onDataError(int statusCode, String errorMessage) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }
        });
        dataRequester.fetchAndLog();
    }


    /**
     * Holds no data of its own; both methods delegate to the fragment's subFragments list.
     */
    private class ClassifyPagerAdapter extends FragmentPagerAdapter {

        public ClassifyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return subFragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return subFragments.get(i);
        }
    }


    private void initViews() {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReceiveData(Object obj) {
        super.onReceiveData(obj);
    }

    @Override
    public void update(Observable observable, Object o) {

    }

    @Override
    public void onClick(View v) {
        if (!AppUtils.tryAcquireClick())
            return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(R.layout.fragment_classify);
        this.inflater = LayoutInflater.from(getActivity());

        // Uses the child fragment manager because the pages are nested inside this fragment. It is
        // created before loadData so it exists when the asynchronous response reaches setupPager.
        pagerAdapter = new ClassifyPagerAdapter(getChildFragmentManager());
        loadData();
        initViews();

        return getRootView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
