/*
 * Bundles text criteria for a detailed search: code, name, material, colour, and weight and price
 * bounds, all strings that start empty.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

public class DetailSearchData implements Serializable{
	private String mCode = ""; // 面辅料货号
	private String mName = ""; // 面辅料名称
	private String mMaterial = ""; // 面辅料成分
	private String mColor = ""; // 颜色
	private String mMinWeight = "";
	private String mMaxWeight = "";
	private String mMinPrice = "";
	private String mMaxPrice = "";
	
	public String getCode() {
		return mCode;
	}
	
	public String getMaterial() {
		return mMaterial;
	}
	
	public String getMinWeight() {
		return mMinWeight;
	}
	
	public String getMaxWeight() {
		return mMaxWeight;
	}
	
	public String getMinPrice() {
		return mMinPrice;
	}
	
	public String getMaxPrice() {
		return mMaxPrice;
	}
	
	public String getColor() {
		return mColor;
	}
	
	public String getName() {
		return mName;
	}
	
	public DetailSearchData() {
		
	}
	
	/**
	 * Stores each argument as given, so a null passed in replaces the empty default.
	 */
	public DetailSearchData(String code, String name, String material, String color,
			String minWeight, String maxWeight, String minPrice, String maxPrice) {
		mCode = code;
		mName = name;
		mMaterial = material;
		mColor = color;
		mMinWeight = minWeight;
		mMaxWeight = maxWeight;
		mMinPrice = minPrice;
		mMaxPrice = maxPrice;		
	}
	
	/**
	 * Keeps the previous value when the price is within 0.0001 of zero; otherwise it stores the
	 * double's text, e.g. 12 gives "12.0", while 0.00005 leaves the field unchanged.
	 */
	public void setMinPrice(double minPrice) {
		if(Math.abs(minPrice) > 0.0001)
			this.mMinPrice = minPrice + "";
	}
	
	public void setMaxPrice(double maxPrice) {
		if(Math.abs(maxPrice) > 0.0001)
			this.mMaxPrice = maxPrice + "";
	}
}
