/*
 * Groups sample items under one shop of an order. ImportDataFromJSON reads the order shop id and
 * name. Then, for each id in proids, it appends every candidate SampleData with that product id to
 * the shop's list, sharing the items instead of copying them.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SampleOrderShopData implements Serializable{
	private long mOrderShopId;  //订单中门店编号

	private String mShopName;
	private List<SampleData> mOptionProducts = new ArrayList<SampleData>();

	
	public SampleOrderShopData() {

	}

	public long GetOrderShopId() {
		return mOrderShopId;
	}

	public String GetShopName() {
		return mShopName;
	}

	public void ImportDataFromJSON(JSONObject json, ArrayList<SampleData> utilOptionProducts) {
		// A null candidate list returns early, which also leaves the id and name unset.
		if (null == utilOptionProducts) {
			return;
		}
		
		SetOrderShopId(json.optLong("order_shopid", 0));
		SetShopName(json.optString("shopname", ""));
		JSONArray array = json.optJSONArray("proids");
		if (null != array) {
			for (int i = 0; i < array.length(); i ++) {
				for (int j = 0; j < utilOptionProducts.size(); j ++) {
					SampleData data = utilOptionProducts.get(j);
					// Missing or non-numeric entries read as 0 and match candidates whose product
					// id is 0.
					if (array.optLong(i) == data.getProId()) {
						mOptionProducts.add(data);
					}
				}
			}
		}

	}

	public void SetOrderShopId(long id) {
		mOrderShopId = id;
	}
	

	public void SetShopName(String name) {
		mShopName = name;
	}

	public List<SampleData> getOptionProducts() {
		return mOptionProducts;
	}

	public void setOptionProductss(List<SampleData> optionProductss) {
		this.mOptionProducts = optionProductss;
	}
}
