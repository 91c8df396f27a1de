/*
 * Shows the details of an order passed in the intent under "BD_ORDER_DATA". onCreate reads the
 * order, builds a full-size FrameLayout with a fixed id and hands it to setView as the fragment
 * container. initFragments then shows OrderDetailFragment with that order. A result code of 102
 * from a launched screen closes this activity.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.FrameLayout;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.data.OrderData;
import cn.bribetec.mby.frames.fragments.OrderDetailFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import java.io.Serializable;

public class OrderDetailActivity extends UMBaseFragmentActivity {

	private OrderData orderData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		// Above Gingerbread the thread policy permits all operations, so StrictMode does not flag
		// disk or network calls on the main thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		readOrderData();
		FrameLayout layout = new FrameLayout(this);
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		layout.setId(R.id.fl_order_detail_content);
		this.setView(layout, R.id.fl_order_detail_content);
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

	private void readOrderData() {
		Bundle bd = getIntent().getExtras();
		Serializable ser = bd.getSerializable("BD_ORDER_DATA");
		// A missing extra leaves orderData null, and initFragments then shows no fragment.
		if (ser != null) {
			orderData = (OrderData)ser;
		}
	}

	@Override
	public void initFragments() {
		if (this.orderData != null) {
			this.showFragmentWithData(OrderDetailFragment.class, this.orderData);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 102){
			finish();
		}
	}
}
