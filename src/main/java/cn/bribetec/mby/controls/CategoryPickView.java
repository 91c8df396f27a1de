/*
 * A collapsible two-level multi-select of categories shows the chosen names as a comma-joined
 * string. Callers supply selection-state lists through setTopStatus/setSubStatus and the category
 * data through setData, which fills the top grid. Clicking a top item toggles it and shows its
 * sub-group in the second grid, where sub items toggle in turn. After every toggle
 * refreshPickValue() rebuilds the displayed text and the id list from both status lists.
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

public class CategoryPickView extends UIRelativeLayout 
{

	private TextView valueView, titleView;
	private GridView topGrid, subGrid;
	private LinearLayout contentLayout, subContentLayout, lineLayout;
	private ImageView downArrow, upArrow;
	private ArrayList<CateClassData> topData = new ArrayList<CateClassData>();
	private ArrayList<ArrayList<CateClassData>> subData = new ArrayList<ArrayList<CateClassData>>();
	private String pickTitle = "";
	private TopCategoryAdapter topAdapter;
	private SubCategoryAdapter subAdapter;
	private Context context;
	/**
	 * One 0/1 flag per top category, in topData order, where 1 means selected; its size sets how
	 * many cells the top grid shows.
	 */
	private ArrayList<Integer> topStatus = new ArrayList<Integer>();
	/**
	 * One flag list per sub-group, indexed by a top item's subTag and parallel to the matching
	 * subData row.
	 */
	private ArrayList<ArrayList<Integer>> subStatus = new ArrayList<ArrayList<Integer>>(); 
	/**
	 * Ids of the selected items, rebuilt in place by every refreshPickValue().
	 */
	private ArrayList<String> pickList = new ArrayList<String>();
	private int sortStatus = 1;
	
	/**
	 * Renders topStatus, with each cell's name taken from topData at the same position and its
	 * colour from the flag.
	 */
	private class TopCategoryAdapter extends BaseAdapter 
	{

		private LayoutInflater inflater;
		private Context context;
		private ArrayList<Integer> statuses;
		
		public TopCategoryAdapter(Context context, ArrayList<Integer> statuses) 
		{
			inflater = LayoutInflater.from(context);
			this.statuses = statuses;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return (statuses != null && statuses.size() > 0) ? statuses.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return statuses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			UITextView name = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pick_sub_item, null);
				name = (UITextView) convertView.findViewById(R.id.typename);
				convertView.setTag(name);
			} else {
				name = (UITextView) convertView.getTag();
			}
			if (statuses != null && statuses.size() > 0) { 
				// Flag 1 uses theme_color3 and any other value uses theme_color2.
				name.setBackgroundColor(statuses.get(position) == 1 ? getResources().getColor(R.color.theme_color3) : getResources().getColor(R.color.theme_color2));
				name.setText(topData.get(position).name);
			}
			return convertView;
		}

	}
	
	/**
	 * Renders one sub-group, whose flags come from subStatus and whose names come from subData at
	 * subCategoryIndex.
	 */
	private class SubCategoryAdapter extends BaseAdapter 
	{

		private LayoutInflater inflater;
		private ArrayList<Integer> statuses;
		private int subCategoryIndex = -1;
		private Context context;
		
		public SubCategoryAdapter(Context context, ArrayList<Integer> statuses, int index) 
		{
			inflater = LayoutInflater.from(context);
			this.statuses = statuses;
			this.subCategoryIndex = index;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return (statuses != null && statuses.size() > 0) ? statuses.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return statuses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			UITextView name = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pick_sub_item, null);
				name = (UITextView) convertView.findViewById(R.id.typename);
				convertView.setTag(name);
			} else {
				name = (UITextView) convertView.getTag();
			}
			if (statuses != null && statuses.size() > 0) { 
				name.setBackgroundColor(statuses.get(position) == 1 ? getResources().getColor(R.color.theme_color3) : getResources().getColor(R.color.theme_color2));
				name.setText(subData.get(subCategoryIndex).get(position).name);
			}
			return convertView;
		}

	}
	
	public CategoryPickView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The adapter keeps the topStatus list present at this call, so setTopStatus must come before
	 * setData for the grid to reflect it.
	 */
	public void initTopList() {
		topAdapter = new TopCategoryAdapter(context, topStatus);
		topGrid.setAdapter(topAdapter);
		topGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,int position, long id) {
				if (!AppUtils.tryAcquireClick()) 
					return;
				// When tryAcquireClick refuses, the click is dropped before any state changes.
				topStatus.set(position, topStatus.get(position) == 0 ? 1 : 0);
				// The sub grid switches to this item's group on both select and deselect; items
				// with subTag -1 leave the sub grid as it was.
				if(topData.get(position).subTag != -1) {
					int sub = topData.get(position).subTag;
					setSubCategoryData(sub);
				}
				refreshPickValue();
				topAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * With sortStatus fixed at 1, the up arrow, both grids and the divider start visible and the
	 * down arrow hidden.
	 */
	public void init(Context appContext) {
		context = appContext;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.item_category_pick, this, true);
		titleView = (TextView) findViewById(R.id.tv_pick_title);
		valueView = (TextView) findViewById(R.id.tv_pick_values);
		contentLayout = (LinearLayout) findViewById(R.id.grid_pick_content);
		subContentLayout = (LinearLayout) findViewById(R.id.grid_pick_sub_content);
		topGrid = (GridView) findViewById(R.id.ip_listView);
		subGrid = (GridView) findViewById(R.id.ip_sub_listView);
		lineLayout = (LinearLayout) findViewById(R.id.ll_pick_line);
		upArrow = (ImageView) findViewById(R.id.iv_item_pick_up);
		downArrow = (ImageView) findViewById(R.id.iv_item_pick_down);
		sortStatus = 1;
		upArrow.setVisibility(View.GONE);
		upArrow.setVisibility(sortStatus == 0 ? View.GONE : View.VISIBLE);
		downArrow.setVisibility(sortStatus == 0 ? View.VISIBLE : View.GONE);
		contentLayout.setVisibility(sortStatus == 0 ? View.GONE : View.VISIBLE);
		subContentLayout.setVisibility(sortStatus == 0 ? View.GONE : View.VISIBLE);
		lineLayout.setVisibility(sortStatus == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Does not build status lists; callers must already have set topStatus and subStatus with
	 * sizes matching top and sub.
	 */
	public void setData(String title, ArrayList<CateClassData> top, ArrayList<ArrayList<CateClassData>> sub) {
		topData = top;
		subData = sub;
		pickTitle = title;
		setPickTitle(pickTitle);
		initTopList();
		refreshPickValue();
	}
	
	/**
	 * Only sub items under a selected top item count. For example, with top A selected (subTag 0)
	 * and sub items x and y where only y is flagged, the value becomes "A,y" and pickList becomes
	 * [A.id, y.id]. Sub flags under a deselected top item are kept but skipped.
	 */
	public void refreshPickValue() {
		String value = "";
		pickList.clear();
		for (int i = 0; i < topStatus.size(); i++) {
			if(topStatus.get(i) == 1) {
				value += topData.get(i).name + ",";
				pickList.add(topData.get(i).id);
				if(topData.get(i).subTag != -1) {
					int sub = topData.get(i).subTag;
					for (int j = 0; j < subStatus.get(sub).size(); j++) {
						if(subStatus.get(sub).get(j) == 1) {
							value += subData.get(sub).get(j).name + ",";
							pickList.add(subData.get(sub).get(j).id);
						}
					}
				}
			}
		}
		// Drops the trailing comma left by the loop; an empty selection gives "".
		if(value.length() > 0)
			value = value.substring(0, value.length() - 1);
		valueView.setText(value);
	}
	
	/**
	 * Returns the live list, which the next refresh clears and refills.
	 */
	public ArrayList<String> getPickList() {
		return pickList;
	}
	
	public String getPickValue() {
		return valueView.getText().toString();
	}
	
	public int getSortStatus() {
		return sortStatus;
	}
	
	public ArrayList<ArrayList<Integer>> getSubStatus() {
		return subStatus;
	}
	
	public ArrayList<Integer> getTopStatus() {
		return topStatus;
	}
	
	public void setPickTitle(final String title) {
		titleView.setText(title);
	}
	
	public void setPickValue(final String value) {
		valueView.setText(value);
	}
	
	/**
	 * The adapter and click handler share subStatus.get(index), so toggles there are read by
	 * refreshPickValue().
	 */
	public void setSubCategoryData(final int index) {
		subAdapter = new SubCategoryAdapter(context, subStatus.get(index), index);
		subGrid.setAdapter(subAdapter);
		subGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				if (!AppUtils.tryAcquireClick()) 
					return;
				subStatus.get(index).set(position, subStatus.get(index).get(position) == 0 ? 1 : 0);
				refreshPickValue();
				subAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Replaces the reference only; an adapter that is already shown keeps the old list.
	 */
	public void setSubStatus(final ArrayList<ArrayList<Integer>> subStatus) {
		this.subStatus = subStatus;
	}
	
	public void setTopStatus(final ArrayList<Integer> topStatus) {
		this.topStatus = topStatus;
	}
	
}
