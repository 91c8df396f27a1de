/*
 * Holds one shipping, receiving or return record for an order, built from a JSON object or filled
 * through setters. Quantities and times are kept as the strings the JSON supplies and are not
 * parsed here. page_show_type selects which of the three views, delivery, receiving or return,
 * shows the record.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

import org.json.JSONObject;

public class CollectDeliveryData implements Serializable {
	private long id;			        // 收发货编号 
	private long orderid;			    // 订单编号
	private String  definedid;          //  订单号
	private String proname;			    // 面辅料名称  
	private String apply_number;        // 申请数量
	private String username;			// 申请人
	private String receive_number;		// 接单数量
	private String receive_time;		// 接单时间
	private String remarks;	            // 面料备注
	private	String company;			    // 产品单位
	private String deliver_number;	    // 发货数量
	private String deliver_time;		// 发货时间
	private String return_number;	    // 退货数量
	private String return_time;		    // 退货时间
	private String typename;	        // 快递方式 
	private int deliver_type;		    // 发货类型 
	private String deliverTime;			// 要求发货时间
	private String cusname;			    // 收货方
	private String address;			    // 收货地点
	private String tel;			        // 电话
	private int    page_show_type;      // 1.发货模块显示数据 2.收货模块显示数据 3.退货模块显示数据
	
	
	/**
	 * Leaves strings null and ints 0, so deliver_type is 0 here but 1 when built from JSON that
	 * lacks that key.
	 */
	public CollectDeliveryData() {
	}
	
	/**
	 * Reads each key with a fallback, "" for strings and 0 for numbers, except deliver_type, which
	 * defaults to 1; setter order does not matter because no setter depends on another.
	 */
	public CollectDeliveryData(JSONObject obj) {
		setId(obj.optLong("id", 0));
		setOrderid(obj.optLong("orderid", 0));
		setDefinedid(obj.optString("definedid", ""));
		// A missing "page_show_type" gives 0, which is none of the 1, 2 or 3 values listed on the
		// field.
		setPage_show_type(obj.optInt("page_show_type", 0));
		setProname(obj.optString("proname", ""));
		// Counts such as apply_number are read as text, so a JSON number 5 becomes "5" and a
		// missing key becomes "", not "0".
		setApply_number(obj.optString("apply_number", ""));
		setUsername(obj.optString("username", ""));
		setReceive_number(obj.optString("receive_number", ""));
		setReceive_time(obj.optString("receive_time", ""));
		setRemarks(obj.optString("remarks", ""));
		setCompany(obj.optString("company", ""));
		setDeliver_number(obj.optString("deliver_number", ""));
		setDeliver_time(obj.optString("deliver_time", ""));
		setReturn_number(obj.optString("return_number", ""));
		setReturn_time(obj.optString("return_time", ""));
		setTypename(obj.optString("typename", ""));
		setDeliver_type(obj.optInt("deliver_type", 1));
		// Two separate keys feed two time fields: "deliver_time" goes to deliver_time and
		// "deliverTime" to deliverTime, whose comments name them ship time and required ship time;
		// using the wrong accessor returns the other value.
		setDeliverTime(obj.optString("deliverTime", ""));
		setAddress(obj.optString("address", ""));
		setCusname(obj.optString("cusname", ""));
		setTel(obj.optString("tel", ""));
		
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getOrderid() {
		return orderid;
	}
	public void setOrderid(long orderid) {
		this.orderid = orderid;
	}
	public String getProname() {
		return proname;
	}
	public void setProname(String proname) {
		this.proname = proname;
	}
	public String getApply_number() {
		return apply_number;
	}
	public void setApply_number(String apply_number) {
		this.apply_number = apply_number;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getReceive_number() {
		return receive_number;
	}
	public void setReceive_number(String receive_number) {
		this.receive_number = receive_number;
	}
	public String getReceive_time() {
		return receive_time;
	}
	public void setReceive_time(String receive_time) {
		this.receive_time = receive_time;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getDeliver_number() {
		return deliver_number;
	}
	public void setDeliver_number(String deliver_number) {
		this.deliver_number = deliver_number;
	}
	public String getDeliver_time() {
		return deliver_time;
	}
	public void setDeliver_time(String deliver_time) {
		this.deliver_time = deliver_time;
	}
	public String getReturn_number() {
		return return_number;
	}
	public void setReturn_number(String return_number) {
		this.return_number = return_number;
	}
	public String getReturn_time() {
		return return_time;
	}
	public void setReturn_time(String return_time) {
		this.return_time = return_time;
	}
	public String getTypename() {
		return typename;
	}
	public void setTypename(String typename) {
		this.typename = typename;
	}

	/**
	 * Returns the required ship time read from "deliverTime", distinct from getDeliver_time.
	 */
	public String getDeliverTime() {
		return deliverTime;
	}
	public void setDeliverTime(String deliverTime) {
		this.deliverTime = deliverTime;
	}
	public String getCusname() {
		return cusname;
	}
	public void setCusname(String cusname) {
		this.cusname = cusname;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getDefinedid() {
		return definedid;
	}

	public void setDefinedid(String definedid) {
		this.definedid = definedid;
	}

	public int getDeliver_type() {
		return deliver_type;
	}

	public void setDeliver_type(int deliver_type) {
		this.deliver_type = deliver_type;
	}

	public int getPage_show_type() {
		return page_show_type;
	}

	public void setPage_show_type(int page_show_type) {
		this.page_show_type = page_show_type;
	}
	
	
}
