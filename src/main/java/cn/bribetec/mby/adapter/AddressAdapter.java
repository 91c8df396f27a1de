/*
 * Binds AddressData entries to item_address rows. Each row shows a default or normal label with a
 * matching background. It also shows name, phone, email and full address, each as a gray label
 * followed by a theme-colored value. Edit opens AddrEditFragment with that entry through the
 * hosting BaseFragmentActivity. Delete clicks reach this adapter's onClick and go on to the
 * OnItemClickListener with the clicked view. hideButtons hides both buttons for the whole list.
 */
package cn.bribetec.mby.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.data.AddressData;
import cn.bribetec.mby.frames.fragments.AddrEditFragment;

import java.util.List;

/**
 * @class 地址列表的数据适配器
 * 
 */
public class AddressAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Receives the tapped delete view; its tag holds the row position as an Integer.
	 */
	public interface OnItemClickListener {
		void onDeleteClick(View deleteView);
	}

	private Context context; // 上下文
	private LayoutInflater inflater; // 界面对象构造器
	private List<AddressData> addresses = null; // 地址数组
	private boolean hideButtons = false;
	// 条目被点击的事件监听器
	private OnItemClickListener listener;

	public AddressAdapter(Context context, List<AddressData> addresses, boolean hideButtons,
			OnItemClickListener listener) {
		// context must be a BaseFragmentActivity, because the edit click casts it to that type.
		this.context = context;
		this.addresses = addresses;
		this.hideButtons = hideButtons;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
	}
	
	/**
	 * Example: the title Name: (5 chars) with the content Ann colors 0..5 gray and 5..8 in the
	 * theme color. A null content is appended as the text null.
	 */
	private void setColoredText(TextView view, String title, String content) {
		int colorGray = context.getResources().getColor(R.color.dark_gray);
		int colorTheme = context.getResources().getColor(R.color.theme_color1);
		SpannableString spanString = new SpannableString(title + content);
		spanString.setSpan(new ForegroundColorSpan(colorGray), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(new ForegroundColorSpan(colorTheme), title.length(), spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(spanString);
	}

	// 获取数据的条数
	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		if (addresses != null) {
			return addresses.size();
		}
		return 0;
	}

	// 获取数据项
	@Override
	public Object getItem(int arg0) {
		if (addresses != null) {
			return addresses.get(arg0);
		}
		return null;
	}

	// 获取数据集ID
	@Override
	public long getItemId(int arg0) {
		// The row position doubles as the item id.
		return arg0;
	}

	// 获取每一个Item的显示内容
	// @see android.widget.ListAdapter#getView(int, android.view.View,
	// android.view.ViewGroup)
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
				
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_address, arg2, false);
			holder = new ViewHolder();
			holder.indexView = (TextView)convertView.findViewById(R.id.tv_index);
			holder.editView = (TextView)convertView.findViewById(R.id.tv_edit);
			holder.deleteView = (TextView)convertView.findViewById(R.id.tv_delete);
			holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
			holder.phoneView = (TextView)convertView.findViewById(R.id.tv_phone);
			holder.emailView = (TextView)convertView.findViewById(R.id.tv_email);
			holder.addressView = (TextView)convertView.findViewById(R.id.tv_address);
			holder.addressLayout = (ViewGroup)convertView.findViewById(R.id.ll_address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final AddressData address = addresses.get(position);
		// 删除按钮的tag设为当前position，点击回调中据此取得条目位置
		holder.deleteView.setTag(position);
		holder.deleteView.setOnClickListener(this);
		 
		// A new listener is made on each bind to capture this row's address, so a recycled view
		// never opens an earlier entry.
		holder.editView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A click that AppUtils.tryAcquireClick() refuses does nothing.
				if (!AppUtils.tryAcquireClick())
					return;
				((BaseFragmentActivity)context).showFragmentWithData(AddrEditFragment.class, address);
			}
		});
		
		// Visibility is only ever set to GONE; this is consistent because hideButtons is fixed for
		// the adapter's lifetime.
		if(hideButtons) {
			holder.editView.setVisibility(View.GONE);
			holder.deleteView.setVisibility(View.GONE);
		}
				
		// 设置当前地址
		ViewHolder holder2 = (ViewHolder)convertView.getTag();
		// holder2 is the same ViewHolder as holder, read again from the tag. Both branches set the
		// background and the label, so a recycled row never keeps the other state.
		if (address.getIsDefault()) {
			holder2.addressLayout.setBackgroundResource(R.drawable.theme3_sr_shape);
			holder2.indexView.setText(context.getString(R.string.str_addr_default));			
		} else {
			holder2.addressLayout.setBackgroundResource(R.drawable.gray_stroke_rnd_shape);
			holder2.indexView.setText(context.getString(R.string.str_addr_normal));
		}
		setColoredText(holder2.nameView, context.getString(R.string.str_addr_name), address.getName());
		setColoredText(holder2.phoneView, context.getString(R.string.str_addr_phone), address.getPhone());
		setColoredText(holder2.emailView, context.getString(R.string.str_addr_email), address.getEmail());
		setColoredText(holder2.addressView, context.getString(R.string.str_addr_full), address.getFullAddress());
		
		return convertView;
	}

	// 布局控件的持有者
	private class ViewHolder {
		public TextView indexView;
		public TextView nameView;
		public TextView editView;
		public TextView deleteView;
		public TextView phoneView;
		public TextView emailView;
		public TextView addressView;
		public ViewGroup addressLayout;
	}

	/**
	 * Only delete views register this adapter as their click listener, so every call here is a
	 * delete; listener must be non-null.
	 */
	@Override
	public void onClick(View v) {
		// 点击的是删除按钮
		listener.onDeleteClick(v);
	}


}
