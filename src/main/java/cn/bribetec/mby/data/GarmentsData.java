/*
 * Holds one album entry read from JSON as a BaseData subclass: an id, an image, a link type, a
 * link value and an extra link value.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class GarmentsData extends BaseData
{
    private long    mAltasTypeID;                // 图册编号
    private String  mAltasImg;                   // 图册图片URL
    private int     mAltasLinkType;              // 链接类型 0：不跳转 1：其它网站链接 2：商家首页 3：商品详情
    private String  mAltasLinkValue;             //其它网站链接
    private String  mAltasLinkValueExtra;        // 该字段内容为链接值类型 对应的ID
 
    /**
     * Implicitly runs BaseData's no-arg constructor, so none of the product keys are read and the
     * image goes to mAltasImg rather than BaseData's file name; a missing "link_type" gives 0, the
     * no-jump case.
     */
    public GarmentsData(JSONObject object)
    {
        mAltasTypeID = object.optLong("id", 0);
        mAltasImg = object.optString("img", "");
        mAltasLinkType = object.optInt("link_type", 0);
        mAltasLinkValue = object.optString("link_value", "");
        // Kept as a string even though its field comment calls it an id.
        mAltasLinkValueExtra = object.optString("link_value_extra", "");
    }

    public String getAltasImg() {
		return mAltasImg;
	}

	public void setAltasImg(String altasImg) {
		this.mAltasImg = altasImg;
	}

	public int getAltasLinkType() {
		return mAltasLinkType;
	}

	public void setAltasLinkType(int altasLinkType) {
		this.mAltasLinkType = altasLinkType;
	}

	public String getAltasLinkValue() {
		return mAltasLinkValue;
	}

	public void setAltasLinkValue(String altasLinkValue) {
		this.mAltasLinkValue = altasLinkValue;
	}

	public long getAltasTypeID() {
		return mAltasTypeID;
	}

	public void setAltasTypeID(long altasTypeID) {
		this.mAltasTypeID = altasTypeID;
	}
	
    public String getAltasLinkValueExtra() {
        return mAltasLinkValueExtra;
    }

    public void setAltasLinkValueExtra(String altasLinkValueExtra) {
        this.mAltasLinkValueExtra = altasLinkValueExtra;
    }


}
