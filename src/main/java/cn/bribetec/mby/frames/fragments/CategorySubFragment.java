/*
 * Shows a single CategoryPickView for one top category. It is filled from the index and status
 * given to setData and from the position given to setTopPosition. The view is built in
 * onCreateView, so both must be set before then. A later setTopPosition only stores the position.
 */
package cn.bribetec.mby.frames.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.CateIndexStatus;
import cn.bribetec.mby.common.ParseJsonCateIndex;
import cn.bribetec.mby.controls.CategoryPickView;
import cn.bribetec.mby.data.CateClassData;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.util.ArrayList;

public class CategorySubFragment extends UMBaseFragment {
    private ParseJsonCateIndex cateIndex;
    private CateIndexStatus cateStatus;
    private ArrayList<ArrayList<String>> subNameLists;
    private LinearLayout pickContainer;
    private LinearLayout bgLayout;
    private View rootView;
    private LayoutInflater inflater;

    /** The index and status that buildContent reads; set before the view is created. */
    public void setData(ParseJsonCateIndex cateIndex, CateIndexStatus cateStatus) {
        this.cateIndex = cateIndex;
        this.cateStatus = cateStatus;
    }

    /**
     * Stores the position only. buildContent reads it the next time the view is created; the view
     * already shown is not rebuilt.
     */
    public void setTopPosition(int pos, boolean isFromPickView) {
        topPosition = pos;


    }


    private void buildContent() {
        // Removes any earlier pick view so the container holds just one.
        if (pickContainer.getChildCount() != 0) {
            pickContainer.removeAllViews();
        }
        View.OnClickListener nul = new View.OnClickListener() {

            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {

                }
            }
        };
        CategoryPickView pickView = new CategoryPickView(getActivity());
        // topPosition indexes the status sub list as well as the index's top and sub lists, so it
        // must be in range for all three. The third-level lists are passed whole.
        pickView.setTopStatus(cateStatus.getSubList().get(topPosition));
        pickView.setSubStatus(cateStatus.getThirdList());
        pickView.setData(cateIndex.getTopArray().get(topPosition).name,cateIndex.getSubList().get(topPosition),cateIndex.getThirdList());
        pickView.setOnClickListener(nul);
        // 添加到主界面
        pickContainer.addView(pickView);
    }

    private final String tag = "ClassifySubFragment";
    private int topPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_category_sub, null);
        this.inflater = inflater;
        this.rootView = rootView;
        subNameLists = new ArrayList<ArrayList<String>>();
        bgLayout = (LinearLayout) rootView.findViewById(R.id.all_bg_category);
        pickContainer = (LinearLayout) rootView.findViewById(R.id.ll_pick_container_cate);
        buildContent();


        return rootView;
    }
}
