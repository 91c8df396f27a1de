/*
 * Parses one product entry from JSON into ids, name, image, sample-cut settings, colour fields,
 * product type and a list of price ranges. Missing keys fall back to 0 or an empty string, and a
 * null json leaves every field at its Java default with an empty price-range list. price,
 * marketPrice and priceType are not read from JSON, and the constructor sets cost, discount and
 * sale price to zero, so callers set all six through the setters.
 */
package cn.bribetec.mby.data;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductData {
    private String definedId;
    private String proName;
    private String img;
    private double sampleCutFee;
    /**
     * Raw integer from JSON, 0 when absent; nothing here reads it as a boolean.
     */
    private int isSampleCutFeeDiscount;
    private int hasSampleCut;
    private int detailCatId;
    private long refereeId;

    @Getter
    private double price;
    private double marketPrice;
    @Getter
    private int priceType;
    private double costPrice;
    private double discountPrice;
    @Getter
    private double salePrice;
    @Getter
    private String colorName;
    @Getter
    private String colorNo;
    @Getter
    private int productType;
    /**
     * Has a Lombok setter and a handwritten getter; the constructor fills it from "proid".
     */
    @Setter
    private long proId;
    /**
     * Filled only by the constructor; the getter returns this same list, so changes a caller makes
     * to it change the product.
     */
    @Getter
    private ArrayList<PriceRangeData> priceRanges = new ArrayList<>();

    public ProductData(JSONObject json) {
        if (json == null) return;
        this.setProId(json.optLong("proid", 0));
        this.setDefinedId(json.optString("definedid", ""));
        this.setProName(json.optString("proname", ""));
        this.setImg(json.optString("img", ""));
        this.setSampleCutFee(json.optDouble("sample_cut_fee", 0));
        this.setSampleCutFeeDiscount(json.optInt("is_sample_cut_fee_discount", 0));
        this.setHasSampleCut(json.optInt("has_sample_cut", 0));
        this.setDetailCatId(json.optInt("detail_catid", 0));
        // Unlike the other keys, "price_range" has no fallback value; a missing or non-array
        // value leaves priceRanges empty.
        JSONArray priceRangeJson = json.optJSONArray("price_range");
        for (int i = 0; priceRangeJson != null && i < priceRangeJson.length(); i++) {
            // optJSONObject gives null for a non-object element, and that null is passed to
            // PriceRangeData as is.
            JSONObject item = priceRangeJson.optJSONObject(i);
            priceRanges.add(new PriceRangeData(item));
        }
        this.setRefereeId(json.optLong("referee_id", 0));
        this.setColorName(json.optString("colorname", ""));
        this.setColorNo(json.optString("color_no", ""));
        this.setProductType(json.optInt("product_type", 0));
        // These three have no JSON source and are set to zero here; they only get real values
        // through their setters.
        this.setDiscountPrice(0);
        this.setCostPrice(0);
        this.setSalePrice(0);
    }

    public long getProId() {
        return proId;
    }

    public void setSampleCutFee(double value) {
        sampleCutFee = value;
    }

    public void setSampleCutFeeDiscount(int flag) {
        this.isSampleCutFeeDiscount = flag;
    }


    public void setDefinedId(String id) {
        definedId = id;
    }

    public String getImg() {
        return img;
    }

    public void setPrice(double value) {
        price = value;
    }

    public void setHasSampleCut(int hasSampleCut) {
        this.hasSampleCut = hasSampleCut;
    }

    public void setRefereeId(long refereeId) {
        this.refereeId = refereeId;
    }

    public void setProName(String name) {
        proName = name;
    }


    public int getHasSampleCut() {
        return hasSampleCut;
    }

    public void setMarketPrice(double value) {
        marketPrice = value;
    }

    public void setDetailCatId(int detailCatId) {
        this.detailCatId = detailCatId;
    }

    public void setImg(String name) {
        img = name;
    }


    public void setCostPrice(double costPrice) {
        this.costPrice = costPrice;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public void setSalePrice(double salePrice) {
        this.salePrice = salePrice;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    /**
     * Stays 0 unless setPrice is called, because the constructor does not read "price".
     */
    public double getPrice() {
        return price;
    }

    public void setDiscountPrice(double discountPrice) {
        this.discountPrice = discountPrice;
    }

    public long getRefereeId() {
        return refereeId;
    }

    public double getCostPrice() {
        return costPrice;
    }

    public double getDiscountPrice() {
        return discountPrice;
    }

    public void setColorNo(String colorNo) {
        this.colorNo = colorNo;
    }
}
