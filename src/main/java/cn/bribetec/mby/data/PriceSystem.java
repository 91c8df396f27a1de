/*
 * Holds a three-tier price table (small, normal and big, each with a name, a number and a price)
 * plus two knit unit names. initData fills the tiers from JSON. When no JSON is given, it puts one
 * price into all three tiers and leaves the names and numbers at their defaults.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

import org.json.JSONObject;

public class PriceSystem implements Serializable{
	
	public PriceSystem()
	{
		
	}
	public PriceSystem(JSONObject json, double price)
	{
		initData(json, price);
	}
	
	public String getKnitLargeCargoUnitName() {
		return mKnitLargeCargoUnitName;
	}

	public String getKnitSampleUnitName() {
		return mKnitSampleUnitName;
	}

	public void initData(JSONObject json , double price) {
		if (null != json) {
			mSmallName = json.optString("smallName", "");
			mSmallNumber = json.optInt("smallNumber", 0);
			mSmallPrice = json.optDouble("smallPrice", 0);

			mNormalName = json.optString("normalName", "");
			mNormalNumber = json.optInt("normalNumber", 0);
			mNormalPrice = json.optDouble("normalPrice", 0);

			mBigName = json.optString("bigName", "");
			mBigNumber = json.optInt("bigNumber", 0);
			mBigPrice = json.optDouble("bigPrice", 0);

			//针织样品单位名称
			mKnitSampleUnitName = json.optString("zz_price_unit_name", "");

			//针织大货单位名称
			mKnitLargeCargoUnitName = json.optString("price_unit_name", "");
		} else {
			// With a null json the tier numbers stay 0, so isNull() still reports true even though
			// every tier now has a price.
			setPrice(price);
		}
	}
	
	public boolean isNull()
	{
		// True when all three tier numbers are 0, whatever the names and prices hold; a table with
		// smallNumber 5 and the others 0 is not null.
		return (0 == mSmallNumber 
				&& 0 == mNormalNumber
				&& 0 == mBigNumber);
	}
	
	public void setKnitLargeCargoUnitName(String knitLargeCargoUnitName) {
		mKnitLargeCargoUnitName = knitLargeCargoUnitName;
	}

	public void setKnitSampleUnitName(String knitSampleUnitName) {
		mKnitSampleUnitName = knitSampleUnitName;
	}

	/**
	 * Returns this so the call can be chained; new PriceSystem().setPrice(9.5) puts 9.5 in each
	 * tier.
	 */
	public PriceSystem setPrice(double price)
	{
		mSmallPrice = price;
		mNormalPrice = price;
		mBigPrice = price;
		
		return this;
	}

	public String mSmallName = "";       // 小货名
	public int mSmallNumber = 0;         // 小货数
	public double mSmallPrice = 0;          // 小货价格

	public String mNormalName = "";
	public int mNormalNumber = 0;
	public double mNormalPrice = 0;

	public String mBigName = "";
	public int mBigNumber = 0;
	public double mBigPrice = 0;
	
	private String mKnitSampleUnitName = "";       //针织样品单位名称
	private String mKnitLargeCargoUnitName = "";       //针织大货单位名称
}
