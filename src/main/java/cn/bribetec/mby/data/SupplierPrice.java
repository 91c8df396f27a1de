/*
 * Carries one supplier's price quote as eleven text fields read from a JSON object: prices with
 * their unit names, a contact nickname and phone, a remark and three discount values. Nothing is
 * parsed into numbers, so callers that compute with prices or discounts must convert the strings
 * themselves.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class SupplierPrice {

    private String supplierName;
    private String facPrice;
    private String priceUnitName;
    /**
     * A second price and unit pair read from the zz_-prefixed keys. It is filled independently, so
     * one pair may be present while the other is "".
     */
    private String zzFacPrice;
    private String zzPriceUnitName;
    private String nickname;
    private String phone;
    private String priceRemark;
    /**
     * The three discounts are stored exactly as the JSON gives them: a numeric value such as 0.9
     * comes back as the string "0.9", and a missing key as "".
     */
    private String supplierPriceDiscount;
    private String supplierNumberDiscount;
    private String mbyPriceDiscount;

    /**
     * Leaves every field null, unlike the JSON constructor, which turns each missing key into "".
     * Code that handles both kinds of object must check for null.
     */
    public SupplierPrice() {
    }

    /**
     * Each key is read with optString, so any JSON type is converted to text and absent keys never
     * throw.
     */
    public SupplierPrice(JSONObject jsonObject) {
        this.setSupplierName(jsonObject.optString("suppliername", ""));
        this.setFacPrice(jsonObject.optString("facprice", ""));
        this.setPriceUnitName(jsonObject.optString("price_unit_name", ""));
        this.setZzFacPrice(jsonObject.optString("zz_facprice", ""));
        this.setZzPriceUnitName(jsonObject.optString("zz_price_unit_name", ""));
        this.setNickname(jsonObject.optString("nickname", ""));
        this.setPhone(jsonObject.optString("phone", ""));
        this.setPriceRemark(jsonObject.optString("price_remark", ""));
        this.setSupplierPriceDiscount(jsonObject.optString("supplier_price_discount", ""));
        this.setSupplierNumberDiscount(jsonObject.optString("supplier_number_discount", ""));
        this.setMbyPriceDiscount(jsonObject.optString("mby_price_discount", ""));
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getFacPrice() {
        return facPrice;
    }

    public void setFacPrice(String facPrice) {
        this.facPrice = facPrice;
    }

    public String getPriceUnitName() {
        return priceUnitName;
    }

    public void setPriceUnitName(String priceUnitName) {
        this.priceUnitName = priceUnitName;
    }

    public String getZzFacPrice() {
        return zzFacPrice;
    }

    public void setZzFacPrice(String zzFacPrice) {
        this.zzFacPrice = zzFacPrice;
    }

    public String getZzPriceUnitName() {
        return zzPriceUnitName;
    }

    public void setZzPriceUnitName(String zzPriceUnitName) {
        this.zzPriceUnitName = zzPriceUnitName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPriceRemark() {
        return priceRemark;
    }

    public void setPriceRemark(String priceRemark) {
        this.priceRemark = priceRemark;
    }

    public String getSupplierPriceDiscount() {
        return supplierPriceDiscount;
    }

    public void setSupplierPriceDiscount(String supplierPriceDiscount) {
        this.supplierPriceDiscount = supplierPriceDiscount;
    }

    public String getSupplierNumberDiscount() {
        return supplierNumberDiscount;
    }

    public void setSupplierNumberDiscount(String supplierNumberDiscount) {
        this.supplierNumberDiscount = supplierNumberDiscount;
    }

    public String getMbyPriceDiscount() {
        return mbyPriceDiscount;
    }

    public void setMbyPriceDiscount(String mbyPriceDiscount) {
        this.mbyPriceDiscount = mbyPriceDiscount;
    }
}
