/*
 * Holds a shop's id and name, both as strings.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class Shop {
    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    private  String shopId;
    private  String shopName;
    /**
     * Leaves shopId and shopName null.
     */
    public Shop(){

    }

    /**
     * A missing shopid or shopname becomes an empty string.
     */
    public Shop(JSONObject obj) {
        setShopId(obj.optString("shopid", ""));
        setShopName(obj.optString("shopname", ""));
    }
}
