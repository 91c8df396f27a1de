/*
 * Pairs a scanned id string with a scan type on top of BaseData; the two-argument constructor sets
 * both, while the JSON constructor only passes the object to BaseData.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class ScanData extends BaseData{
	private String mScanId;
	private int mScanType;
	
	public ScanData(String scanId, int type) {

		setScanId(scanId);
		setScanType(type);
	}
	
	public ScanData(JSONObject jsonObject) {
		
		super(jsonObject);
	}
	
	public String getScanId() {
		return mScanId;
	}
	
	public int getScanType(){
		return mScanType;
	}
	
	public void  setScanId(String id) {
		mScanId = id;
	}
	
	public void setScanType(int type){
		mScanType = type;
	}
}
