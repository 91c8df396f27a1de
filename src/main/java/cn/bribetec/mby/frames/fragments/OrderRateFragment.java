/*
 * Rates an order: star ratings for delivery and service, plus one rating view for each order line
 * not yet commented. onCreateView loads the order from fragment data and builds the views. The
 * submit button runs submitRate, which validates the stars, checks hasRatedItem, builds the JSON
 * with buildRateJson and posts it. An order that is already commented skips the star ratings and
 * posts only product comments, to a different endpoint.
 */
package cn.bribetec.mby.frames.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.OrderRateView;
import cn.bribetec.mby.controls.StarRateView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.OrderData;
import cn.bribetec.mby.data.OrderDetailData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderRateFragment extends UMBaseFragment {
	
	private StarRateView deliveryRate;
	private StarRateView serviceRate;
	private OrderData order;
	private List<OrderRateView> rateItems = new ArrayList<OrderRateView>();
	private boolean productRateValid = true;
	
	public OrderRateFragment() {
		// The fragment is marked to be discarded when the user leaves it.
		setDiscardOnLeave(true);
	}
	
	/**
	 * If no data was passed, order stays null and initViews adds no rating rows.
	 */
	private void loadOrder() {
		if (getData() != null) {
			order = (OrderData) getData();
		}
	}
	
	private void initViews() {
		TitleBar titleBar = (TitleBar) findChildView(R.id.tb_order_rate);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			@Override
			public void onLeftClick(View v) {
				BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
				activity.showFragment(OrderDetailFragment.class);
			}
			
			@Override
			public void onRightClick(View v, boolean isDown) {}
		});
		
		LinearLayout llRateContent = (LinearLayout) findChildView(R.id.ll_order_rate_content);
		
		rateItems.clear();
		if (order != null) {
			List<OrderDetailData> details = order.getOrderDetail();
			int index = 0;
			for (OrderDetailData detail : details) {
				if (detail.isCommented()) continue;
				
				OrderRateView rateView = new OrderRateView(getActivity());
				rateView.setTag(detail);
				rateView.setProImageResource(detail.getFileName());
				// The running index inserts the rating views at the top of the content layout,
				// keeping order-line order ahead of any children the layout already has.
				llRateContent.addView(rateView, index++);
				rateItems.add(rateView);
			}
		}
		
		deliveryRate = (StarRateView) findChildView(R.id.srv_delivery);
		serviceRate = (StarRateView) findChildView(R.id.srv_service);
		
		// An already commented order hides the delivery and service rating block, since those
		// scores are not sent again.
		if (order != null && order.isCommented()) {
			findChildView(R.id.ll_order_rate).setVisibility(View.GONE);
		}
		
		findChildView(R.id.tv_order_rate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppUtils.tryAcquireClick()) return;
				submitRate();
			}
		});
	}
	
	private void submitRate() {
		// Both star ratings must be above zero only when the order has not been commented yet.
		if (!order.isCommented() && (deliveryRate.getRate() <= 0 || serviceRate.getRate() <= 0)) {
			Toast.makeText(getActivity(), R.string.str_rate_invalid2, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// With nothing to send, the user is taken back to the order detail screen without a
		// request.
		if (!hasRatedItem()) {
			BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
			activity.showFragment(OrderDetailFragment.class);
			return;
		}
		
		JSONObject jsonObj = buildRateJson();
		String url = HttpModule.buildOrderComment(jsonObj);
		// Already commented orders post to the product comment URL instead of the order comment
		// URL.
		if (order.isCommented()) {
			url = HttpModule.buildProductComment(jsonObj);
		}
		
		new DataRequester(url, new ApiClient.ApiCallback() {
			@Override
			public void onFailure(int code) {
				// The activity is checked in each callback because the response can arrive after
				// the fragment has left its activity.
				if (getActivity() == null) return;
				NavigationHelper.startNetErrorForResult(getActivity());
			}

			@Override
			public void onDataError(int code, String msg) {
				if (getActivity() == null) return;
				if (AppUtils.showDialogForCode(getActivity(), code, msg)) return;
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String msg, Object data) {
				// productRateValid is set by buildRateJson for each submit. A success uses the
				// second message when that submit left out an incomplete row.
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), productRateValid ? R.string.str_rate_success1 : R.string.str_rate_success2, Toast.LENGTH_SHORT).show();
				BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
				activity.sendDataToFragment(OrderDetailFragment.class, true);
				activity.showFragmentReplace(OrderDetailFragment.class, true);
			}
		}).requestWhenOnline(getActivity());
	}
	
	/**
	 * Always true for an uncommented order. For a commented order it is true only if at least one
	 * rating view is complete: with views incomplete, complete, it returns true at the second.
	 */
	private boolean hasRatedItem() {
		if (order.isCommented()) {
			for (OrderRateView rateView : rateItems) {
				if (rateView.isComplete()) return true;
			}
			return false;
		}
		return true;
	}
	
	private JSONObject buildRateJson() {
		JSONObject jsonObj = new JSONObject();
		// Reset on each build so the flag reflects only the current submit.
		productRateValid = true;
		try {
			jsonObj.put("token", UserSession.getInstance().getToken(true));
			jsonObj.put("orderid", order.getOrderId());
			if (!order.isCommented()) {
				jsonObj.put("deliveryScore", deliveryRate.getRate());
				jsonObj.put("serviceScore", serviceRate.getRate());
			}
			
			JSONArray commentArray = new JSONArray();
			for (OrderRateView rateView : rateItems) {
				// Incomplete rows are left out of the products array, and productRateValid is
				// cleared.
				if (rateView.isComplete()) {
					OrderDetailData orderDetail = (OrderDetailData) rateView.getTag();
					JSONObject commentObj = new JSONObject();
					commentObj.put("proid", orderDetail.getProId());
					commentObj.put("sysid", orderDetail.getSysId());
					commentObj.put("remark", rateView.getRateContent());
					commentObj.put("describeScore", rateView.getRate());
					commentArray.put(commentObj);
				} else {
					productRateValid = false;
				}
			}
			jsonObj.put("products", commentArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateView(R.layout.fragment_order_rate);
		
		loadOrder();
		
		initViews();
		
		return getRootView();
	}

}
