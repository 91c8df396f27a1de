/*
 * Fetches the category index when the view is created and builds a starting search state from it
 * with fixed ids. It then opens a category pick popup placed below the title bar, filter button
 * and indicator. A pick result is forwarded to ClassifyActivity with the chosen values, the blend
 * flag, the updated status and the fragment's own starting search data. The filter button reopens
 * the popup, but only once the index has arrived. A page listener keeps the selected page, the tab
 * colors and the page's sub fragment in step.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.CateIndexStatus;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.ParseJsonCateIndex;
import cn.bribetec.mby.controls.ItemChoice;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.ClassifySearchData;
import cn.bribetec.mby.frames.CategoryPickPopup;
import cn.bribetec.mby.frames.ClassifyActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 分类列表形式
 */
public class CategoryListFragment extends UMBaseFragment implements View.OnClickListener {
    private LayoutInflater inflater;

    /**
     * Page whose tab is currently highlighted; onPageSelected compares against it to avoid
     * repainting the tabs.
     */
    private int selectedPage = 0;
    private int tempIndex = 0;

    private ViewPager viewPager;

    private List<CategorySubFragment> subFragments = new ArrayList<CategorySubFragment>();
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            // Sets the pager only when it is not already on the selected page.
            if (viewPager.getCurrentItem() != arg0)
                viewPager.setCurrentItem(arg0);
            if (selectedPage != arg0)
                highlightTab(arg0);
            selectedPage = arg0;
            System.out.println("OnPageChangeListener" + arg0);
            // Gives the sub fragment for this page its own index as its top category position;
            // false marks the call as not coming from the pick view.
            subFragments.get(arg0).setTopPosition(arg0, false);



        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    };


    /**
     * Paints the chosen tab and its indicator white and every other one light gray. Both arrays
     * are walked by the indicators' length, so they must match in size.
     */
    private void highlightTab(int idx) {
        for (int i = 0; i < tabIndicators.length; i++) {
            if (i != idx) {
                tabIndicators[i].setBackgroundColor(getResources().getColor(
                        R.color.light_gray));
                tabViews[i].setBackgroundColor(getResources().getColor(
                        R.color.light_gray));
            } else {
                tabIndicators[i].setBackgroundColor(getResources().getColor(
                        R.color.white));
                tabViews[i].setBackgroundColor(getResources().getColor(
                        R.color.white));
            }
        }
    }

    private ParseJsonCateIndex cateIndex;
    private CateIndexStatus cateStatus;
    private ClassifySearchData searchData;
    private void loadData() {
        requestCateIndex();
    }
    /**
     * On success, replaces cateIndex, searchData and cateStatus and opens the popup straight away.
     * A data error shows the server's message as a toast.
     */
    private void requestCateIndex() {
        String url = HttpModule.buildTagCatIndex();
        DataRequester request = new DataRequester(url,
                new ApiClient.ApiCallback() {

                    @Override
                    public void onFailure(int code) {
                        NavigationHelper.startNetErrorForResult(getActivity());
                    }

                    @Override
                    public void onDataError(int code, String msg) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onSuccess(int code, String msg,
                                             Object object) {
                        JSONObject tag = (JSONObject) object;
                        cateIndex = new ParseJsonCateIndex(tag);
                        searchData = new ClassifySearchData();


                        // The starting search ids are fixed here before the status is initialized
                        // from the index.
                        searchData.pid = "0";
                        searchData.cid = "-1";
                        searchData.hid = "844";
                        cateStatus = new CateIndexStatus();
                        cateStatus.InitialData(cateIndex,searchData);
                        // openClassify reads titleBar, sortChoice and indicatorView, which
                        // initViews sets up in onCreateView.
                        openClassify();

                    }
                });
        request.fetchAndLog();
    }
    private TitleBar titleBar;
    private UIView indicatorView;
    private ItemChoice sortChoice;
    private void initViews() {
        titleBar = (TitleBar) findChildView(R.id.tb_category_list);
        indicatorView = (UIView) findChildView(R.id.view_indicator);
        sortChoice = (ItemChoice)findChildView(R.id.is_classify_sort_sx);

        sortChoice.setText(getResources().getString(R.string.str_product_sort_shuaix));
        sortChoice.setTag(2);
        sortChoice.setState(2);
        sortChoice.setOnClickListener(this);
    }



    private TextView[] tabViews;
    private View[] tabIndicators;

    private void openClassify() {
        // The popup is offset by the combined height of the three views above it. A view that has
        // not been laid out yet reports a height of 0.
        int topHeight = titleBar.getHeight() + sortChoice.getHeight() + indicatorView.getHeight();
        CategoryPickPopup.show(getActivity(), cateIndex, cateStatus,
                topHeight, new CategoryPickPopup.PickResultCallback() {

                    @Override
                    public void onResult(Bundle result) {
                        // A null result starts nothing.
                        if (result != null) {
                            ArrayList<String> searchDatas = (ArrayList<String>) result
                                    .getSerializable("CS_SEARCH");
                            boolean isBlend = result.getBoolean(
                                    "CS_BLENDER", false);
                            // The returned status replaces the stored one, so the next popup
                            // starts from the last choices.
                            cateStatus = (CateIndexStatus) result
                                    .getSerializable("CS_STATUS");
                            // 跳转到搜索结果界面
                            Intent jump = new Intent(getActivity(),
                                    ClassifyActivity.class);
                            Bundle gift = new Bundle();
                            gift.putSerializable("CS_SEARCH",
                                    searchDatas);
                            // The fragment's own starting searchData is sent along with the picked
                            // values.
                            gift.putSerializable("CS_FRAGMENT_SEARCH",
                                    searchData);
                            gift.putBoolean("B_BLENDER", isBlend);
                            gift.putSerializable("MCateStatus", cateStatus);
                            jump.putExtras(gift);
                            startActivity(jump);

                        }
                    }
                });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);

    }

    @Override
    public void onReceiveData(Object eventData) {
        super.onReceiveData(eventData);

    }

    @Override
    public void onClick(View v) {
        if (!AppUtils.tryAcquireClick()) {
            return;
        }
        switch(v.getId())
        {
            case R.id.is_classify_sort_sx:
                // pickPanel
                if (cateIndex == null) {
                    return;
                }
                openClassify();
                break;
            default:break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflateView(R.layout.fragment_category_list);
        this.inflater = LayoutInflater.from(getActivity());



        // The request starts before initViews looks up the views that openClassify later measures.
        loadData();
       initViews();

        return getRootView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


}
