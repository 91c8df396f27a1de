/*
 * A collapsible filter row with a title, a summary of the chosen names and, when expanded, a top
 * grid and a sub grid of categories. Selection is held in the 0/1 flag lists topStatus and
 * subStatus, and subStatus is indexed by top position. A top click leaves at most one top item on
 * and clears every sub flag. Each click rebuilds pickList with ids and writes the comma-joined
 * names into valuesView; nothing is reported to the host, so callers read the result through the
 * getters. toggleExpanded and collapse change only visibility and sortStatus.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.data.CateClassData;

import java.util.ArrayList;

public class CollapsiblePickLayout extends UIRelativeLayout {

    /**
     * 1 means collapsed and 2 expanded. Only initViews, toggleExpanded and collapse change it.
     */
    private int sortStatus = 1;// 展开状态 1--闭合，2--展开

    private GridView topGrid;
    private GridView subGrid;
    private TextView titleView;//标题
    private TextView valuesView; //已选择的内容
    private LinearLayout contentLayout;//全部内容
    private LinearLayout subContentLayout;//子内容
    private LinearLayout lineLayout;
    private ImageView arrowUp; //箭头朝上
    private ImageView arrowDown;//箭头朝下

    private String pickTitle = "";//显示组件标题


    private ArrayList<String> pickList;//筛选列表
    private ArrayList<Integer> topStatus;//一级选择状态列表 0--未选择 1--选择
    private ArrayList<ArrayList<Integer>> subStatus;//二级选择状态列表,数量同一级数量相同 0--未选择 1--选择
    /**
     * Group i belongs to top item i; this class uses no subTag.
     */
    private ArrayList<ArrayList<CateClassData>> subData;  //二级菜单内容列表
    private ArrayList<CateClassData> topData;    //一级菜单内容列表

    private Context context;//上下文

    private TopItemAdapter topAdapter;
    private SubItemAdapter subAdapter;


    public CollapsiblePickLayout(Context context) {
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

                // Returns early when AppUtils.tryAcquireClick refuses the click, so no flag
                // changes.
                if(!AppUtils.tryAcquireClick()) return;

                // The clicked flag is flipped first, and the loop below turns every other top item
                // off. Clicking the selected item therefore leaves none selected, and clicking
                // another item moves the selection to it.
                if (topStatus.get(i) == 0) {
                    topStatus.set(i, 1);
                } else {
                    topStatus.set(i, 0);
                }

                // 单选：只能选择一个顶级分类，清空其他分类及所有二级选择
                for (int j = 0; j < topStatus.size(); j++) {
                    if (j != i) {
                        topStatus.set(j, 0);
                    }
                    // Runs for every j, including i, so any top click drops all sub selections;
                    // subStatus must have at least as many groups as topStatus has flags.
                    for (int k = 0; k < subStatus.get(j).size(); k++) {
                        subStatus.get(j).set(k, 0);
                    }
                }
                // The sub grid switches to the clicked item's group even when the click turned
                // that item off.
                setSubCategoryData(i);
                rebuildPickList();

                topAdapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * topData is left null here, unlike the other lists, and is first set by setCategoryData.
     */
    public void initViews(Context context) {

        subData = new ArrayList<>();
        pickList = new ArrayList<>();
        topStatus = new ArrayList<>();
        subStatus = new ArrayList<>();
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.item_component_pick, this, true);

        titleView = (TextView) findViewById(R.id.tv_pick_title);
        valuesView = (TextView) findViewById(R.id.tv_pick_values);
        contentLayout = (LinearLayout) findViewById(R.id.grid_pick_content);
        subContentLayout = (LinearLayout) findViewById(R.id.grid_pick_sub_content);
        topGrid = (GridView) findViewById(R.id.ip_listView);
        subGrid = (GridView) findViewById(R.id.ip_sub_listView);
        lineLayout = (LinearLayout) findViewById(R.id.ll_pick_line);
        arrowUp = (ImageView) findViewById(R.id.iv_item_pick_up);
        arrowDown = (ImageView) findViewById(R.id.iv_item_pick_down);

        //组件默认为闭合

        sortStatus = 1;
        // Starts collapsed: the up arrow, both grids and the divider line are hidden; the down
        // arrow keeps the visibility given in the layout.
        arrowUp.setVisibility(View.GONE);
        contentLayout.setVisibility(GONE);
        subContentLayout.setVisibility(GONE);
        lineLayout.setVisibility(GONE);

    }

    // Call this function to setup data
    public void setCategoryData(
            final String label,
            ArrayList<CateClassData> topNames,
            ArrayList<ArrayList<CateClassData>> subNames) {

        // label becomes the title. The lists are kept by reference, and topStatus and subStatus
        // should already be set, because setupTopGrid gives the current topStatus list to the
        // adapter.
        this.topData = topNames;
        this.subData = subNames;
        this.pickTitle = label;
        setPickTitle(pickTitle);

        setupTopGrid();
        rebuildPickList();

    }

    //构建选择筛选项
    public void rebuildPickList() {

        // For each selected top item, appends its name and id, then the name and id of each
        // selected sub item in the group at the same index. Example: "Fruit" on, with "Apple" and
        // "Pear" on below it, gives pickValue "Fruit,Apple,Pear," and three ids.
        pickList.clear();
        String pickValue = "";
        for (int i = 0; i < topStatus.size(); i++) {

            if (topStatus.get(i) == 1) {
                pickValue += topData.get(i).name + ",";
                pickList.add(topData.get(i).id);
                for (int j = 0; j < subStatus.get(i).size(); j++) {
                    if (subStatus.get(i).get(j) == 1) {
                        pickValue += subData.get(i).get(j).name + ",";
                        pickList.add(subData.get(i).get(j).id);
                    }
                }
            }
        }
        // Drops the trailing comma, so "Fruit,Apple,Pear," becomes "Fruit,Apple,Pear"; with
        // nothing selected the summary is cleared.
        if (pickValue.length() > 0) {
            valuesView.setText(pickValue.substring(0, pickValue.length() - 1));
        } else {
            valuesView.setText("");
        }

    }

    public void toggleExpanded() {

        // Switches between the two values of sortStatus; the up arrow, both grids and the line are
        // visible only while expanded.
        if (sortStatus == 1) {
            // 展开
            sortStatus = 2;
            arrowUp.setVisibility(View.VISIBLE);
            arrowDown.setVisibility(View.GONE);
            contentLayout.setVisibility(VISIBLE);
            subContentLayout.setVisibility(VISIBLE);
            lineLayout.setVisibility(VISIBLE);
        } else {
            // 闭合
            sortStatus = 1;
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(GONE);
            subContentLayout.setVisibility(GONE);
            lineLayout.setVisibility(GONE);
        }
    }

    /**
     * Forces the collapsed state whatever sortStatus was, and leaves the selection flags
     * untouched.
     */
    public void collapse() {
        // sortStatus is set to 1, so the next toggleExpanded takes the expand branch.
        sortStatus = 1;
        arrowUp.setVisibility(View.GONE);
        arrowDown.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(GONE);
        subContentLayout.setVisibility(GONE);
        lineLayout.setVisibility(GONE);
    }

    public ArrayList<String> getPickList() {
        return pickList;
    }

    /**
     * Returns the text shown now, which is whatever rebuildPickList or setPickValue wrote last.
     */
    public String getPickValue() {
        return valuesView.getText().toString();
    }

    public int getSortStatus() {
        return sortStatus;
    }

    /**
     * The status getters return the live lists, not copies; editing through them rebuilds neither
     * pickList nor the summary.
     */
    public ArrayList<ArrayList<Integer>> getSubStatus() {
        return subStatus;
    }

    public ArrayList<Integer> getTopStatus() {
        return topStatus;
    }

    /**
     * Selected cells get theme_color3 and the others theme_color2; the position indexes both the
     * flag list and topData.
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

                } else {

                    title.setBackgroundColor(getResources().getColor(R.color.theme_color2));
                }
                title.setText(topData.get(position).name);
            }
            return convertView;

        }
    }

    /**
     * Shows the subData group at subIndex, which in this class is a top position.
     */
    private class SubItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Integer> items;
        private int subIndex = -1;
        private Context context;


        public SubItemAdapter(Context context, ArrayList<Integer> list, int index) {

            inflater = LayoutInflater.from(context);
            this.items = list;
            this.subIndex = index;
            this.context = context;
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

                } else {

                    title.setBackgroundColor(getResources().getColor(R.color.theme_color2));
                }

                title.setText(subData.get(subIndex).get(position).name);
            }
            return convertView;
        }
    }
    public void setPickTitle(String title) {
        titleView.setText(title);
    }
    /**
     * Overwrites the summary without touching the flags or pickList, so the next rebuildPickList
     * replaces it.
     */
    public void setPickValue(String value) {
        valuesView.setText(value);
    }
    /**
     * Replaces the sub grid's adapter and listener with ones bound to group index.
     */
    public void setSubCategoryData(final int index) {

        subAdapter = new SubItemAdapter(context, subStatus.get(index), index);
        subGrid.setAdapter(subAdapter);
        subGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if(!AppUtils.tryAcquireClick()) return;

                // Flips only this sub flag; it reaches pickList only while top item index is on.
                if (subStatus.get(index).get(i) == 0) {
                    subStatus.get(index).set(i, 1);
                } else {
                    subStatus.get(index).set(i, 0);
                }
                rebuildPickList();
                subAdapter.notifyDataSetChanged();

            }
        });
    }
    /**
     * Both setters swap the lists by reference; adapters built earlier keep the old lists until
     * setupTopGrid or setSubCategoryData runs again.
     */
    public void setSubStatus(ArrayList<ArrayList<Integer>> subitemIndex) {
        subStatus = subitemIndex;
    }
    public void setTopStatus(ArrayList<Integer> topItemIndex) {
        topStatus = topItemIndex;
    }

}
