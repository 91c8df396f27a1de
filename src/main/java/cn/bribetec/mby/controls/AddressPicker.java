/*
 * A bottom popup with three linked pickers edits a "province city district" string held in a
 * TextView. The constructor seeds the three selections from that text, build() inflates the
 * pickers, opens the RegionDatabase, configures the popup and fills the province list, and
 * showPopup() then displays it. One shared listener cascades each level's choice into the next
 * picker's data and writes the full triple back to the TextView when the district is chosen.
 * Closing the popup releases the database, and showPopup() reopens it, so build() must run before
 * any showPopup() call.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bribetec.base.frames.BaseActivity;
import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.common.RegionDatabase;
import cn.bribetec.mby.data.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddressPicker 
{

	/**
	 * Splits the current text on single spaces, so "A B C" gives province A, city B and district
	 * C; extra parts are ignored and missing ones stay "". Empty text splits to one empty part, so
	 * province is set to "".
	 */
	public AddressPicker(final Context context, final TextView tv) {
		this.context = context;
		this.targetView = tv;
		
		String region = tv.getText().toString();
		String[] parts = region.split(" ");
		if(parts.length > 0)
			this.province = parts[0];
		if(parts.length > 1)
			this.city = parts[1];
		if(parts.length > 2)
			this.district = parts[2];
	}
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.contentView = inflater.inflate(R.layout.popup_address, null);
		
		this.provincePicker = (PickerView)contentView.findViewById(R.id.pv_province);
		this.cityPicker = (PickerView)contentView.findViewById(R.id.pv_city);
		this.districtPicker = (PickerView)contentView.findViewById(R.id.pv_district);
		
		// One listener serves all three pickers and is told apart by view id. A province choice
		// reloads the city list, a city choice reloads the district list, and each reload
		// reselects the remembered value at that level.
		PickerView.OnSelectedListener onSelectedListener = new PickerView.OnSelectedListener() {
			
			@Override
			public void onSelected(View view, String selected) {
				switch(view.getId()){
				case R.id.pv_province:
					province = selected;
					List<Region.City> cities = dataManager.getCitiesByProvinceName(province);
					// Cities are shown in ascending citySort order.
					Collections.sort(cities, new Comparator<Region.City>() {
						@Override
						public int compare(Region.City lhs, Region.City rhs) {
							return lhs.citySort - rhs.citySort;
						}
					});
					List<String> cityNames = new ArrayList<String>();
					for(int i=0;i<cities.size();i++)
						cityNames.add(cities.get(i).name);
					cityPicker.setData(cityNames);
					cityPicker.setSelected(city);
					break;
				case R.id.pv_city:
					city = selected;
					// District lists are shown in the database's own order, unlike provinces and
					// cities.
					List<Region.District> districts = dataManager.getDistrictsByCityName(city);
					List<String> districtNames = new ArrayList<String>();
					for(int i=0;i<districts.size();i++)
						districtNames.add(districts.get(i).name);
					districtPicker.setData(districtNames);
					districtPicker.setSelected(district);
					break;
				case R.id.pv_district:
					district = selected;
					// leave an empty field untouched while the popup is not shown
					if(targetView.getText().toString().equals("") && !popupWindow.isShowing())
						return;
					targetView.setText(province + " " + city + " " + district);
					break;
				}
			}
		};

		provincePicker.setOnSelectedListener(onSelectedListener);
		cityPicker.setOnSelectedListener(onSelectedListener);
		districtPicker.setOnSelectedListener(onSelectedListener);

	}

	/**
	 * Called from build() only after dataManager is created, because the listener it may trigger
	 * queries the database.
	 */
	private void loadProvinces() {
		List<Region.Province> provinces =  dataManager.getAllProvinces();
		// Provinces are shown in ascending proSort order.
		Collections.sort(provinces, new Comparator<Region.Province>() {
			@Override
			public int compare(Region.Province lhs, Region.Province rhs) {
				return lhs.proSort - rhs.proSort;
			}
		});
		List<String> provinceNames = new ArrayList<String>();
		for(int i=0;i<provinces.size();i++)
			provinceNames.add(provinces.get(i).name);
		
		provincePicker.setData(provinceNames);
		provincePicker.setSelected(province);
	}
	
	public AddressPicker build() {
		initViews();
		// Created after initViews() but before loadProvinces(), since the listeners need it as
		// soon as provinces load.
		this.dataManager = new RegionDatabase(context);
		this.popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, NumberUtils.roundToInt(UIAttr.getUIScale("x400")));
		this.popupWindow.setAnimationStyle(R.style.BottomInOutAnim);
		this.popupWindow.setOutsideTouchable(true);
		this.popupWindow.setFocusable(true);
		this.popupWindow.setBackgroundDrawable(context
				.getResources().getDrawable(R.drawable.gray_stroke_shape));
		this.popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		this.popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Each dismissal closes the database and clears the reference; showPopup() reopens it.
		this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				dataManager.release();
				dataManager = null;
			}
		});
		
		loadProvinces();
		
		return this;
	}
	
	/**
	 * Does nothing before build(), or when the context is neither a BaseFragmentActivity nor a
	 * BaseActivity, since no root view is found to anchor the popup.
	 */
	public void showPopup() {
		if(popupWindow != null)
		{
			View rootView = null;
			if(context instanceof BaseFragmentActivity)
				rootView = ((BaseFragmentActivity)context).getContentView();
			else if(context instanceof BaseActivity)
				rootView = ((BaseActivity)context).getContentView();
			if(rootView != null)
			{
				// Reopens the database that the previous dismissal released.
				if(dataManager == null)
					dataManager = new RegionDatabase(context);
				popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
			}
		}
	}
	
	private Context context;
	private PopupWindow popupWindow;
	private View contentView;
	private PickerView provincePicker;
	private PickerView cityPicker;
	private PickerView districtPicker;

	private RegionDatabase dataManager;
	
	/**
	 * Current selections, kept across popup openings and written to the TextView as "province city
	 * district".
	 */
	private String province = "";
	private String city = "";
	private String district = "";
	
	private TextView targetView;
}
