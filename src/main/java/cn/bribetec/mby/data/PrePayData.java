/*
 * Holds the order id and the amount still to pay for a pre-payment, read from the orderid and
 * needpay keys of a JSON object, each defaulting to 0 when absent.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

import org.json.JSONObject;

public class PrePayData implements Serializable{

	private long mPrePayOrderId;
	private double mPreNeedpay;
	
	public PrePayData(){}
	
	public PrePayData(JSONObject json) {
		
		setPrePayOrderId(json.optLong("orderid", 0));
		setPreNeedpay(json.optDouble("needpay", 0.0));
	}
	
	public double getPreNeedpay() {
		return mPreNeedpay;
	}
	
	public long getPrePayOrderId() {
		return mPrePayOrderId;
	}
	
	public void setPreNeedpay(double preNeedpay) {
		this.mPreNeedpay = preNeedpay;
	}
	
	public void setPrePayOrderId(long prePayOrderId) {
		this.mPrePayOrderId = prePayOrderId;
	}
}
