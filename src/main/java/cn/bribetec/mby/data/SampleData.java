/*
 * Adds a free-text remark to BaseDataEx for sample items, read from the remark key of JSON or
 * copied from another sample, and set to an empty string by the no-arg and JSON constructors.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

import org.json.JSONObject;

public class SampleData extends BaseDataEx  implements Serializable{
	// 样品新增的字段
	private String mRemark;
	
	public SampleData()
	{
		super();
		setRemark("");
	}
	
	public SampleData(JSONObject jsonObject)
	{	
		super(jsonObject);
		setRemark(jsonObject.optString("remark", ""));
	}

	public SampleData(SampleData data) {

		super(data);
		// Passing the object itself skips the remark copy.
		if (data != this) {
			setRemark(data.getRemark());
		}
	}

	public String getRemark() {
		return mRemark;
	}
	
	public void setRemark(String remark) {
		mRemark = remark;
	}
}
