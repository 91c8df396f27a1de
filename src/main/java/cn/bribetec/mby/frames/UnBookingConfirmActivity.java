/*
 * Confirms an unbooking order for goods picked on an earlier screen: the launching intent supplies
 * a detail id and the selected variety list, and the user session supplies a default delivery
 * address. Delivery style, delivery date-time and prepay option are each chosen through a bottom
 * popup or a dialog chain, which writes a visible label and a numeric code into fields. The submit
 * button checks those labels and the address, then submitOrder builds the request URL from
 * addressId, the date text, deliveryStyleId, the detail id and the variety list, and returns to
 * BookingActivity on success. Address picks come back through onActivityResult, which replaces
 * addressId.
 */
package cn.bribetec.mby.frames;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.PickerView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AddressData;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UnBookingConfirmActivity extends UMBaseActivity {
	
	/**
	 * The text of these three views is what the submit button checks; empty text counts as "not
	 * chosen yet".
	 */
	private TextView prePayView;
	private TextView deliveryDateView;
	private TextView deliveryStyleView;
	
	/**
	 * Filled from the prepay popup; initPrePay starts them at 0 and 1.
	 */
	private int tradeType;
	private int payType;
	/**
	 * Set to -1 in initDeliveryStyle until a style is picked from the popup.
	 */
	private int deliveryStyleId;
	/**
	 * 0 means no address id. Submit rejects the order only when this is 0 and address is also
	 * null.
	 */
	private long addressId;
	
	private AddressData address;
	/**
	 * Stays 0 when the intent has no extras, because the bundle is never read in that case.
	 */
	private long unbookingDetailId;
	//已选择商品信息
	private ArrayList<BaseData> varietyList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		
		this.setContentView(R.layout.activity_unbooking_confirm);
		
		// Must run before initViews, because initViews calls refreshAddressView with the address
		// loaded here.
		readIntentData();
		initViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on resultCode, not requestCode. Code 201 brings a serialized AddressData
		// and also redraws the address block. Code 501 brings only a store id, so only addressId
		// changes. Any other code, or a result without extras, returns early and leaves addressId
		// as it was.
		super.onActivityResult(requestCode, resultCode, data);
		
		long newAddressId;
		switch(resultCode){
		case 201:
			if(data==null || data.getExtras()==null) return;
			address = (AddressData) data.getExtras().getSerializable("ADDRESS_SELECT");
			refreshAddressView(address, false);
			
			newAddressId = address.getAddressId();
			break;
		case 501:
			if(data==null || data.getExtras()==null) return;
			newAddressId = data.getLongExtra("STORE_SELECT_ID", 0);
			break;
		default:
			return;
		}
		
		// Reached only from the two handled cases, each of which has set newAddressId.
		addressId = newAddressId;
	}
	
	private void readIntentData() {
		Bundle bundle = getIntent().getExtras();
		if(null != bundle){
			unbookingDetailId= bundle.getLong("STR_UNBOOKING_DETAIL_ID");
			// Stays null if the key is absent; it is passed as-is to the URL builder in
			// submitOrder.
			varietyList = (ArrayList<BaseData>) bundle.getSerializable("STR_VARIETY_SELECT_ALL");
		}
		
		address = UserSession.getInstance().getDefaultAddress(true);
		// Falls back to 0 when the session has no default address, which is the value the submit
		// check looks for.
		addressId = (null!=address)?address.getAddressId():0;
	}

	private void initViews(){
		
		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_new_shop_order);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			@Override
	    	public void onLeftClick(View v) {
	    		finish();
			}
			@Override
	    	public void onRightClick(View v, boolean checked) {
			}
	    });
		
		// Each init sets its starting code values and attaches its listeners. Passing true to
		// refreshAddressView attaches the address click listeners once; the later call from
		// onActivityResult passes false, so it does not add them again.
		initDeliveryStyle();
		initDeliveryDate();
		initPrePay();
		initSubmitButton();
		refreshAddressView(address, true);
	}
	
	private void initDeliveryStyle()
	{
		deliveryStyleView = (TextView) findViewById(R.id.et_deli_style_id);
		deliveryStyleId = -1;
		deliveryStyleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeliveryStylePopup();
			}
		});
	}
	
	private void showDeliveryStylePopup() {
		final View popupView = getLayoutInflater().inflate(R.layout.popup_delivery_type, null);
		
		// The popup is created focusable (last argument true), so it takes touch input while it is
		// shown.
		final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		
		View btn = popupView.findViewById(R.id.btn_opts_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap is ignored when AppUtils.tryAcquireClick() returns false.
				if( ! AppUtils.tryAcquireClick()) return;
				
				// The picker is looked up again inside the handler so that the selection is read
				// at tap time.
				PickerView pickView = (PickerView) popupView.findViewById(R.id.pv_delivery_types);
				deliveryStyleView.setText(pickView.getSelected());
				
				// The code is derived from the label text, not the picker index, so it depends on
				// getDeliveryCode recognizing the strings that getDeliveryText produced below.
				deliveryStyleId = AppUtils.getDeliveryCode(popupView.getContext(),pickView.getSelected());
				
				popupWindow.dismiss();
			}
		});
		PickerView pickView = (PickerView) popupView.findViewById(R.id.pv_delivery_types);
		List<String> types = new ArrayList<String>();
		types.add(AppUtils.getDeliveryText(popupView.getContext(),1));
		types.add(AppUtils.getDeliveryText(popupView.getContext(),2));
		types.add(AppUtils.getDeliveryText(popupView.getContext(),3));
		pickView.setData(types);
		// Preselects the first entry, the text for delivery code 1.
		pickView.setSelected(0);
		
		popupWindow.setAnimationStyle(R.style.BottomInOutAnim);
		popupWindow.setOutsideTouchable(true);//点击外部,关闭popup
		// A background drawable is set so that touches outside the popup dismiss it on older
		// platform versions.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.theme_s_shape));
		popupWindow.showAtLocation(getContentView(), Gravity.BOTTOM, 0, 0);
	}
	
	private void initDeliveryDate(){
		deliveryDateView = (TextView) findViewById(R.id.tv_delivery_date);
		// With typing disabled, the field can only be filled through the date and time dialogs.
		AppUtils.disableTextInput(deliveryDateView);
		// The dialog opens on focus gain as well as on click, so it appears whether a tap arrives
		// as a focus change or as a click.
		deliveryDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					showDatePicker();
				}
			}
		});
		deliveryDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
	}
	
	private void showDatePicker()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Calendar c=Calendar.getInstance();  
		final DatePicker datePicker=new DatePicker(this);
		// Starts at today; no listener is needed because the values are read when the positive
		// button is pressed.
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),null);
		builder.setTitle(R.string.select_date).setView(datePicker)
		.setPositiveButton(R.string.str_reg_next_step, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// DatePicker months are zero-based, hence +1. For example, month index 2 and day 5
				// give "-03-05" after the year.
				String date = String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth()+1, datePicker.getDayOfMonth());
				// Nothing is written to the field yet; cancelling either dialog leaves the
				// previous text in place.
				showTimePicker(date);
				
				hideKeyboard();
			}
		}).create().show();
	}
	
	private void showTimePicker(final String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Calendar c=Calendar.getInstance();  
		final TimePicker timePicker=new TimePicker(this);
		timePicker.setIs24HourView(true);
		//set to current time
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		builder.setTitle(title).setView(timePicker)
		.setPositiveButton(R.string.str_ok_space, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String time=String.format("%02d:%02d",timePicker.getCurrentHour(),timePicker.getCurrentMinute());
				// Produces "date HH:mm", for example the date string plus " 09:07". This combined
				// text is exactly what submitOrder sends as the delivery date.
				deliveryDateView.setText(title+" "+time);
			}
		}).create().show();
	}
	
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
        if (imm != null){  
            // Uses the decor view's window token, so the keyboard is hidden for the whole window
            // rather than for one field.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);  
        } 
	}
	
	private void initPrePay()
	{
		prePayView = (TextView) findViewById(R.id.tv_pre_pay_select);
		// Starting codes that stay in effect until a prepay option is confirmed in the popup.
		payType = 1;
		tradeType = 0;
		
		prePayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrePayPopup();
			}
		});
	}
	
	private void showPrePayPopup() {
		final View popupView = getLayoutInflater().inflate(R.layout.popup_prepay_type, null);
		
		final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		
		View btn = popupView.findViewById(R.id.btn_prepay_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( ! AppUtils.tryAcquireClick()) return;
				
				PickerView pickView = (PickerView) popupView.findViewById(R.id.pv_prepay_types);
				prePayView.setText(pickView.getSelected());
				
				// Both codes are looked up from the same label, so one picker choice sets channel
				// and method together.
				tradeType = AppUtils.getPayChannelCode(popupView.getContext(),pickView.getSelected());
				payType = AppUtils.getPayMethodCode(popupView.getContext(),pickView.getSelected());
				
				System.out.println("tradeType:--"+tradeType+"--payType:--"+payType+"--支付文字:--"+prePayView.getText().toString());
				popupWindow.dismiss();
			}
		});
		PickerView pickView = (PickerView) popupView.findViewById(R.id.pv_prepay_types);
		List<String> types = new ArrayList<String>();
		// BL flag 1 gets a third option (prepay type 3); every other account sees only 4
		// and 1. This list has no setSelected call.
		if(UserSession.getInstance().getIsBl(true) == 1)
		{
			// Every account gets prepay types 4 and 1 in this order, so index 0 shows the same
			// option in both branches.
			types.add(AppUtils.getPrepayTypeText(popupView.getContext(),4));
			types.add(AppUtils.getPrepayTypeText(popupView.getContext(),1));
			types.add(AppUtils.getPrepayTypeText(popupView.getContext(),3));
		}
		else
		{
			types.add(AppUtils.getPrepayTypeText(popupView.getContext(),4));
			types.add(AppUtils.getPrepayTypeText(popupView.getContext(),1));
		}
		pickView.setData(types);
		
		popupWindow.setAnimationStyle(R.style.BottomInOutAnim);
		popupWindow.setOutsideTouchable(true);//点击外部,关闭popup
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.theme_s_shape));
		popupWindow.showAtLocation(getContentView(), Gravity.BOTTOM, 0, 0);
	}
	
	private void initSubmitButton() {
		Button btn = (Button) findViewById(R.id.btn_preorder_cfm_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( ! AppUtils.tryAcquireClick())return;

				// Checks are made in this order, and the first failure shows its own toast and
				// stops. The style is checked by its label rather than by deliveryStyleId.
				if (deliveryStyleView.getText().toString().equals("")) {
					Toast.makeText(UnBookingConfirmActivity.this, R.string.PLZ_SELECT_DELIVERY, Toast.LENGTH_SHORT).show();
					return;
				}
				if(deliveryDateView.getText().toString().equals(""))
				{
					Toast.makeText(UnBookingConfirmActivity.this, R.string.PLZ_INPUT_DELIVERY_DATE, Toast.LENGTH_SHORT).show();
					return;
				}
				if(prePayView.getText().toString().equals(""))
				{
					Toast.makeText(UnBookingConfirmActivity.this, R.string.PLZ_SELECT_PREPAY, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Either an address object or a nonzero id is enough, so a store id returned with
				// code 501 passes this check.
				if (address == null && addressId == 0) {
					Toast.makeText(UnBookingConfirmActivity.this, R.string.PLZ_ADD_ADDRESS, Toast.LENGTH_SHORT).show();
					return;
				}
				submitOrder();
			}
		});
	}
	
	private void submitOrder() {
		// The loading dialog is dismissed in each of the four callbacks below.
		final LoadingDialog dialog = LoadingDialog.create(this);
		dialog.show();
		
		String url=HttpModule.buildBookingOrder(addressId, deliveryDateView.getText().toString(), deliveryStyleId, unbookingDetailId, varietyList);

		DataRequester requester = new DataRequester(url, new ApiClient.SimpleApiCallback() {
			@Override
			public void onAuthFailed() {
				dialog.dismiss();
			}
			@Override
			public void onFailure(int code) {
				dialog.dismiss();
				// A transport failure opens the network error screen for a result; a data error
				// instead goes to the code-specific dialog or a toast.
				NavigationHelper.startNetErrorForResult(UnBookingConfirmActivity.this);
			}
			
			@Override
			public void onDataError(int code, String message) {
				dialog.dismiss();
				// The server message is shown only when showDialogForCode returns false.
				if ( ! AppUtils.showDialogForCode(UnBookingConfirmActivity.this,code,message)) {
					Toast.makeText(UnBookingConfirmActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSuccess(int code, String message, Object data) {
				dialog.dismiss();

				Toast.makeText(UnBookingConfirmActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent(UnBookingConfirmActivity.this,BookingActivity.class);
				// With CLEAR_TOP plus SINGLE_TOP, an existing BookingActivity in the task is
				// brought forward with everything above it, including this screen, closed, and it
				// receives the intent instead of being recreated.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		requester.requestWhenOnline(this);
	}
	
	private void openAddressSelect() {
		Intent intent = new Intent(UnBookingConfirmActivity.this,AddressActivity.class);
		Bundle bundle = new Bundle();
		// Opens the address list in no-edit mode with request code 200; the pick comes back by
		// result code in onActivityResult.
		bundle.putBoolean("ADDRESS_NOEDIT", true);
		intent.putExtras(bundle);
		startActivityForResult(intent,200);
		
	}
	
	private void refreshAddressView(AddressData addr, boolean addEvent) {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_order_cfg_addr_mgr);
		TextView check = (TextView) rl.findViewById(R.id.tv_order_cfm_addr_change);
		Button addr_add = (Button) rl.findViewById(R.id.btn_order_cfm_add_addr);
		LinearLayout addr_show = (LinearLayout) rl.findViewById(R.id.ll_order_cfm_addr);
		
		// Only the first call, from initViews, attaches listeners. The whole row and the add
		// button share one listener, which is guarded against repeated taps.
		if(addEvent) {
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( ! AppUtils.tryAcquireClick()) return;
					openAddressSelect();
				}
	        };
	        rl.setOnClickListener(listener);
	        addr_add.setOnClickListener(listener);
        }
        
		// With no address given, the session default is read again. If there is still none, the
		// change label is hidden but keeps its space (INVISIBLE), the add button is shown and the
		// address block is removed from layout.
		if (addr == null) {
			
			addr = UserSession.getInstance().getDefaultAddress(true);
				
			if(addr == null) {
				check.setVisibility(View.INVISIBLE);
				addr_add.setVisibility(View.VISIBLE);
				addr_show.setVisibility(View.GONE);
			}
		} else {
			check.setVisibility(View.VISIBLE);
			addr_add.setVisibility(View.GONE);
			addr_show.setVisibility(View.VISIBLE);
			
			// Each row puts its label in the default color and its value in the theme color. For
			// example, with a 3-character label and a 4-character name, sp has length 7 and the
			// span covers indices 3 to 7.
			int color = getResources().getColor(R.color.theme_color1);
			TextView tv = null;
			String str = null;
			
			SpannableString sp = null;
			tv = (TextView) addr_show.findViewById(R.id.tv_order_cfm_address_name);
			str = getResources().getString(R.string.str_addr_name);
			sp = new SpannableString(str + addr.getName());
			// EXCLUSIVE_EXCLUSIVE means the color span does not spread to text inserted at either
			// of its edges.
			sp.setSpan(new ForegroundColorSpan(color), str.length(),sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(sp);
			
			tv = (TextView) addr_show.findViewById(R.id.tv_order_cfm_address_phone);
			str = getResources().getString(R.string.str_addr_phone);
			sp = new SpannableString(str + addr.getPhone());
			sp.setSpan(new ForegroundColorSpan(color), str.length(),sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(sp);
			
			tv = (TextView) addr_show.findViewById(R.id.tv_order_cfm_address_full);
			str = getResources().getString(R.string.str_addr_full);
			sp = new SpannableString(str + addr.getFullAddress());
			sp.setSpan(new ForegroundColorSpan(color), str.length(),sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(sp);
		}
	}
}
