/*
 * Holds one banner parsed from JSON, with missing keys giving 0 or an empty string; link type,
 * file name and link value get Lombok getters, while bannerId can only be set.
 */
package cn.bribetec.mby.data;

import lombok.Getter;

import org.json.JSONObject;

// Banner数据：展示图、跳转链接等
public class BannerData {
    // 链接类型
    @Getter
    private int linkType;
    private String bannerId;
    // Banner展示图文件名
    @Getter
    private String fileName;
    // 跳转链接值
    @Getter
    private String linkValue;

    /**
     * json must be non-null, since each key is read through it directly.
     */
    public BannerData(JSONObject json) {
        this.setLinkType(json.optInt("link_type", 0));
        this.setBannerId(json.optString("bannerid", ""));
        this.setFileName(json.optString("filename", ""));
        this.setLinkValue(json.optString("link_value", ""));
    }

    public void setLinkType(int value) {
        this.linkType = value;
    }

    public void setBannerId(String value) {
        this.bannerId = value;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public void setLinkValue(String value) {
        this.linkValue = value;
    }
}
