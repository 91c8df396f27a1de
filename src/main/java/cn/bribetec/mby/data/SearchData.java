/*
 * A search result entry that extends BaseData with a sold count, a price range and a price system
 * id, all read from JSON with 0 for any missing key.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class SearchData extends BaseData{
	private int mSoldNum;
	private double mMinPrice;
	private double mMaxPrice;
    private int mPriceSysId;
	
	public SearchData() {
		
		
	}
	
	public SearchData(JSONObject jsonObject)
	{
		super(jsonObject);
		
		setSoldNum(jsonObject.optInt("soldnum", 0));
		// The minimum comes from the bigPrice key and the maximum from smallPrice, so a result
		// with bigPrice 8 and smallPrice 12 reports a range of 8 to 12.
		setMinPrice(jsonObject.optDouble("bigPrice", 0));
		setMaxPrice(jsonObject.optDouble("smallPrice", 0));
        setPriceSysId(jsonObject.optInt("price_systemid", 0));
	}
	
	public double getMaxPrice() {
		return mMaxPrice;
	}
	
	public double getMinPrice() {
		return mMinPrice;
	}
	
	public int getSoldNum() {
		return mSoldNum;
	}

    public int getPriceSysId() {
        return mPriceSysId;
    }
	
	public void setMaxPrice(double maxPrice) {
		mMaxPrice = maxPrice;
	}
	
	public void setMinPrice(double minPrice) {
		mMinPrice = minPrice;
	}
	
	public void setSoldNum(int soldNum) {
		mSoldNum = soldNum;
	}

    public void setPriceSysId(int priceSysId) {
        mPriceSysId = priceSysId;
    }
}
