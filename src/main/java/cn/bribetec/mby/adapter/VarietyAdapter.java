/*
 * Renders each ProductGroup as an item_booked_variety row with name, id and price lines, a total
 * line, and a color area. The color area is rebuilt on every bind with one UITextView per
 * ColorVariant. Each line is built by appending a value to a string resource, and spacing in the
 * color area is scaled through UIAttr.
 */
package cn.bribetec.mby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.ColorVariant;
import cn.bribetec.mby.data.ProductGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * @class 参与预订的品种的数据适配器
 * 
 */
public class VarietyAdapter extends BaseAdapter {

	private Context context; // 上下文
	private LayoutInflater inflater; // 界面对象构造器
	private List<ProductGroup> varieties = null; // 品种数组
	private ArrayList<ArrayList<BaseData>> productGroups = null;	

	public VarietyAdapter(Context context, List<ProductGroup> varieties) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.varieties = varieties;
	}

	// 获取数据的条数
	@Override
	public int getCount() {
		// A null list yields zero rows.
		if (varieties != null) {
			return varieties.size();
		}
		return 0;
	}

	// 获取数据项
	@Override
	public Object getItem(int arg0) {
		// Returns null instead of throwing when the list is null.
		if (varieties != null) {
			return varieties.get(arg0);
		}
		return null;
	}

	// 获取数据集ID
	@Override
	public long getItemId(int arg0) {
		// The position serves as the item id.
		return arg0;
	}

	// 获取每一个Item的显示内容
	// @see android.widget.ListAdapter#getView(int, android.view.View,
	// android.view.ViewGroup)
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// The holder is created only on inflate; both new and recycled views then read it back
		// from the tag below.
		if (view == null) {
			view = inflater.inflate(R.layout.item_booked_variety, parent, false);
			holder = new ViewHolder();
			holder.nameView = (TextView)view.findViewById(R.id.tv_variety_name); // 品种名称
			holder.idView = (TextView)view.findViewById(R.id.tv_variety_id); // 品种编号
			holder.priceView = (TextView)view.findViewById(R.id.tv_variety_price); // 销售单位零售价
			// 品种配色信息区，这里借用了线性布局容器
			holder.colorsLayout =(UILinearLayout)view.findViewById(R.id.ll_color_products); 
			holder.totalView = (TextView)view.findViewById(R.id.tv_variety_total); // 品种总数
			view.setTag(holder); // 设置布局包裹器
		}

		// 取得布局包裹器，设置品种条目信息
		ViewHolder holder2 = (ViewHolder)view.getTag();
		// Updated on every bind, so it follows the row that the recycled view currently shows.
		holder2.position = position;
		ProductGroup pg = varieties.get(position);
		
		holder2.nameView.setText(context.getString(R.string.str_variety_name) + pg.getProName());
		holder2.idView.setText(context.getString(R.string.str_variety_id) + pg.getDefinedId());
		// The price line uses getMoney, while the total line below uses getPrice.
		holder2.priceView.setText(context.getString(R.string.str_variety_price) + pg.getMoney());
		
		// 先清空配色容器下所有子视图，避免因view复用而形成视图的叠加
		holder2.colorsLayout.removeAllViews(); 
		
		// 遍历品种下的配色信息
		if (pg.getColors()!=null) {
			// Reached only when getColors() is non-null; otherwise the area stays empty after the
			// clear above.
			ArrayList<ColorVariant> colorVariants = pg.getColors(); 
			for (int i = 0; i < colorVariants.size(); i++) {
				ColorVariant cv = colorVariants.get(i);			
				UITextView tv = new UITextView(context);
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, LayoutParams.MATCH_PARENT);
			    lp.addRule(RelativeLayout.CENTER_VERTICAL, LayoutParams.MATCH_PARENT);				
				// Margins come from UIAttr scale keys and are rounded to whole pixels through
				// NumberUtils.
				lp.leftMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x100"));
				lp.topMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x6"));
				lp.bottomMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x6"));
				tv.setLayoutParams(lp);	
				
				// member为数量加单位，条数不为0时取条数
				String member = (cv.getTiaoNumber()!=0 ? cv.getTiaoNumber()+"" : cv.getNumber()+"") + cv.getUnitName();
				String money = AppUtils.formatTwoDecimals(cv.getPrice());
				// Example: color number C1, tiao count 0, number 12, unit m and a formatted money
				// of 3.50 give C1     12m     ¥3.50/m.
				String info = cv.getColorNo() + "     " + member + "     " + "\u00a5" + money + "/" + cv.getUnitName();
				tv.setText(info);
				holder2.colorsLayout.addView(tv);		
			}
		}

		holder2.totalView.setText(context.getString(R.string.str_variety_total) + pg.getPrice());
		return view;
	}

	// 布局包裹器
	private class ViewHolder {
		public TextView nameView;
		public TextView idView;
		public TextView priceView;
		public UILinearLayout colorsLayout;
		public TextView totalView;
		public int position; // 当前品种所在数据集中指定位置
	}	

}
