/*
 * Holds one local shop's id, image and name read from a JSON object, on top of BaseData, with
 * empty strings for absent text keys.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class LocalShopsData extends BaseData {

	
	private long 	mLocalShopid;
	private String 	mLocalShopImg;
	private String 	mLocalShopName;
	
	public LocalShopsData(JSONObject obj) {
		// optLong gives 0 when shopid is absent or cannot be read as a number.
		mLocalShopid = obj.optLong("shopid", 0);
		mLocalShopImg = obj.optString("img", "");
		mLocalShopName = obj.optString("name", "");
	}

	public String getLocalShopImg() {
		return mLocalShopImg;
	}

	public String getLocalShopName() {
		return mLocalShopName;
	}

	public long getLocalShopid() {
		return mLocalShopid;
	}

	public void setLocalShopImg(String localShopImg) {
		this.mLocalShopImg = localShopImg;
	}

	public void setLocalShopName(String localShopName) {
		this.mLocalShopName = localShopName;
	}

	public void setLocalShopid(long localShopid) {
		this.mLocalShopid = localShopid;
	}

	
	
}
