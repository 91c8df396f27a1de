/*
 * Groups the products of one order that belong to a shop, choosing them from a list of OptionData
 * items that already exist. ImportDataFromJSON reads the shop ids and name from JSON. It then
 * matches entries in its proids array against each item's product id, and entries in its sysids
 * array against each item's sys id. Every match is appended to the shop's product list. Items are
 * added by reference, not copied, and getOptionProducts returns the live list.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderShopData implements Serializable{
	private long mOrderShopId;  //订单中门店编号
	private long mBelongShopId; //门店分号，具体发货门店的编号
	private String mShopName;
	private String mShopAddress;
	private String mDeliveryTime;
	private int mDeliveryType;
	private int mPrePayType;
	private List<OptionData> mOptionProducts = new ArrayList<OptionData>();
	
	public OrderShopData() {
		// A shop built with no arguments gets delivery type 2 by default.
		mDeliveryType = 2;
	}
	
	public OrderShopData(JSONObject jObject) {
		
	}
	
	public long GetBelongShopId() {
		return mBelongShopId;
	}
		
	public long GetOrderShopId() {
		return mOrderShopId;
	}	
	
	public String GetShopAddress() {
		return mShopAddress;
	}

	public String GetShopName() {
		return mShopName;
	}

	/**
	 * Returns before touching any field when the candidate list is null. Matches are appended,
	 * never replaced, so calling this twice on one object, or getting both a proids and a sysids
	 * hit for one item, adds that item more than once.
	 */
	public void ImportDataFromJSON(JSONObject json, ArrayList<OptionData> utilOptionProducts) {
		if (null == utilOptionProducts) {
			return;
		}
		
		SetOrderShopId(json.optLong("shopid", 0));
		SetBelongShopId(json.optLong("belong_shopid", 0));
		SetShopName(json.optString("shopname", ""));
		SetShopAddress(json.optString("shop_address", ""));
		JSONArray array = json.optJSONArray("proids");
		if (null != array) {
			for (int i = 0; i < array.length(); i ++) {
				// Each id is compared against every candidate: 3 ids and 10 candidates make 30
				// comparisons, and an item matching two ids is added twice.
				for (int j = 0; j < utilOptionProducts.size(); j ++) {
					OptionData data = utilOptionProducts.get(j);

					if (array.optLong(i) == data.getProId()) {
						mOptionProducts.add(data);
					}
				}
			}
		}

		// 数据放在sysids里面
		array = json.optJSONArray("sysids");
		if (null != array) {
			for (int i = 0; i < array.length(); i ++) {
				// 取出sysid相等的元素
				JSONObject sysIdObj = array.optJSONObject(i);
				for (int j = 0; j < utilOptionProducts.size(); j ++) {
					OptionData data = utilOptionProducts.get(j);
					// An entry without a sysid key is compared as 0, so it matches any candidate
					// whose sys id is 0.
					if (sysIdObj.optLong("sysid", 0) == data.getSysId())
					{
						mOptionProducts.add(data);
					}
				}
			}
		}
	}
	
	public void SetBelongShopId(long id) {
		mBelongShopId = id;
	}
	
	public void SetOrderShopId(long id) {
		mOrderShopId = id;
	}
	

	public void SetShopAddress(String address) {
		mShopAddress = address;
	}
	
	public void SetShopName(String name) {
		mShopName = name;
	}

	public String getDeliveryTime() {
		return mDeliveryTime;
	}

	public int getDeliveryType() {
		return mDeliveryType;
	}

	public List<OptionData> getOptionProducts() {
		return mOptionProducts;
	}

	public int getPrePayType() {
		return mPrePayType;
	}

	public void setDeliveryTime(String deliveryTime) {
		this.mDeliveryTime = deliveryTime;
	}

	public void setDeliveryType(int deliveryType) {
		this.mDeliveryType = deliveryType;
	}

	public void setOptionProductss(List<OptionData> optionProductss) {
		this.mOptionProducts = optionProductss;
	}

	public void setPrePayType(int prePayType) {
		this.mPrePayType = prePayType;
	}
}
