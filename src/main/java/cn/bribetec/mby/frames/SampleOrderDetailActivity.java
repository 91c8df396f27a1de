/*
 * Shows one sample order passed in under "SAMPLEORDER_DETAIL". initViews fills the recipient,
 * phone and address and, for status 0 only, shows a cancel link. fillOrderDetail then fills the
 * status, number, time, shop name and one row per sample. The cancel link opens a confirm dialog
 * whose right button sends the cancel request, and on success the screen returns result 610 and
 * closes. The order is read once from the intent and nothing in this class reloads it.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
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
import cn.bribetec.mby.controls.RCImageView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.SampleData;
import cn.bribetec.mby.data.SampleOrderData;
import cn.bribetec.mby.dialog.TipDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

// 申请样品详情界面
public class SampleOrderDetailActivity extends UMBaseFragmentActivity {
	
	/**
	 * Read from the intent's extras; null when there are none.
	 */
	private SampleOrderData order;
	private ArrayList<View> productViews;	
	private PullToRefreshScrollView scrollView;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		
		setLayout(R.layout.fragment_sampleorder_detail, 0);
		
		initData();
		initViews();
		
		// Any exception while filling is printed, and the screen keeps whatever was filled before
		// it.
		try{
			fillOrderDetail(order);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		
		super.onDestroy();
	}

	@Override
	public void initFragments() { }

	// 初始化用数据
	private void initData() {		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			order = (SampleOrderData)bundle.getSerializable(
					"SAMPLEORDER_DETAIL");			
		}
		
		productViews = new ArrayList<View>();
		
		// 图片加载
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_loading)
				.showImageOnFail(R.drawable.img_error)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		imageLoader = ImageLoader.getInstance();
	}

	// 初始化视图
	private void initViews() {
		final TitleBar tb = (TitleBar)findViewById(R.id.tb_order_detail);
		tb.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			
			@Override
			public void onRightClick(View v, boolean rightBtn) {
			}
			
			@Override
			public void onLeftClick(View v) {
				finish();
			}
		});
		
		scrollView = (PullToRefreshScrollView)findViewById(R.id.ptr_sv_order_detail);
		// Only pulling from the top is allowed.
		scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		// Name and address get a resource prefix before the value; the phone is shown as is.
		String string = "";
		// 收件人
		TextView lblAddr = (TextView)findViewById(R.id.tv_order_detail_receiver);		
		string = getString(R.string.str_addr_name) + order.getRecipients();
		lblAddr.setText(string);
		
		// 电话
		lblAddr = (TextView)findViewById(R.id.tv_order_detail_phone);
		lblAddr.setText(order.getPhone());
		
		// 地址
		lblAddr = (TextView)findViewById(R.id.tv_order_detail_address);
		string = getString(R.string.str_addr_full) + order.getAddress();
		lblAddr.setText(string);		
		
		TextView cancel = (TextView)findViewById(R.id.tv_sample_cancel);
		// Only status 0 gets a working cancel link; any other status hides it and turns off its
		// clicks.
		if(order.getOrderStatus() == 0){
			cancel.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(new View.OnClickListener() {
						
				@Override
				public void onClick(View v) {
					if(!AppUtils.tryAcquireClick())
							return;
					
					showCancelDialog(order);
				}
			});
		}else{			
			cancel.setClickable(false);
			cancel.setVisibility(View.GONE);
		}
	}
	
	// 填充商品内容
	private void fillOrderDetail(SampleOrderData orderdata) {		
		// 订单状态
		TextView lblOrderNo = (TextView)findViewById(R.id.tv_order_status);
		// Each format string takes one argument: the status description, the order id or the order
		// date.
		String str = String.format(getString(R.string.str_order_status_fmt), orderdata.getOrderStatusDesc());
		lblOrderNo.setText(str);
		
		// 订单编号
		lblOrderNo = (TextView)findViewById(R.id.tv_order_no);
		str = String.format(getString(R.string.str_order_no_fmt), orderdata.getOrderId());
		lblOrderNo.setText(str);
		
		// 订单时间
		TextView lblOrderTime = (TextView)findViewById(R.id.tv_order_time);
		str = String.format(getString(R.string.str_order_time_fmt), orderdata.getOrderDate());
		lblOrderTime.setText(str);
		
		// 店铺名称
		TextView lblShopName = (TextView)findViewById(R.id.tv_order_shopname);
		lblShopName.setText(orderdata.getShopName());
		
		final LayoutInflater inflater = LayoutInflater.from(SampleOrderDetailActivity.this);
		final LinearLayout llOrderDetailInner = (LinearLayout)findViewById(R.id.ll_order_detail_inner);
		// Cleared first so that a repeat call shows only this order's rows.
		llOrderDetailInner.removeAllViews();
		productViews.clear();
		
		if(orderdata != null){			
			
			List<SampleData> products = orderdata.getSamples();
			for(int i=0; i< products.size(); i++){
				
	            final SampleData detail = products.get(i);						
				final UIRelativeLayout detailItem = (UIRelativeLayout) inflater.inflate(R.layout.item_sample_detail,
						llOrderDetailInner, false);
				
	            detailItem.getUIAttr().updateViewLayoutAttrs(detailItem);
	            // Keeps the inflated top and bottom padding but zeroes left and right.
	            detailItem.setPadding(0, detailItem.getPaddingTop(), 0, detailItem.getPaddingBottom());
				llOrderDetailInner.addView(detailItem);
							
				// 商品标题
	            TextView title = (TextView)detailItem.findViewById(R.id.tv_product_title);
	            title.setText(detail.getProName());
	            
	            // 商品数量
	        	TextView number = (TextView)detailItem.findViewById(R.id.tv_product_num);
	        	number.setText(detail.getNumber() + "");
	        	
	        	// 商品备注
	        	TextView remark = (TextView)detailItem.findViewById(R.id.tv_product_remark);
	        	remark.setText(detail.getRemark());
	        	
	        	// 商品图片
	            RCImageView imageView = (RCImageView)detailItem.findViewById(R.id.iv_product_preview);
	            // The same pixel radius goes to all four corners as a "|"-joined string, with
	            // white as the second argument; a radius of 8 gives "8|8|8|8".
	            int roundRadius = getResources().getDimensionPixelSize(R.dimen.normal_radius);
	     		imageView.setCornerRadii(roundRadius + "|" + roundRadius + "|" 
	     				+ roundRadius + "|" + roundRadius,
	     				getResources().getColor(R.color.white));
	    		String url = HttpModule.getProductSmallImageUrl(detail.getFileName());
	    		imageLoader.displayImage(url, imageView, imageOptions, AppUtils.getImageListener());
			}
		}
	}
	
	// 取消订单
	private void cancelOrder(SampleOrderData data) {
		String url = HttpModule.buildSampleOrderCancel(data.getOrderId());
		DataRequester dr = new DataRequester(url, new ApiClient.ApiCallback(){
			
			@Override
			public void onSuccess(int code, String msg, Object object) {	
				
				Toast.makeText(SampleOrderDetailActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
				setResult(610);
				SampleOrderDetailActivity.this.finish();
			} 
			
            @Override
			public void onDataError(int code, String info){
            	// 如果是系统级错误码，则处理它
            	if(AppUtils.showDialogForCode(SampleOrderDetailActivity.this, code, info))
            		return;
            	
            	Toast.makeText(SampleOrderDetailActivity.this, info, Toast.LENGTH_SHORT).show();
            }

			@Override
			public void onFailure(int status) {
				NavigationHelper.startNetErrorForResult(SampleOrderDetailActivity.this);
			}
        });
        
		dr.requestWhenOnline(this);
	}
	
	// 显示取消样品
	private void showCancelDialog(final SampleOrderData data) {		
		// Only the right button leads to cancelOrder; the left button's handler is empty.
		TipDialog tipDialog = new TipDialog(this, R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
			
			@Override
			public void onRightClick() {
				cancelOrder(data);
			}
			
			@Override
			public void onLeftClick() { }
		});
		
		tipDialog.setMessage(getString(R.string.str_sample_cancel_tip))
		.alignCenter()
		.setLeftText(getString(R.string.str_cancel_space))
		.setRightText(getString(R.string.str_ok_space))
		.show();
	}	
}
