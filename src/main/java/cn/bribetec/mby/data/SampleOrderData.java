/*
 * Holds a sample order: id, date, status code and label, recipient contact details, shop name and
 * its list of samples. The JSON constructor maps server keys to fields (sampleid, type, cusname,
 * tel and so on) and builds one SampleData for each object in orderdetail. copyValue overwrites
 * this order with another order's values and rebuilds the sample list from copies, so the two
 * orders do not share SampleData items.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SampleOrderData implements Serializable{
	
	private long mOrderId;
	private String mOrderDate;
	private int mOrderStatus;
	private String mOrderStatusDesc;
	
	private String mRecipients;
	private String mPhone;
	private String mAddress;

	private String mShopName;              // 所属门店
	private List<SampleData> mSamples;
	
	public SampleOrderData(){
		mSamples = new ArrayList<SampleData>();
	}
	
	public SampleOrderData(JSONObject jsonObject) {

		// The list is created before parsing, so it exists even when orderdetail is missing or is
		// not an array.
		mSamples = new ArrayList<SampleData>();
		
		setOrderId(jsonObject.optLong("sampleid", 0));
		setOrderDate(jsonObject.optString("orderdate", ""));
		setOrderStatus(jsonObject.optInt("type", 0));
		setOrderStatusDesc(jsonObject.optString("orderTypeName", ""));

		setRecipients(jsonObject.optString("cusname", ""));
		setPhone(jsonObject.optString("tel", ""));
		setAddress(jsonObject.optString("address", ""));
		setShopName(jsonObject.optString("shopname", ""));
		
		JSONArray jsonArray = jsonObject.optJSONArray("orderdetail");
		if (null != jsonArray) {

			JSONObject jsonItem;
			for (int i = 0; i < jsonArray.length(); ++i) {

				jsonItem = jsonArray.optJSONObject(i);
				// Entries that are not JSON objects are skipped, so the sample count can be lower
				// than the array length.
				if (null != jsonItem) {

					SampleData sample = new SampleData(jsonItem);
					mSamples.add(sample);
				}
			}
		}
	}
	
	/**
	 * Scalar fields are assigned directly; this order keeps its own list object and fills it with
	 * fresh SampleData copies.
	 */
	public void copyValue(SampleOrderData orderData) {

		setOrderId(orderData.getOrderId());
		setOrderDate(orderData.getOrderDate());
		setOrderStatus(orderData.getOrderStatus());
		setOrderStatusDesc(orderData.getOrderStatusDesc());

		setRecipients(orderData.getRecipients());
		setPhone(orderData.getPhone());
		setAddress(orderData.getAddress());
		
		setShopName(orderData.getShopName());

		List<SampleData> samples = orderData.getSamples();
		// A null source list leaves the current samples as they are instead of clearing them.
		if (null != samples) {

			mSamples.clear();
			for (int i = 0; i < samples.size(); ++i) {
				
				SampleData data = new SampleData(samples.get(i));
				mSamples.add(data);
			}
		}
	}
	
	public String getAddress() {
		return mAddress;
	}

	public String getOrderDate() {
		return mOrderDate;
	}

	public long getOrderId() {
		return mOrderId;
	}

	public int getOrderStatus() {
		return mOrderStatus;
	}
	
	public String getOrderStatusDesc() {
		return mOrderStatusDesc;
	}
	
	public String getPhone() {
		return mPhone;
	}
	
	public String getRecipients() {
		return mRecipients;
	}
	
	public List<SampleData> getSamples() {
		return mSamples;
	}
	
	public String getShopName() {
		return mShopName;
	}
	
	public void setAddress(String address) {
		mAddress = address;
	}
	
	public void setOrderDate(String orderDate) {
		mOrderDate = orderDate;
	}

	public void setOrderId(long orderId) {
		mOrderId = orderId;
	}

	public void setOrderStatus(int orderStatus) {
		mOrderStatus = orderStatus;
	}

	public void setOrderStatusDesc(String orderStatusDesc) {
		mOrderStatusDesc = orderStatusDesc;
	}

	public void setPhone(String phone) {
		mPhone = phone;
	}

	public void setRecipients(String recipients) {
		mRecipients = recipients;
	}

	/**
	 * Replaces the list object itself; a later copyValue call clears and refills whatever list was
	 * set here.
	 */
	public void setSamples(List<SampleData> samples) {
		mSamples = samples;
	}

	public void setShopName(String shopName) {
		mShopName = shopName;
	}
}
