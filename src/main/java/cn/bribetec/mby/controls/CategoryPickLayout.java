/*
 * A two-level category filter view: a top grid of first-level categories and a sub grid that shows
 * the second-level items of the top item opened last. Selection lives in two shared lists of 0/1
 * flags: topStatus holds one flag per top item and subStatus holds one flag list per sub group,
 * and the adapters read them while the click listeners flip them. After each click the flags are
 * turned into pickList by rebuildPickList and handed to the hosting ClassifyFragmentActivity
 * through applySelection. setTopStatus and setSubStatus must be called before setCategoryData,
 * because setupTopGrid gives the topStatus list current at that moment to the adapter.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.data.CateClassData;
import cn.bribetec.mby.frames.ClassifyFragmentActivity;

import java.util.ArrayList;

/**
 * 筛选组件
 *
 */
public class CategoryPickLayout extends UILinearLayout {


    /**
     * Filled by rebuildPickList, which clears and refills this same list, so a list obtained from
     * getPickList changes at the next rebuild.
     */
    private ArrayList<String> pickList;//筛选列表
    private ArrayList<Integer> topStatus;//一级选择状态列表 0--未选择 1--选择
    private ArrayList<ArrayList<Integer>> subStatus;//二级选择状态列表,数量同一级数量相同 0--未选择 1--选择
    /**
     * Indexed by a top item's subTag, not by its position in topData; subStatus uses the same
     * indexing.
     */
    private ArrayList<ArrayList<CateClassData>> subData;  //二级菜单内容列表
    private ArrayList<CateClassData> topData;    //一级菜单内容列表

    private Context context;//上下文
    private MbyGridView topGrid;
    private MbyGridView subGrid;

    private TopItemAdapter topAdapter;
    private SubItemAdapter subAdapter;

    public CategoryPickLayout(Context context) {
        super(context);
        initViews(context);
    }


    //顶级分类
    public void setupTopGrid() {
        topAdapter = new TopItemAdapter(context, topStatus);
        topGrid.setAdapter(topAdapter);
        topGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Returns early when AppUtils.tryAcquireClick refuses the click, leaving every
                // flag untouched.
                if(!AppUtils.tryAcquireClick()) return;

                // Selecting a top item opens its sub group in the sub grid; a subTag of -1 marks a
                // top item with no second level, and the sub grid is then left as it was.
                if (topStatus.get(i) == 0) {

                    topStatus.set(i,1);

                    if(topData.get(i).subTag != -1){

                        setSubCategoryData(topData.get(i).subTag);

                    }

                } else {

                    // Deselecting clears every flag in the item's sub group before showing that
                    // group again, so rebuildPickList cannot emit sub entries for a top item that
                    // is off.
                    topStatus.set(i,0);

                    if(topData.get(i).subTag != -1){

                        int subTag = topData.get(i).subTag;
                        for(int j = 0;j<subStatus.get(subTag).size();j++){

                            subStatus.get(subTag).set(j,0);

                        }

                        setSubCategoryData(subTag);

                    }

                }
                // pickList is rebuilt from the flags just changed; applySelection then receives
                // the flag lists themselves, not copies.
                rebuildPickList();
                topAdapter.notifyDataSetChanged();
                ((ClassifyFragmentActivity) context).applySelection(topStatus, subStatus);

            }
        });
    }


    /**
     * Starts with empty data and flag lists, inflates the layout into this view and looks up both
     * grids; no adapter is attached until setCategoryData runs.
     */
    public void initViews(Context context) {

        topData = new ArrayList<>();
        subData = new ArrayList<>();

        pickList = new ArrayList<>();
        topStatus = new ArrayList<>();
        subStatus = new ArrayList<>();
        this.context = context;


        LayoutInflater.from(context).inflate(R.layout.classify_item_component_pick, this, true);

        topGrid = (MbyGridView) findViewById(R.id.ip_listView);
        subGrid = (MbyGridView) findViewById(R.id.ip_sub_listView);

    }


    // Call this function to setup data
    public void setCategoryData(
            final String label,
            ArrayList<CateClassData> topNames,
            ArrayList<ArrayList<CateClassData>> subNames) {

        // label is not used here. The lists are stored as given: topData and topStatus must have
        // the same size, and subStatus must hold one list per subTag, each as long as its subData
        // group, because the click handlers and rebuildPickList index them in step.
        this.topData = topNames;
        this.subData = subNames;
        setupTopGrid();
        rebuildPickList();

    }

    //构建选择筛选项
    public void rebuildPickList() {

        // For each selected top item, adds the parent_path of every selected sub item in its
        // group; if the item has no group, or none of its sub items is on, adds the top item's own
        // parent_path instead. Example: top 0 on, with group 2 where sub items 1 and 3 are on,
        // gives two sub paths; top 1 on with nothing on below it gives its own path.
        pickList.clear();
        for (int i = 0; i < topStatus.size(); i++) {

            boolean hasSub = false;

            if (topStatus.get(i) == 1) {
                if (topData.get(i).subTag != -1) { //有二级

                    int subTag = topData.get(i).subTag;

                    for (int j = 0; j < subStatus.get(subTag).size(); j++) {

                        if (subStatus.get(subTag).get(j) == 1) {
                            hasSub = true;

                            pickList.add(subData.get(subTag).get(j).parent_path);

                        }
                    }

                }
                if (hasSub == false) {
                    pickList.add(topData.get(i).parent_path);
                }

            }
        }

    }

    /**
     * Returns the internal list itself, which the next rebuild clears and refills.
     */
    public ArrayList<String> getPickList() {
        return pickList;
    }

    /**
     * Draws each cell from its flag in the list the adapter was built with and from the name in
     * topData at the same position, so the two must stay the same length.
     */
    private class TopItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Integer> items;
        private Context context;


        public TopItemAdapter(Context context, ArrayList<Integer> list) {

            inflater = LayoutInflater.from(context);
            this.items = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null or empty flag list shows no cells, even when topData has entries.
            if (this.items != null && this.items.size() > 0) {
                return this.items.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            UITextView title;

            if (convertView == null) {

                // A new cell keeps its text view in its tag, so recycled cells skip findViewById.
                convertView = inflater.inflate(R.layout.item_pick_sub_item, null);
                title = convertView.findViewById(R.id.typename);
                convertView.setTag(title);

            } else {
                title = (UITextView) convertView.getTag();
            }

            if (this.items != null && this.items.size() > 0) {
                if (items.get(position) == 1) {
                    //设置按钮背景
                    title.setBackgroundColor(getResources().getColor(R.color.white));
                    //设置按钮文字颜色
                    title.setTextColor(getResources().getColor(R.color.theme_color3));
                    // This drawable replaces the background colour set above it. The unselected
                    // branch sets only a colour, which in turn replaces the drawable when a cell
                    // is recycled.
                    title.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_classify_select));


                } else {

                    title.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    title.setTextColor(getResources().getColor(R.color.black));
                }
                title.setText(topData.get(position).name);
            }
            return convertView;

        }
    }

    /**
     * Shows one sub group: items is that group's flag list from subStatus, and subIndex picks the
     * matching names in subData.
     */
    private class SubItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Integer> items;
        private int subIndex = -1;


        public SubItemAdapter(Context context, ArrayList<Integer> list, int index) {

            inflater = LayoutInflater.from(context);
            this.items = list;
            this.subIndex = index;
        }

        @Override
        public int getCount() {
            if (this.items != null && this.items.size() > 0) {
                return this.items.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            UITextView title;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pick_sub_item, null);
                title = convertView.findViewById(R.id.typename);
                convertView.setTag(title);
            } else {
                title = (UITextView) convertView.getTag();
            }
            if (this.items != null && this.items.size() > 0) {
                if (items.get(position) == 1) {
                    //设置按钮背景
                    title.setBackgroundColor(getResources().getColor(R.color.theme_color3));
                    //设置按钮文字颜色
                    title.setTextColor(getResources().getColor(R.color.white));

                } else {
                    title.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                    title.setTextColor(getResources().getColor(R.color.white));
                }

                // subIndex is a subTag, so it indexes subData directly.
                title.setText(subData.get(subIndex).get(position).name);
            }
            return convertView;
        }
    }


    public void setSubCategoryData(final int index) {

        // Each call builds a new adapter and listener bound to this index, replacing whatever
        // group the sub grid showed before.
        subAdapter = new SubItemAdapter(context, subStatus.get(index), index);
        subGrid.setAdapter(subAdapter);
        subGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if(!AppUtils.tryAcquireClick()) return;

                // Flips only this sub item's flag. If the owning top item is off, the flag is kept
                // but rebuildPickList skips it.
                if (subStatus.get(index).get(i) == 0) {
                    subStatus.get(index).set(i, 1);
                } else {
                    subStatus.get(index).set(i, 0);
                }
                rebuildPickList();
                subAdapter.notifyDataSetChanged();
                ((ClassifyFragmentActivity) context).applySelection(topStatus, subStatus);

            }
        });
    }


    /**
     * Both setters swap the lists by reference; adapters built earlier keep the lists they were
     * given.
     */
    public void setSubStatus(ArrayList<ArrayList<Integer>> subitemIndex) {
        subStatus = subitemIndex;
    }

    public void setTopStatus(ArrayList<Integer> topItemIndex) {
        topStatus = topItemIndex;
    }


}
