/*
 * Holds the order-line fields that OptionData does not keep: comment state, sample-cut fees,
 * product and knit types, unit name and several ids. Values come either from a server JSON object,
 * where each missing key falls back to 0 or an empty string, or from another instance through the
 * copy constructor. Later updates go through modifyData, which lets the parent apply its own keys
 * first and then takes only commentType, marking the object as modified.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class OrderDetailData extends  OptionData  {

	private int mCommentType; // 是否评价
	private double mOrderSampleCutFee; // 样品费用
	private double mOrderNeedSampleCutFee;
	private int mProductType;
	private int mKnitType;
	private String mUnitName;
	private long mRefereeid;
	private int mIsNoScoreCustomer;
	private int mRightsId;
	/**
	 * Starts at 0 for the no-arg constructor; the JSON constructor sets it from has_sample_cut,
	 * which also defaults to 0.
	 */
	private int mHasSampleCut = 0;

	public OrderDetailData(){}
	/**
	 * super(jsonObject) runs first, so the parent has read its own keys before these fields are
	 * read from the same object.
	 */
	public OrderDetailData(JSONObject jsonObject) {
		super(jsonObject);

		setCommentType(jsonObject.optInt("commentType", 0));
		setOrderSampleCutFee(jsonObject.optDouble("sample_cut_fee", 0.0));
		setOrderNeedSampleCutFee(jsonObject.optDouble("need_sample_cut_fee", 0.0));
		setProductType(jsonObject.optInt("product_type",0));
		setKnitType(jsonObject.optInt("zz_type",0));
		setUnitName(jsonObject.optString("unit_name",""));
		setRefereeId(jsonObject.optLong("referee_id", 0));
		setIsNoScoreCustomer( jsonObject.optInt("is_no_score_customer", 0) );
		setRightsId(jsonObject.optInt("rights_id",0));
		setHasSampleCut(jsonObject.optInt("has_sample_cut",0));
	}
	
	/**
	 * The copy also takes the source's modified flag, so copying an object already changed by
	 * modifyData still reports it as modified.
	 */
	public OrderDetailData(OrderDetailData data) {
		super(data);
		
		setCommentType(data.getCommentType());
		setOrderNeedSampleCutFee(data.getOrderNeedSampleCutFee());
		setOrderSampleCutFee(data.getOrderSampleCutFee());
		setProductType(data.getProductType());
		setKnitType(data.getKnitType());
		setUnitName(data.getUnitName());
		setRefereeId(data.getRefereeId());
		setModified(data.isModified());
		setIsNoScoreCustomer(data.getIsNoScoreCustomer());
		setRightsId(data.getRightsId());
		setHasSampleCut(data.getHasSampleCut());
	}

	public int getCommentType() {
		return mCommentType;
	}

	@Override
	public int getHasSampleCut() {
		return mHasSampleCut;
	}

	@Override
	public long getRefereeId() {
		return mRefereeid;
	}
	
	@Override
	public int getKnitType() {
		return mKnitType;
	}

	@Override
	public int getProductType() {
		return mProductType;
	}

	public double getOrderSampleCutFee() {
		return mOrderSampleCutFee;
	}

	@Override
	public double getOrderNeedSampleCutFee() {
		return mOrderNeedSampleCutFee;
	}

	public String getUnitName() {
		return mUnitName;
	}

	public  int getIsNoScoreCustomer() {
		return mIsNoScoreCustomer;
	}

	public  int getRightsId() {
		return mRightsId;
	}

	/**
	 * Any commentType above zero counts as commented; the default 0 from a missing key, or any
	 * negative value, gives false.
	 */
	public boolean isCommented() {
		return mCommentType > 0;
	}

	@Override
	public void modifyData(JSONObject jsonObject) {

		super.modifyData(jsonObject);

		// The update happens only when the key is present; otherwise the comment type is kept and
		// the modified flag is left as the parent set it.
		if (jsonObject.has("commentType")) {
			setCommentType(jsonObject.optInt("commentType"));
			setModified(true);
		}		
	}

	public void setCommentType(int commentType) {
		this.mCommentType = commentType;
	}

	@Override
	public void setHasSampleCut(int hasSampleCut) {
		this.mHasSampleCut = hasSampleCut;
	}

	@Override
	public void setRefereeId(long refereeId) {
		this.mRefereeid = refereeId;
	}
	
	@Override
	public void setKnitType(int knitType) {
		this.mKnitType = knitType;
	}

	@Override
	public void setProductType(int productType) {
		this.mProductType = productType;
	}

	public void setOrderSampleCutFee(double orderSampleCutFee) {
		this.mOrderSampleCutFee = orderSampleCutFee;
	}
	
	@Override
	public void setOrderNeedSampleCutFee(double orderNeedSampleCutFee) {
		this.mOrderNeedSampleCutFee = orderNeedSampleCutFee;
	}

	public void setUnitName(String unitName) {
		this.mUnitName = unitName;
	}

	public void setIsNoScoreCustomer( int isNoScoreCustomer) {
		this.mIsNoScoreCustomer = isNoScoreCustomer;
	}

	public void setRightsId( int rightsId) {
		this.mRightsId = rightsId;
	}

}
