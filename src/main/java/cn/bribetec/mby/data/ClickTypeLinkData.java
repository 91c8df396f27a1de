/*
 * Bean holding mAdvTypeId, mLinkType, mLinkValue and mTimes, set and read only through its
 * accessors; with no constructor beyond the default, the strings start null and the ints 0.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

public class ClickTypeLinkData implements Serializable
{
    private String mAdvTypeId;
    private int mLinkType;
    private String mLinkValue;
    private int mTimes;

    public String getAdvTypeId()
    {
        return mAdvTypeId;
    }

    public int getLinkType()
    {
        return mLinkType;
    }

    public String getLinkValue()
    {
        return mLinkValue;
    }

    public int getTimes()
    {
        return mTimes;
    }

    public void setAdvTypeId(String advTypeId)
    {
        this.mAdvTypeId = advTypeId;
    }

    public void setLinkType(int linkType)
    {
        this.mLinkType = linkType;
    }

    public void setLinkValue(String linkValue)
    {
        this.mLinkValue = linkValue;
    }

    public void setTimes(int times)
    {
        this.mTimes = times;
    }
}
