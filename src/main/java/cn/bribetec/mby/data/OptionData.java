/*
 * Adds four order option strings, namely delivery date and processing, quality and packing
 * requirements, to BaseDataEx. Instances are built empty, from a base object, as a copy of another
 * OptionData, or from JSON; modifyData applies a partial JSON update and sets the modified flag
 * for each option key present, and same compares the four strings before deferring to the base
 * comparison.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

import cn.bribetec.mby.common.AppUtils;

public class OptionData extends BaseDataEx {

	private String  mDeliveryDate = "";     
	private String  mProcessReq = "";       
	private String  mQualityReq = "";       
	private String  mPackageReq = "";    
	
	public OptionData() {
	}
	
	/**
	 * Copies only base fields; the four option strings keep their empty initial values.
	 */
	public OptionData(BaseDataEx data) {
		super(data);
	}
	
	public OptionData(OptionData data) {
		super(data);
		setDeliveryDate(data.mDeliveryDate);
		setProcessReq(data.mProcessReq);
		setQualityReq(data.mQualityReq);
		setPackageReq(data.mPackageReq);
		
	}
	
	public OptionData(JSONObject obj) {
		super(obj);
		// Runs after super(obj), so these values replace anything the base constructor set for
		// them, with 0 when absent.
		setIsTiao(obj.optInt("isTiao",0));
		setTiaoNumber(obj.optInt("tiao_number",0));
		// Here only the delivery date passes through AppUtils.removeNullText; the three
		// requirement strings are stored as sent.
		setDeliveryDate(AppUtils.removeNullText(obj.optString("deliverydate","")));
		setProcessReq(obj.optString("processrequirements",""));
		setQualityReq(obj.optString("qualityrequirements",""));
		setPackageReq(obj.optString("packingrequirements",""));
	}
	
	public String getDeliveryDate() { return mDeliveryDate; }
    public String getPackageReq() { return mPackageReq; }
    public String getProcessReq() { return mProcessReq; }
    public String getQualityReq() { return mQualityReq; }
    
    @Override
    public void modifyData(JSONObject obj) {
        super.modifyData(obj);

        // has() tests presence, so an absent key leaves its value and the flag alone, while a
        // present key marks the object modified even if its value is unchanged.
        if (obj.has("deliverydate")) {
            setDeliveryDate(AppUtils.removeNullText(obj.optString("deliverydate")));
            setModified(true);
        }
        if (obj.has("processrequirements")) {
            setProcessReq(AppUtils.removeNullText(obj.optString("processrequirements")));
            setModified(true);
        }
        if (obj.has("qualityrequirements")) {
            setQualityReq(AppUtils.removeNullText(obj.optString("qualityrequirements")));
            setModified(true);
        }
        if (obj.has("packingrequirements")) {
            setPackageReq(AppUtils.removeNullText(obj.optString("packingrequirements")));
            setModified(true);
        }
    }
    
	
	public boolean same(OptionData data) {
        // A mismatch in any of the four strings returns false without calling the base comparison.
        if (mDeliveryDate.equals(data.mDeliveryDate) && mProcessReq.equals(data.mProcessReq) &&
                mQualityReq.equals(data.mQualityReq) && mPackageReq.equals(data.mPackageReq)) {
            return super.same(data);
        }

        return false;
    }
	
    public void setDeliveryDate(String deliveryDate) { mDeliveryDate = deliveryDate; }
    public void setPackageReq(String packageReq) { mPackageReq = packageReq; }
    public void setProcessReq(String processReq) { mProcessReq = processReq; }
    public void setQualityReq(String qualityReq) { mQualityReq = qualityReq; }

}
