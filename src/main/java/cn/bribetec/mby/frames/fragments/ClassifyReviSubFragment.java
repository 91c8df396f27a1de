/*
 * Shows one top category as a CategoryPickLayout inside the all_bg container. The category index
 * data and selection status can come from setData, but onCreateView also calls bindActivityData,
 * which replaces them with the host ClassifyFragmentActivity's copies. subIndex is kept in both
 * cases. refreshView rebuilds the container from the entry at subIndex, and getSelectedItems
 * returns the picks the layout has collected.
 */
package cn.bribetec.mby.frames.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.CateIndexStatus;
import cn.bribetec.mby.common.ParseJsonCateIndex;
import cn.bribetec.mby.controls.CategoryPickLayout;
import cn.bribetec.mby.frames.ClassifyFragmentActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.util.ArrayList;

public class ClassifyReviSubFragment extends UMBaseFragment {

    CategoryPickLayout statusView;
    private ParseJsonCateIndex indexData;
    private CateIndexStatus indexStatus;
    private LinearLayout container;

    // set to 1 once the view has been created
    private int loadState = 0;

    // page index
    private int pageIndex;
    // index of the top category shown
    private int subIndex;


    private final String tag = "ClassifyReviSubFragment";

    public ClassifyReviSubFragment() {

    }



    public void bindActivityData(){
        // The host activity must be a ClassifyFragmentActivity, otherwise the cast throws
        // ClassCastException.
        ClassifyFragmentActivity parent = (ClassifyFragmentActivity)getActivity();
        indexData = parent.getCateIndex();
        indexStatus = parent.getIndexStatus();
    }


    /**
     * Valid only once statusView exists, i.e. after onCreateView or createStatusView.
     */
    public ArrayList<String> getSelectedItems() {
        return statusView.getPickList();
    }


    /**
     * subIndex must be set before the view is created, since refreshView reads it; the other two
     * values are overwritten by bindActivityData in onCreateView.
     */
    public void setData(ParseJsonCateIndex curIndex,
                        CateIndexStatus indexStatus,
                        int subIndex){
        indexData = curIndex;
        this.indexStatus = indexStatus;
        this.subIndex = subIndex;
    }

    public void setPageIndex(int pageIdx){
        pageIndex = pageIdx;
    }

    public int getLoadState(){
        return loadState;
    }

    /**
     * Needs container, so it works only after onCreateView; it replaces the pick layout with a
     * new, empty one.
     */
    public void createStatusView(){
        statusView = new CategoryPickLayout(getActivity());
        bindActivityData();
        refreshView();
    }

    public void refreshView(){
        // indexData and indexStatus must be bound before this call
        container.removeAllViews();
        // The same index selects the status and the data entry, e.g. subIndex 2 uses
        // getSubList().get(2) and getTopArray().get(2), while the third-level lists are passed
        // whole.
        int curSub = subIndex;
        statusView.setTopStatus(indexStatus.getSubList().get(curSub));
        statusView.setSubStatus(indexStatus.getThirdList());
        statusView.setCategoryData(indexData.getTopArray().get(curSub).name,
                                   indexData.getSubList().get(curSub),
                                   indexData.getThirdList());
        statusView.setOnClickListener(null);
        container.addView(statusView);
}



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_classify_revi_sub, null);

        // Set before the view is filled, so getLoadState reports 1 as soon as the view has been
        // created.
        loadState = 1;
        this.container = (LinearLayout) rootView.findViewById(R.id.all_bg);
        statusView = new CategoryPickLayout(getActivity());
        bindActivityData();
        refreshView();

        return rootView;
    }


}
