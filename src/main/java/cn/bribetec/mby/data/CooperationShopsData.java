/*
 * Wraps a partner shop's id, name and logo image in a BaseData subclass read from the JSON keys
 * "id", "title" and "img".
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class CooperationShopsData extends BaseData
{
    private long    mCooperationShopId;          // 合作商家ID
    private String  mCooperationShopName;        // 商家名称
    private String  mCooperationShopImg;         // 合作商家Logo
    
 
    /**
     * Runs BaseData's no-arg constructor implicitly, so the inherited product fields stay at their
     * defaults and getProId returns 0; the shop id lives only in mCooperationShopId.
     */
    public CooperationShopsData(JSONObject object)
    {
        mCooperationShopId = object.optLong("id", 0);
        mCooperationShopImg = object.optString("img", "");
        mCooperationShopName = object.optString("title", "");
        
    }
    
	public String getCooperationShopImg() {
		return mCooperationShopImg;
	}

	public void setCooperationShopImg(String cooperationShopImg) {
		this.mCooperationShopImg = cooperationShopImg;
	}

	public String getCooperationShopName() {
		return mCooperationShopName;
	}

	public void setCooperationShopName(String cooperationShopName) {
		this.mCooperationShopName = cooperationShopName;
	}

	public long getCooperationShopid() {
		return mCooperationShopId;
	}

	public void setCooperationShopid(long cooperationShopId) {
		this.mCooperationShopId = cooperationShopId;
	}
    



}
