/*
 * Collapsible two-level category picker: a title row shows the chosen names, and expanding it
 * reveals a grid of top categories and a grid of the sub categories of the last clicked top item.
 * setData stores the categories and builds 0/1 selection flag lists that parallel them. The grid
 * click handlers flip those flags, redraw their grid and call refreshPickValue, which rebuilds the
 * comma-separated names and the list of chosen ids. A top item links to its sub group through
 * subTag, an index into subData and subStatus, with -1 meaning none. setData must run before
 * clearSelection, because the top adapter is created there.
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

/**
 * 两级分类选择
 */
public class CategoryPickView2 extends UIRelativeLayout {

	private TextView titleView;
	private TextView valueView;
	private GridView topGrid;
	private GridView subGrid;
	private LinearLayout topContent;
	private LinearLayout subContent;
	private LinearLayout dividerLine;
	/**
	 * toggleExpand and collapse show arrowDown only while expanded and arrowUp only while
	 * collapsed.
	 */
	private ImageView arrowDown;
	private ImageView arrowUp;
	/**
	 * 1 means collapsed and 2 means expanded. Only initViews, toggleExpand and collapse change it.
	 */
	private int sortStatus = 1;
	/**
	 * topStatus holds one flag per topData entry at the same index, and subStatus holds one flag
	 * list per subData group; only the value 1 counts as selected.
	 */
	private ArrayList<CateClassData> topData;
	private ArrayList<ArrayList<CateClassData>> subData;
	private ArrayList<Integer> topStatus;
	private ArrayList<ArrayList<Integer>> subStatus;
	private TopCategoryAdapter topAdapter;
	private SubCategoryAdapter subAdapter;
	private String pickTitle = "";
	/**
	 * Ids of the chosen items in display order, cleared and refilled by each refreshPickValue
	 * call.
	 */
	private ArrayList<String> pickList;
	private Context context;

	public CategoryPickView2(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Builds a new adapter over the current topStatus list. It must run again whenever topStatus
	 * is replaced, because the adapter keeps the list it was given.
	 */
	public void setupTopGrid() {
		topAdapter = new TopCategoryAdapter(context, topStatus);
		topGrid.setAdapter(topAdapter);
		topGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When AppUtils.tryAcquireClick returns false the click is dropped and no flag
				// changes.
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				if (topStatus.get(position) == 0) {
					topStatus.set(position, 1);
				} else {
					topStatus.set(position, 0);
				}
				// The sub grid switches to this item's group on both select and deselect; for an
				// item with subTag -1 it keeps showing the previously chosen group.
				if (topData.get(position).subTag != -1) {
					setSubCategoryData(topData.get(position).subTag);
				}
				refreshPickValue();
				topAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Allocates empty lists so that refreshPickValue and the getters work before setData, then
	 * starts collapsed with the grids, divider and arrowDown hidden.
	 */
	public void initViews(Context context) {
		topData = new ArrayList<CateClassData>();
		subData = new ArrayList<ArrayList<CateClassData>>();
		pickList = new ArrayList<String>();
		topStatus = new ArrayList<Integer>();
		subStatus = new ArrayList<ArrayList<Integer>>();
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.item_component_pick, this, true);

		titleView = (TextView) findViewById(R.id.tv_pick_title);
		valueView = (TextView) findViewById(R.id.tv_pick_values);
		topContent = (LinearLayout) findViewById(R.id.grid_pick_content);
		subContent = (LinearLayout) findViewById(R.id.grid_pick_sub_content);
		topGrid = (GridView) findViewById(R.id.ip_listView);
		subGrid = (GridView) findViewById(R.id.ip_sub_listView);
		dividerLine = (LinearLayout) findViewById(R.id.ll_pick_line);
		arrowDown = (ImageView) findViewById(R.id.iv_item_pick_up);
		arrowUp = (ImageView) findViewById(R.id.iv_item_pick_down);
		sortStatus = 1;
		arrowDown.setVisibility(View.GONE);
		topContent.setVisibility(View.GONE);
		subContent.setVisibility(View.GONE);
		dividerLine.setVisibility(View.GONE);
	}

	/**
	 * Keeps the given lists by reference and resets every selection flag to 0, so earlier choices
	 * are discarded.
	 */
	public void setData(String title, ArrayList<CateClassData> topData, ArrayList<ArrayList<CateClassData>> subData) {
		this.topData = topData;
		this.subData = subData;
		this.pickTitle = title;
		setPickTitle(pickTitle);

		topStatus = new ArrayList<Integer>();
		for (int i = 0, len = this.topData.size(); i < len; i++) {
			topStatus.add(0);
		}
		subStatus = new ArrayList<ArrayList<Integer>>();
		for (int i = 0, len = this.subData.size(); i < len; i++) {
			ArrayList<Integer> statusList = new ArrayList<Integer>();
			for (int j = 0, len2 = this.subData.get(i).size(); j < len2; j++) {
				statusList.add(0);
			}
			subStatus.add(statusList);
		}
		// setupTopGrid must come after the new topStatus exists, or the grid would keep drawing
		// the old flags.
		setupTopGrid();
		refreshPickValue();
	}

	/**
	 * Walks the top items in order and adds each selected one, followed by its selected sub items.
	 * For example, with A selected and linked to a group in which X is selected and Y is not, and
	 * B selected with no group, the text becomes "A,X,B" and pickList becomes A's id, X's id, B's
	 * id.
	 */
	public void refreshPickValue() {
		pickList.clear();
		String pValues = "";
		for (int i = 0; i < topStatus.size(); i++) {
			if (topStatus.get(i) == 1) {
				pValues += topData.get(i).name + ",";
				pickList.add(topData.get(i).id);
				// Sub selections count only under a selected parent, and subTag must be a valid
				// index into both subData and subStatus.
				if (topData.get(i).subTag != -1) {
					int subTag = topData.get(i).subTag;
					for (int j = 0; j < subStatus.get(subTag).size(); j++) {
						if (subStatus.get(subTag).get(j) == 1) {
							pValues += subData.get(subTag).get(j).name + ",";
							pickList.add(subData.get(subTag).get(j).id);
						}
					}
				}
			}
		}
		// Drops the trailing comma, so "A,X," is shown as "A,X"; with nothing selected the text is
		// empty.
		valueView.setText(pValues.length() > 0 ? pValues.substring(0, pValues.length() - 1) : "");
	}

	/**
	 * Flips between collapsed (1) and expanded (2), showing or hiding both grids and the divider
	 * together.
	 */
	public void toggleExpand() {
		if (sortStatus == 1) {
			sortStatus = 2;
			arrowDown.setVisibility(View.VISIBLE);
			arrowUp.setVisibility(View.GONE);
			topContent.setVisibility(View.VISIBLE);
			subContent.setVisibility(View.VISIBLE);
			dividerLine.setVisibility(View.VISIBLE);
		} else {
			sortStatus = 1;
			arrowDown.setVisibility(View.GONE);
			arrowUp.setVisibility(View.VISIBLE);
			topContent.setVisibility(View.GONE);
			subContent.setVisibility(View.GONE);
			dividerLine.setVisibility(View.GONE);
		}
	}

	/**
	 * sortStatus is set to 1, so the next toggleExpand takes the expand branch.
	 */
	public void collapse() {
		sortStatus = 1;
		arrowDown.setVisibility(View.GONE);
		arrowUp.setVisibility(View.VISIBLE);
		topContent.setVisibility(View.GONE);
		subContent.setVisibility(View.GONE);
		dividerLine.setVisibility(View.GONE);
	}

	/**
	 * Only the flags and grids are reset; the value text and pickList keep their contents until
	 * refreshPickValue runs.
	 */
	public void clearSelection() {
		for (int i = 0; i < topStatus.size(); i++) {
			topStatus.set(i, 0);
		}
		for (int i = 0; i < subStatus.size(); i++) {
			for (int j = 0; j < subStatus.get(i).size(); j++) {
				subStatus.get(i).set(j, 0);
			}
		}
		topAdapter.notifyDataSetChanged();
		// subAdapter stays null until a top item with a sub group has been clicked.
		if (subAdapter != null) {
			subAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the live list, which is cleared and refilled by the next refreshPickValue.
	 */
	public ArrayList<String> getPickList() {
		return pickList;
	}

	/**
	 * Reads the displayed text, so it also returns any text set through setPickValue.
	 */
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

	public void setPickTitle(String pickTitle) {
		titleView.setText(pickTitle);
	}

	public void setPickValue(String pickValue) {
		valueView.setText(pickValue);
	}

	public void setSubCategoryData(final int position) {
		subAdapter = new SubCategoryAdapter(context, subStatus.get(position), position);
		subGrid.setAdapter(subAdapter);
		subGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int positionG, long id) {
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				if (subStatus.get(position).get(positionG) == 0) {
					subStatus.get(position).set(positionG, 1);
				} else {
					subStatus.get(position).set(positionG, 0);
				}
				refreshPickValue();
				subAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * refreshPickValue reads the new list at once, but the sub grid keeps its old list until
	 * setSubCategoryData runs. The group and flag counts must match subData.
	 */
	public void setSubStatus(ArrayList<ArrayList<Integer>> subStatus) {
		this.subStatus = subStatus;
	}

	public void setTopStatus(ArrayList<Integer> topStatus) {
		this.topStatus = topStatus;
	}

	/**
	 * Draws one cell per top flag, coloured by the flag and labelled with the topData name at the
	 * same index.
	 */
	private class TopCategoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<Integer> data;
		private Context context;

		public TopCategoryAdapter(Context context, ArrayList<Integer> data) {
			inflater = LayoutInflater.from(context);
			this.data = data;
			this.context = context;
		}

		@Override
		public int getCount() {
			return data != null && data.size() > 0 ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UITextView tvTypeName = null;

			// Recycled cells carry their text view in the tag, so findViewById runs only when a
			// cell is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pick_sub_item, null);

				tvTypeName = (UITextView) convertView.findViewById(R.id.typename);
				convertView.setTag(tvTypeName);
			} else {
				tvTypeName = (UITextView) convertView.getTag();
			}
			if (data != null && data.size() > 0) {
				// A flag of 1 selects theme_color3 and any other value selects theme_color2.
				tvTypeName.setBackgroundColor(data.get(position) == 1 ? getResources().getColor(
						R.color.theme_color3) : getResources().getColor(R.color.theme_color2));
				tvTypeName.setText(topData.get(position).name);
			}

			return convertView;
		}
	}

	private class SubCategoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<Integer> data;
		private Context context;
		/**
		 * Index of the subData group this adapter shows; getView's position parameter hides it,
		 * hence this.position.
		 */
		private int position = -1;

		public SubCategoryAdapter(Context context, ArrayList<Integer> data, int p) {
			inflater = LayoutInflater.from(context);
			this.data = data;
			this.position = p;
			this.context = context;
		}

		@Override
		public int getCount() {
			return data != null && data.size() > 0 ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UITextView tvTypeName = null;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pick_sub_item, null);

				tvTypeName = (UITextView) convertView.findViewById(R.id.typename);
				convertView.setTag(tvTypeName);
			} else {
				tvTypeName = (UITextView) convertView.getTag();
			}
			if (data != null && data.size() > 0) {
				tvTypeName.setBackgroundColor(data.get(position) == 1 ? getResources().getColor(
						R.color.theme_color3) : getResources().getColor(R.color.theme_color2));
				tvTypeName.setText(subData.get(this.position).get(position).name);
			}

			return convertView;
		}
	}
}
