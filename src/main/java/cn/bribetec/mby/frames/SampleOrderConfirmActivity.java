/*
 * Confirms a sample request before it is submitted. The samples passed in under
 * "SAMPLEORDER_CONFIRM" go to the server to be grouped into shops, and showShops draws each shop
 * and its products. initData starts that request before initViews runs, so the list appears only
 * when the request succeeds. address and addressId start from the session's default address and
 * are replaced by results from the picker this screen opens. The OK button checks both fields and
 * then submitOrder sends shops with addressId; on success the screen returns result 301, closes
 * and opens SamplesActivity.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AddressData;
import cn.bribetec.mby.data.SampleData;
import cn.bribetec.mby.data.SampleOrderShopData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 申请样品确认界面
public class SampleOrderConfirmActivity extends UMBaseFragmentActivity {
	
	/**
	 * Samples from the launching intent; stays null when there are no extras, and is used both to
	 * build the shop request URL and in each shop's JSON import.
	 */
	private ArrayList<SampleData> selectedSamples;
	/**
	 * Filled only by a successful shop request; an empty list blocks the OK button, and it is the
	 * list submitOrder sends.
	 */
	private ArrayList<SampleOrderShopData> shops;
	private LinearLayout shopsContainer;
	/**
	 * Reassigned for every shop in showShops, so after the loop it points at the last shop's
	 * product list.
	 */
	private LinearLayout productsContainer;
	/**
	 * Address currently shown; null when the user has no default address and none has been picked.
	 */
	private AddressData address;
	
	/**
	 * Id sent with the order; 0 means none, and the OK check refuses only when this is 0 and
	 * address is also null.
	 */
	private long addressId;	
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	
	/**
	 * Dispatches on resultCode, not requestCode, so any activity started from here that returns
	 * 201 or 501 changes the address state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(resultCode){
			case 201:
				if(data != null && data.getExtras() != null){				
					address = (AddressData)data.getExtras().getSerializable("ADDRESS_SELECT");
					// Passing init false refreshes the labels without binding the picker listeners
					// a second time.
					updateAddressView(address, false);
					addressId = address.getAddressId();
				}
				break;	
			case 501:
				if(data != null && data.getExtras() != null){				
					// Only addressId changes here, and it falls back to 0 when the extra is
					// absent. address and its view keep their earlier value, and the OK check
					// also accepts this id.
					long id = data.getLongExtra("STORE_SELECT_ID", 0);
					addressId = id;
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Paired with removeActivity in onDestroy.
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		
		setContentView(R.layout.activity_order_confirm);
	
		// initData must run first: it sets the address that initViews hands to updateAddressView,
		// and starts the shop request whose success fills the layout set just above.
		initData();
		initViews();		
	}
	
	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		
		super.onDestroy();
	}

	@Override
	public void initFragments() {
	}

	// 初始化用数据
	private void initData() {
		// Without extras selectedSamples stays null and is still handed to the request builder.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			selectedSamples = (ArrayList<SampleData>)bundle.getSerializable(
					"SAMPLEORDER_CONFIRM");
		}
		
		// 数据初始化
		shops = new ArrayList<SampleOrderShopData>();
		// The request is asynchronous; showShops runs only from its success callback, by which
		// time initViews has finished.
		loadShops();
		// Returns null for a user with no default address, which leaves addressId at 0.
		address = UserSession.getInstance().getDefaultAddress(true);
		addressId = address != null ? address.getAddressId() : 0L;

		// 图片加载
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_loading)
				.showImageOnFail(R.drawable.img_error)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		imageLoader = ImageLoader.getInstance();
	}
	
	// 加载店铺
	private void loadShops(){
		// Each of the four callbacks dismisses this dialog, so it closes however the request ends.
		final LoadingDialog loading = LoadingDialog.create(this);
		loading.show();
		String url = HttpModule.buildSampleOrderShop(selectedSamples);
		DataRequester sr = new DataRequester(url, new ApiClient.SimpleApiCallback(){

			@Override
			public void onSuccess(int code, String msg, Object object) {
				loading.dismiss();

				try{
					JSONObject result = (JSONObject)object;
					// Each shopids entry is parsed together with selectedSamples. showShops runs
					// only after all entries parse, and a JSON error empties shops again with
					// nothing shown.
					JSONArray shopids = result.getJSONArray("shopids");
					for(int i = 0; i < shopids.length(); i ++){
						SampleOrderShopData shop = new SampleOrderShopData();
						shop.ImportDataFromJSON(shopids.getJSONObject(i), selectedSamples);
						shops.add(shop);
					}
					
					showShops();				
				}catch(Exception e){
					shops.clear();
					e.printStackTrace();
				}
				
			}

			@Override
			public void onDataError(int code, String msg) {
				loading.dismiss();
				
				// When showDialogForCode returns true it has dealt with the code and the toast is
				// skipped.
				if(AppUtils.showDialogForCode(SampleOrderConfirmActivity.this, code, msg))
					return;				
				
				Toast.makeText(SampleOrderConfirmActivity.this, msg, Toast.LENGTH_SHORT).show();			
			}

			@Override
			public void onAuthFailed() {
				loading.dismiss();
			}

			@Override
			public void onFailure(int status) {
				loading.dismiss();
				// After a network failure shops stays empty, so pressing OK shows the
				// empty-product toast.
				NavigationHelper.startNetErrorForResult(SampleOrderConfirmActivity.this);
			}

		});
		
		sr.requestWhenOnline(this);
	}
	
	// 初始化视图
	private void initViews() {
		final TitleBar tb = (TitleBar)findViewById(R.id.tb_order_confirm);
		tb.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			
			@Override
			public void onRightClick(View v, boolean rightBtn) {
			}
			
			@Override
			public void onLeftClick(View v) {
				finish();
			}
		});
		
		// init true binds the picker listeners once; later calls from onActivityResult pass false.
		updateAddressView(address, true);
		
		bindOkButton();
	}
	
	// 显示店铺
	private void showShops(){
		 shopsContainer =  (LinearLayout)findViewById(R.id.ll_order_shops);
	     final LayoutInflater inflate = LayoutInflater.from(SampleOrderConfirmActivity.this);

	     if(shopsContainer != null){
	    	 for(int j = 0; j < shops.size(); j ++){
	    		 // Inflated with no parent; it is attached only by the addView at the end of this
	    		 // loop.
	    		 View view = inflate.inflate(R.layout.item_sampleorder_shop, null);
	    		 final SampleOrderShopData shopData = shops.get(j); 		
	    		 view.setTag(shopData);
	    	
	  		   	productsContainer = (LinearLayout)view.findViewById(R.id.ll_order_cfm_products);  		    
	  		   	final LayoutInflater mInflater = LayoutInflater.from(view.getContext());
				// Rows come from each shop's getOptionProducts, not directly from selectedSamples.
				final List<SampleData> products = shopData.getOptionProducts();			
				for(int i=0; i< products.size(); i++){
					
		            final SampleData detail = products.get(i);
		            
		            // Inflated against shopsContainer only to get layout params (attach false),
		            // then added to this shop's own productsContainer.
		            final UIRelativeLayout detailItem = (UIRelativeLayout) inflate.inflate(
		            		    R.layout.item_sample_orders, shopsContainer, false);
	
		            detailItem.getUIAttr().updateViewLayoutAttrs(detailItem);
		            productsContainer.addView(detailItem);		            
		            
		            // 商品标题
		            TextView title = (TextView)detailItem.findViewById(R.id.tv_product_title);           
		            title.setText(detail.getProName());
		            
		            // 商品数量
		        	TextView number = (TextView)detailItem.findViewById(R.id.tv_product_num);
		        	// Appending an empty string turns the count into text; setText with an int
		        	// would be read as a resource id.
		        	number.setText(detail.getNumber() + "");
		        	
		        	// 商品备注
		        	TextView remark = (TextView)detailItem.findViewById(R.id.tv_product_remark);
		        	remark.setText(detail.getRemark());
		        	
		        	// 商品图片
		            RoundAngleImageView imageView = (RoundAngleImageView)detailItem.findViewById(R.id.iv_product_preview);
		    		String url = HttpModule.getProductSmallImageUrl(detail.getFileName());
		    		imageLoader.displayImage(url, imageView, imageOptions, AppUtils.getImageListener());

		    		// detail is final per iteration, so each image opens its own row's product.
		    		imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							NavigationHelper.openProductWithoutExtras(SampleOrderConfirmActivity.this, detail, true);						
						}
					});
				}   
				
				TextView shopname = (TextView)view.findViewById(R.id.tv_order_shopname);
				shopname.setText(shopData.GetShopName());
				
				shopsContainer.addView(view);
	    	 }	    	  
	     }
	}

	// 绑定确定按钮
	private void bindOkButton() {
		final Button ok = (Button)this.findViewById(R.id.btn_order_cfm_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When tryAcquireClick returns false the tap is ignored, which stops repeated
				// submits.
				if(!AppUtils.tryAcquireClick())
					return;
				
				// shops is never null after initData, so in practice this rejects an empty list,
				// as before the shop request returns or after it fails.
				if(shops == null || shops.size() <= 0){					
					Toast.makeText(SampleOrderConfirmActivity.this, R.string.PRODUCT_EMPTY, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Example: no default address and nothing picked leaves address null and addressId
				// 0, so the user is asked to add an address.
				if(address == null && addressId == 0){					
					Toast.makeText(SampleOrderConfirmActivity.this, R.string.PLZ_ADD_ADDRESS, Toast.LENGTH_SHORT).show();
					return;
				}
							
				submitOrder();
			}
		});
	}

	// 更新收件人信息界面
	private void updateAddressView(AddressData address, boolean init){
		final RelativeLayout rlAddr = (RelativeLayout)findViewById(R.id.rl_order_cfg_addr_mgr);		
		final TextView change = (TextView)rlAddr.findViewById(R.id.tv_order_cfm_addr_change);
		final Button addBtn = (Button)rlAddr.findViewById(R.id.btn_order_cfm_add_addr);
		final LinearLayout ll_order_cfm_addr = (LinearLayout)rlAddr.findViewById(R.id.ll_order_cfm_addr);
		
		// The whole address row and the add button open the same picker.
		if(init){
			View.OnClickListener click = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(!AppUtils.tryAcquireClick())
						return;
					
					openAddressPicker();
				}
			};		
			rlAddr.setOnClickListener(click);
			addBtn.setOnClickListener(click);
		}		

		// With no address the add button is shown only if the session still has no default
		// address; otherwise the views keep their current state.
		if(address == null){
			// 没有默认地址时显示添加按钮
			if(UserSession.getInstance().getDefaultAddress(true) == null){
				addBtn.setVisibility(View.VISIBLE);
				change.setVisibility(View.INVISIBLE);
				ll_order_cfm_addr.setVisibility(View.GONE);
			}
			return;
		}
		
		change.setVisibility(View.VISIBLE);
		addBtn.setVisibility(View.GONE);
		ll_order_cfm_addr.setVisibility(View.VISIBLE);
		
		// 更新收件人姓名
		int color = getResources().getColor(R.color.theme_color1);
		TextView tv_order_cfm_address_name = (TextView)ll_order_cfm_addr.findViewById(R.id.tv_order_cfm_address_name);
		String strName = getResources().getString(R.string.str_addr_name);
		SpannableString spNameStr = new SpannableString(strName + address.getName());			
		spNameStr.setSpan(new ForegroundColorSpan(color), 
				strName.length(), spNameStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
		tv_order_cfm_address_name.setText(spNameStr);
		
		// 更新收件人电话
		TextView tv_order_cfm_address_phone = (TextView)ll_order_cfm_addr.findViewById(R.id.tv_order_cfm_address_phone);
		String strPhone = getResources().getString(R.string.str_addr_phone);
		SpannableString spPhoneStr = new SpannableString(strPhone + address.getPhone());			
		spPhoneStr.setSpan(new ForegroundColorSpan(color), 
				strPhone.length(), spPhoneStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
		tv_order_cfm_address_phone.setText(spPhoneStr);
		
		// 更新收件人地址
		TextView tv_order_cfm_address_full = (TextView)ll_order_cfm_addr.findViewById(R.id.tv_order_cfm_address_full);
		String strAddr = getResources().getString(R.string.str_addr_full);
		SpannableString spAddrStr = new SpannableString(strAddr + address.getFullAddress());			
		spAddrStr.setSpan(new ForegroundColorSpan(color), 
				strAddr.length(), spAddrStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
		tv_order_cfm_address_full.setText(spAddrStr);
	}

	// 打开收件人选择界面
	private void openAddressPicker() {
		// ADDRESS_NOEDIT true is passed to AddressActivity; request code 200 is never checked,
		// because onActivityResult switches on the result code.
		Intent intent = new Intent(this, AddressActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("ADDRESS_NOEDIT", true);
		intent.putExtras(bundle);
		startActivityForResult(intent, 200);
	}

	// 提交订单
	private void submitOrder() {
		final LoadingDialog loading = LoadingDialog.create(this);
		loading.show();
        // The shop list and address id are both encoded into the request URL by
        // buildSampleOrderCreate.
        String url = HttpModule.buildSampleOrderCreate(shops, addressId);
        DataRequester dr = new DataRequester(url, new ApiClient.SimpleApiCallback(){
						
			@Override
			public void onSuccess(int code, String msg, Object object) {							
			
				loading.dismiss();
				Toast.makeText(SampleOrderConfirmActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
				
				// The result is set before finish so the caller receives 301.
				setResult(301);
				SampleOrderConfirmActivity.this.finish();
				// finish does not end this callback, so SamplesActivity is still started after it.
				SampleOrderConfirmActivity.this.startActivity(
						new Intent(SampleOrderConfirmActivity.this, SamplesActivity.class));
            } 
			
            @Override
			public void onDataError(int code, String info){
            	loading.dismiss();
            	
            	// 如果是系统级错误码，则处理它
            	if(AppUtils.showDialogForCode(SampleOrderConfirmActivity.this, code, info))
            		return;
            	
            	Toast.makeText(SampleOrderConfirmActivity.this, info, Toast.LENGTH_SHORT).show();
            }
            
            @Override
			public void onAuthFailed() {
            	// An auth failure only closes the dialog; shops and the address are kept for
            	// another try.
            	loading.dismiss();
            }

			@Override
			public void onFailure(int status) {
				loading.dismiss();
				NavigationHelper.startNetErrorForResult(SampleOrderConfirmActivity.this);
			}
        });
        
        dr.requestWhenOnline(this);
	}
	
}
