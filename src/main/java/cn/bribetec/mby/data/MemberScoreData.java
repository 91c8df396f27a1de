/*
 * Holds a member's score summary read from one JSON object: customer id, current and next level
 * names, level marker, total and available scores, two category totals, rights name, gift image
 * and the next-level score. Each field starts at 0 or an empty string and the constructor
 * reassigns it with the same fallback, so a missing key leaves that default. Scores stay strings
 * exactly as sent, so any arithmetic needs parsing by the caller.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

import org.json.JSONObject;

public class MemberScoreData implements Serializable {

	
	/**
	 * The only int field; optInt gives 0 when cus_score_type is absent.
	 */
	private int 	mCusScoreType = 0;			// cus_score_type
	private String 	mCusid = "";				// cusid 				用户id 
	private String 	mLevelName = "";  			// level_name  			资格等级
	private String 	mNextLevelName = "";		// next_level_name 		升下个等级
	private String 	mLevelIden = "";			// level_iden 			资格等级
	private String 	mTotalScore = ""; 			// total_score 			累计积分
	private String 	mTotalAvailableScore = "";	// total_available_score 可用积分
	private String 	mTotalCatOne = ""; 			// total_cat_one
	private String 	mTotalCatTwo  = ""; 		// total_cat_two
	private String 	mRightsName = ""; 			// rights_name 			权益名称
	private String 	mBenefitImg = ""; 			// img 			特权礼品图片地址
	
	/**
	 * Read last in the constructor, from next_score; like the other scores it is not parsed into a
	 * number.
	 */
	private String 	mNextScore = ""; 			// next_score 			升级积分
	
	/**
	 * Each key is read on its own with an opt call, so one absent or odd value does not stop the
	 * others from being read.
	 */
	public MemberScoreData(JSONObject obj) {
		mCusScoreType = obj.optInt("cus_score_type", 0);
		mCusid = obj.optString("cusid", "");
		mLevelName = obj.optString("level_name", "");
		mNextLevelName = obj.optString("next_level_name", "");
		mLevelIden = obj.optString("level_iden", "");
		mTotalScore = obj.optString("total_score", "");
		mTotalAvailableScore = obj.optString("total_available_score", "");
		mTotalCatOne = obj.optString("total_cat_one", "");
		mTotalCatTwo = obj.optString("total_cat_two", "");
		mRightsName = obj.optString("rights_name", "");
		// The generic "img" key fills the benefit image field.
		mBenefitImg = obj.optString("img", "");
		mNextScore = obj.optString("next_score", "");
	}

	public String getBenefitImg() {
		return mBenefitImg;
	}

	public int getCusScoreType() {
		return mCusScoreType;
	}

	public String getCusid() {
		return mCusid;
	}

	public String getLevelIden() {
		return mLevelIden;
	}

	public String getLevelName() {
		return mLevelName;
	}

	public String getNextLevelName() {
		return mNextLevelName;
	}

	

	public String getNextScore() {
		return mNextScore;
	}

	public String getRightsName() {
		return mRightsName;
	}

	public String getTotalAvailableScore() {
		return mTotalAvailableScore;
	}

	public String getTotalCatOne() {
		return mTotalCatOne;
	}

	public String getTotalCatTwo() {
		return mTotalCatTwo;
	}

	public String getTotalScore() {
		return mTotalScore;
	}

	public void setBenefitImg(String benefitImg) {
		this.mBenefitImg = benefitImg;
	}
	
	
	/**
	 * The parameter name differs from the field, but it simply stores the cus_score_type value.
	 */
	public void setCusScoreType(int cusSoScoreType) {
		this.mCusScoreType = cusSoScoreType;
	}

	public void setCusid(String cusid) {
		this.mCusid = cusid;
	}

	public void setLevelIden(String levelIden) {
		this.mLevelIden = levelIden;
	}

	public void setLevelName(String levelName) {
		this.mLevelName = levelName;
	}
	public void setNextLevelName(String nextLevelName) {
		this.mNextLevelName = nextLevelName;
	}

	public void setNextScore(String nextScore) {
		this.mNextScore = nextScore;
	}

	public void setRightsName(String rightsName) {
		this.mRightsName = rightsName;
	}

	public void setTotalAvailableScore(String totalAvailableScore) {
		this.mTotalAvailableScore = totalAvailableScore;
	}

	public void setTotalCatOne(String totalCatOne) {
		this.mTotalCatOne = totalCatOne;
	}

	public void setTotalCatTwo(String totalCatTwo) {
		this.mTotalCatTwo = totalCatTwo;
	}

	public void setTotalScore(String totalScore) {
		this.mTotalScore = totalScore;
	}
	
	
}
