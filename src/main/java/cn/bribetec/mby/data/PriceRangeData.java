/*
 * Describes one price tier: a named range bounded by two numbers, each with its own unit label,
 * and the unit price that applies inside it. The fields are public. They are filled either with
 * empty strings and zeros or from the matching snake_case keys of a JSON object, with the same
 * defaults for any missing key.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

import org.json.JSONObject;

public class PriceRangeData implements Serializable {

    public String mRangeName;            // 价格区间名称
    public int mPriceType;               // 价格类型
    public String mPriceUnitName;        // 价格单位名字

    public double mLNumber;              // 区间个数1
    public String mLType;                // 区间个数单位1
    public double mRNumber;              // 区间个数2
    public String mRType;                // 区间个数单位2

    public double mPrice;                // 这个区间的单价

    public PriceRangeData() {
        mRangeName = "";
        mPriceType = 0;
        mPriceUnitName = "";
        mLNumber  = 0.0;
        mLType = "";
        mRNumber = 0.0;
        mRType = "";
        mPrice = 0.0;
    }

    /**
     * Missing keys fall back to the same values the no-arg constructor uses, so both paths give
     * identical empty tiers.
     */
    public PriceRangeData(JSONObject jsonObject) {
        mRangeName = jsonObject.optString("range_name", "");
        mPriceType = jsonObject.optInt("price_type", 0);
        mPriceUnitName = jsonObject.optString("price_unit_name", "");
        mLNumber  = jsonObject.optDouble("l_number", 0.0);
        mLType = jsonObject.optString("l_type", "");
        mRNumber = jsonObject.optDouble("r_number", 0.0);
        mRType = jsonObject.optString("r_type", "");
        mPrice = jsonObject.optDouble("price", 0.0);
    }
}
