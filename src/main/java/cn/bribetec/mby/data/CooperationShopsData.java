package cn.bribetec.mby.data;

import org.json.JSONObject;

public class CooperationShopsData extends BaseData
{
    private long    mLocalShopid;                // 合作商家ID
    private String  mLocalShopName;              // 商家名称
    private String  mLocalShopImg;               // 合作商家Logo
    
 
    /**
     * BaseData() runs first, so the product fields stay at their defaults. "id", "img" and "title"
     * fill only this class's shop fields, not the product ID, file name or product name.
     */
    public CooperationShopsData(JSONObject object)
    {
        mLocalShopid = object.optLong("id", 0);
        mLocalShopImg = object.optString("img", "");
        mLocalShopName = object.optString("title", "");
        
    }
    
	public String getCooperationShopImg() {
		return mLocalShopImg;
	}

	public void setCooperationShopImg(String localShopImg) {
		this.mLocalShopImg = localShopImg;
	}

	public String getCooperationShopName() {
		return mLocalShopName;
	}

	public void setCooperationShopName(String localShopName) {
		this.mLocalShopName = localShopName;
	}

	public long getCooperationShopid() {
		return mLocalShopid;
	}

	public void setCooperationShopid(long localShopid) {
		this.mLocalShopid = localShopid;
	}
    



}
