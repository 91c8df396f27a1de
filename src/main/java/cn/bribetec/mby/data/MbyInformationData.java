/*
 * Holds one information item, namely id, image, title, description and add time, read from a JSON
 * object with 0 or an empty string for any absent key.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

/**
 * The constructor sets only this class's own five fields.
 */
public class MbyInformationData extends BaseData {

	private long 	mInfoId;
	private String 	mInfoImg;
	private String 	mInfoTitle;
	private String 	mInfoDescribe;
	private String 	mInfoTime;
	
	
	public MbyInformationData(JSONObject obj) {
		mInfoId = obj.optLong("id", 0);
		mInfoImg = obj.optString("img", "");
		mInfoTitle = obj.optString("title", "");
		mInfoDescribe = obj.optString("describe", "");
		// Kept as the raw "add_time" string; nothing here parses it as a date, so formatting is up
		// to the caller.
		mInfoTime = obj.optString("add_time", "");
		
	}

	public String getInfoDescribe() {
		return mInfoDescribe;
	}

	public long getInfoId() {
		return mInfoId;
	}

	public String getInfoImg() {
		return mInfoImg;
	}

	public String getInfoTime() {
		return mInfoTime;
	}

	public String getInfoTitle() {
		return mInfoTitle;
	}

	public void setInfoDescribe(String infoDescribe) {
		this.mInfoDescribe = infoDescribe;
	}

	public void setInfoId(long infoId) {
		this.mInfoId = infoId;
	}

	public void setInfoImg(String infoImg) {
		this.mInfoImg = infoImg;
	}

	public void setInfoTime(String infoTime) {
		this.mInfoTime = infoTime;
	}

	public void setInfoTitle(String infoTitle) {
		this.mInfoTitle = infoTitle;
	}

	
}
