/*
 * Holds one shop's id and name as strings taken from the shopid and shopname keys, each empty when
 * the key is absent; the id stays a string even when the server sends a number.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class ShopDetailData extends BaseData {
	private String shop_id;
	private String shop_name;

	public ShopDetailData(JSONObject jsonObject) {
	    setShop_id(jsonObject.optString("shopid",""));
	    setShop_name(jsonObject.optString("shopname",""));
	}

	public String getShop_id() {
		return shop_id;
	}

	public String getShop_name() {
		return shop_name;
	}

	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}

	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}
}
