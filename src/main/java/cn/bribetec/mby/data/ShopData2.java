/*
 * Holds one shop together with its options, whose ids are split into product ids and system ids.
 * The JSON constructor reads only the id, name and address. fillFromJson sets the same three
 * fields and then sorts an option list by protype: type 0 adds its proId and type 1 adds its
 * sysId, and both kinds are appended to options. Type, level, flag and image are set only through
 * setters.
 */
package cn.bribetec.mby.data;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.json.JSONObject;

public class ShopData2 {
    private String shopName;
    @Getter
    private String shopAddress;
    private int shopType;
    @Getter
    private int shopLevel;
    @Getter
    private int shopFlag;
    private String shopId;
    @Getter
    private String shopImage;
    /**
     * Both id lists are replaced as a whole by fillFromJson or the setters, not appended to.
     */
    private List<Long> proIds = new ArrayList<>();
    private List<Long> sysIds = new ArrayList<>();
    @Getter
    private List<OptionData> options = new ArrayList<>();

    public ShopData2() {

    }

    public ShopData2(JSONObject json) {
        this.setShopId(json.optString("shopid", ""));
        this.setShopName(json.optString("shopname", ""));
        this.setShopAddress(json.optString("shop_address", ""));
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopType(int value) {
        shopType = value;
    }

    public void setShopId(String id) {
        shopId = id;
    }

    public void setProIds(List<Long> ids) {
        proIds = ids;
    }

    /**
     * Returns without reading json when dataList is null. options is appended to and never
     * cleared, so a second call keeps the earlier options, while proIds and sysIds are replaced.
     * For example, protypes 0, 1, 2 give two options, one proId and one sysId; the type-2 option
     * is dropped.
     */
    public void fillFromJson(JSONObject json, ArrayList<OptionData> dataList) {
        if (dataList == null)
            return;
        this.setShopId(json.optString("shopid", ""));
        this.setShopName(json.optString("shopname", ""));
        this.setShopAddress(json.optString("shop_address", ""));
        List<Long> proIdList = new ArrayList<>();
        List<Long> sysIdList = new ArrayList<>();
        for (OptionData data : dataList) {
            if (data.getProtype() == 0) {
                options.add(data);
                proIdList.add(data.getProId());
            } else if (data.getProtype() == 1) {
                sysIdList.add(data.getSysId());
                options.add(data);
            }
        }
        this.setProIds(proIdList);
        this.setSysIds(sysIdList);
    }

    public void setShopLevel(int value) {
        shopLevel = value;
    }

    public void setShopImage(String value) {
        shopImage = value;
    }

    public void setSysIds(List<Long> ids) {
        sysIds = ids;
    }

    public int getShopType() {
        return shopType;
    }

    public void setShopFlag(int i) {
        shopFlag = i;
    }

    public void setShopName(String name) {
        shopName = name;
    }

    public void setShopAddress(String contact) {
        shopAddress = contact;
    }

    public String getShopName() {
        return shopName;
    }
}
