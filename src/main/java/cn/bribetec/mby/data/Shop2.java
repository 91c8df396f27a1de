/*
 * Holds a shop's id, name and integer is_sell flag, either built empty and filled by setters or
 * parsed from JSON.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class Shop2 {

    private long shopId;
    private String shopName;
    private int isSell;

    public Shop2() {
    }

    public Shop2(JSONObject jsonObject) {
        this.setShopId(jsonObject.optLong("shopid", 0L));
        this.setShopName(jsonObject.optString("shopname", ""));
        // A missing or non-numeric is_sell gives 0. The no-argument constructor also leaves it 0
        // but leaves shopName null.
        this.setIsSell(jsonObject.optInt("is_sell", 0));
    }

    public long getShopId() {
        return shopId;
    }

    public void setIsSell(int isSell) {
        this.isSell = isSell;
    }

    public void setShopId(long shopId) {
        this.shopId = shopId;
    }


    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopName() {
        return shopName;
    }

    public int getIsSell() {
        return isSell;
    }
}
