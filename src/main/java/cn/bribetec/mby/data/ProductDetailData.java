/*
 * Parses a product detail response into one object: product scalars, integer flags turned into
 * booleans, image file names, shop contact and shop lists, recommendations, a price system and
 * price ranges. A null json leaves every field at its default and every list empty. The
 * constructor fills the lists in place, and the Lombok getters return those same lists. The price
 * is parsed before PriceSystem is built because PriceSystem receives it, and hasPriceRanges is
 * computed once at the end of construction.
 */
package cn.bribetec.mby.data;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDetailData {
    private String definedId;
    private String proName;
    /**
     * Stored as float after narrowing the JSON double, so digits beyond float precision are lost:
     * 12.345678901 is kept as about 12.345679.
     */
    private float price;
    private int soldNum;
    private boolean isCollect;
    private boolean isConnection;
    private boolean isSerias;
    private boolean isLogin;
    private long selfShopId;
    private long shopId;
    private double sampleCutFee;
    private int sampleCutFeeDiscount;
    private String tolerance;
    private double kgToMeter;
    @Getter
    private int productType;
    /**
     * Kept as the raw "is_shopid_changed" integer, unlike the flags that become booleans.
     */
    private int shopIdChanged;
    @Getter
    private String unitName;
    @Getter
    private List<String> filenames = new ArrayList<>();
    @Getter
    private List<ContactData> shopInfos = new ArrayList<>();
    @Getter
    private List<Shop> choiceShops = new ArrayList<>();
    @Getter
    private List<Shop> sellerShopInfo = new ArrayList<>();
    @Getter
    private ArrayList<SearchData> recommend = new ArrayList<>();
    @Getter
    private ArrayList<SearchData> productSupplyRecommend = new ArrayList<>();
    @Getter
    private List<Shop2> sellerShops = new ArrayList<>();
    @Getter
    private String shopQrcode;
    @Getter
    private String content;
    private boolean isShopManager;
    private boolean isDisplayShopinfo;
    private String supplyStatus;
    private String deliverAddr;
    private int hasSampleCut;

    private ArrayList<PriceRangeData> priceRanges = new ArrayList<>();
    /**
     * A snapshot taken once in the constructor; later edits to priceRanges do not change it.
     */
    private boolean hasPriceRanges = false;
    private boolean isFlagged = false;
    /**
     * Raw "flag" integer, 0 when absent; it is the last value the constructor reads.
     */
    private int flag;
    private PriceSystem priceSystem;
    private int detailCatId;
    private long refereeId;
    private long proId;

    public ProductDetailData() {

    }

    public ProductDetailData(JSONObject json) {
        if (json == null) return;
        this.setProId(json.optLong("proid", 0));
        this.setDefinedId(json.optString("definedid", ""));
        this.setProName(json.optString("proname", ""));
        this.setPrice((float) json.optDouble("price", 0));
        this.setSoldNum(json.optInt("soldnum", 0));
        // Each of these booleans is true only when its JSON integer is above 0; a missing key, 0
        // or a negative value gives false.
        this.setCollect(json.optInt("isCollect", 0) > 0);
        this.setConnection(json.optInt("is_connection", 0) > 0);
        this.setSerias(json.optInt("is_serias", 0) > 0);
        this.setShopManager(json.optInt("is_shop_manager", 0) > 0);
        this.setDisplayShopinfo(json.optInt("is_display_shopinfo", 0) > 0);
        this.setLogin(json.optInt("is_login", 0) > 0);
        this.setSelfShopId(json.optLong("self_shopid", 0));
        this.setShopId(json.optLong("shopid", 0));
        this.setSampleCutFee(json.optDouble("sample_cut_fee", 0));
        this.setSampleCutFeeDiscount(json.optInt("is_sample_cut_fee_discount", 0));
        this.setTolerance(json.optString("tolerance", ""));
        this.setKgToMeter(json.optDouble("kg_to_meter", 0));
        this.setProductType(json.optInt("product_type", 0));
        this.setShopIdChanged(json.optInt("is_shopid_changed", 0));
        this.setUnitName(json.optString("unit_name", ""));

        JSONArray fileNameJson = json.optJSONArray("filename");
        if (fileNameJson != null) {
            for (int i = 0; i < fileNameJson.length(); i++) {
                // Each element is added, even an empty one, so the list keeps the same positions
                // as the JSON array.
                filenames.add(fileNameJson.optString(i, ""));
            }
        }
        // "shop_info", "choice_shops", "recommend", "product_supply_recommend" and "seller_shops"
        // are read without a null check, so the loops need them present. "filename",
        // "seller_shop_info" and "price_range" may be absent.
        JSONArray shopInfoJson = json.optJSONArray("shop_info");
        for (int i = 0; i < shopInfoJson.length(); i++) {
            // optJSONObject yields null for a non-object element, and that null goes straight to
            // ContactData, which reads through it.
            JSONObject item = shopInfoJson.optJSONObject(i);
            shopInfos.add(new ContactData(item));
        }

        JSONArray choiceShopsJson = json.optJSONArray("choice_shops");
        for (int i = 0; i < choiceShopsJson.length(); i++) {
            JSONObject item = choiceShopsJson.optJSONObject(i);
            choiceShops.add(new Shop(item));
        }

        // "seller_shop_info" is one object, stored as a one-element list; an absent or empty
        // object leaves the list empty.
        JSONObject shopInfoItem = json.optJSONObject("seller_shop_info");
        if (shopInfoItem != null && shopInfoItem.length() != 0)
            sellerShopInfo.add(new Shop(shopInfoItem));

        JSONArray recommendJson = json.optJSONArray("recommend");
        for (int i = 0; i < recommendJson.length(); i++) {
            JSONObject item = recommendJson.optJSONObject(i);
            recommend.add(new SearchData(item));
        }

        JSONArray productSupplyRecommendJson = json.optJSONArray("product_supply_recommend");
        for (int i = 0; i < productSupplyRecommendJson.length(); i++) {
            JSONObject item = productSupplyRecommendJson.optJSONObject(i);
            productSupplyRecommend.add(new SearchData(item));
        }

        JSONArray sellerShopsJson = json.optJSONArray("seller_shops");
        for (int i = 0; i < sellerShopsJson.length(); i++) {
            JSONObject item = sellerShopsJson.optJSONObject(i);
            sellerShops.add(new Shop2(item));
        }

        this.setShopQrcode(json.optString("shop_qrcode", ""));
        this.setContent(json.optString("content", ""));
        this.setSampleCutFee(json.optDouble("sample_cut_fee", 0));
        this.setSupplyStatus(json.optString("supplystatus", ""));
        this.setDeliverAddr(json.optString("deliver_addr", ""));
        this.setHasSampleCut(json.optInt("has_sample_cut", 0));
        this.setDetailCatId(json.optInt("detail_catid", 0));
        this.setRefereeId(json.optLong("referee_id", 0));

        // Must come after setPrice, since it receives this.price; when "pricesystem" is absent,
        // its first argument is null.
        this.priceSystem = new PriceSystem(json.optJSONObject("pricesystem"), this.price);
        JSONArray priceRangeJson = json.optJSONArray("price_range");
        for (int i = 0; priceRangeJson != null && i < priceRangeJson.length(); i++) {
            JSONObject item = priceRangeJson.optJSONObject(i);
            priceRanges.add(new PriceRangeData(item));
        }
        // Derived once from the list filled above; hasPriceRanges() returns this stored value and
        // does not recheck the list.
        hasPriceRanges = !priceRanges.isEmpty();
        this.flag = json.optInt("flag", 0);
    }


    public long getSelfShopId() {
        return selfShopId;
    }

    public long getShopId() {
        return shopId;
    }

    /**
     * Returns the list itself, so items a caller adds do not change hasPriceRanges().
     */
    public ArrayList<PriceRangeData> getPriceRanges() {
        return priceRanges;
    }

    public boolean hasPriceRanges() {
        return hasPriceRanges;
    }

    public int getFlag() {
        return flag;
    }

    public int getHasSampleCut() {
        return hasSampleCut;
    }

    public int getDetailCatId() {
        return detailCatId;
    }

    public int getShopIdChanged() {
        return shopIdChanged;
    }

    public long getProId() {
        return proId;
    }

    public void setProId(long proId) {
        this.proId = proId;
    }

    public double getSampleCutFee() {
        return sampleCutFee;
    }

    public void setDefinedId(String id) {
        definedId = id;
    }

    public long getRefereeId() {
        return refereeId;
    }

    public void setProName(String name) {
        proName = name;
    }

    public int getSampleCutFeeDiscount() {
        return sampleCutFeeDiscount;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public void setShopManager(boolean shopManager) {
        isShopManager = shopManager;
    }

    public void setDeliverAddr(String deliverAddr) {
        this.deliverAddr = deliverAddr;
    }

    public void setDisplayShopinfo(boolean displayShopinfo) {
        isDisplayShopinfo = displayShopinfo;
    }

    public void setSupplyStatus(String supplyStatus) {
        this.supplyStatus = supplyStatus;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    public String getTolerance() {
        return tolerance;
    }

    public double getKgToMeter() {
        return kgToMeter;
    }

    public String getDefinedId() {
        return definedId;
    }

    public String getProName() {
        return proName;
    }

    /**
     * Returns the float-narrowed value, not the double from JSON.
     */
    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setSoldNum(int soldNum) {
        this.soldNum = soldNum;
    }

    public boolean isCollect() {
        return isCollect;
    }

    public void setCollect(boolean collect) {
        isCollect = collect;
    }

    public boolean isConnection() {
        return isConnection;
    }

    public void setConnection(boolean connection) {
        isConnection = connection;
    }

    public boolean isSerias() {
        return isSerias;
    }

    public void setSerias(boolean serias) {
        isSerias = serias;
    }

    public boolean isShopManager() {
        return isShopManager;
    }

    public boolean isDisplayShopinfo() {
        return isDisplayShopinfo;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setSelfShopId(long selfShopId) {
        this.selfShopId = selfShopId;
    }

    public void setShopId(long shopId) {
        this.shopId = shopId;
    }

    public void setSampleCutFee(double sampleCutFee) {
        this.sampleCutFee = sampleCutFee;
    }

    public void setSampleCutFeeDiscount(int sampleCutFeeDiscount) {
        this.sampleCutFeeDiscount = sampleCutFeeDiscount;
    }

    public void setTolerance(String tolerance) {
        this.tolerance = tolerance;
    }

    public void setKgToMeter(double kgToMeter) {
        this.kgToMeter = kgToMeter;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setShopIdChanged(int shopIdChanged) {
        this.shopIdChanged = shopIdChanged;
    }

    public void setShopQrcode(String shopQrcode) {
        this.shopQrcode = shopQrcode;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHasSampleCut(int hasSampleCut) {
        this.hasSampleCut = hasSampleCut;
    }

    public void setDetailCatId(int detailCatId) {
        this.detailCatId = detailCatId;
    }

    public void setRefereeId(long refereeId) {
        this.refereeId = refereeId;
    }
}
