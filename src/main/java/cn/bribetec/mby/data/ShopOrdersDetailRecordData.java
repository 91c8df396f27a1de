/*
 * Holds one product line of a shop order: product id, price, quantity, sample-cut fee, display
 * fields and three free-text requirement notes. It can start empty, be copied field by field from
 * another record, or be read from JSON, where every missing key gives 0 or an empty string. The
 * quantity is a double, so fractional amounts such as 2.5 are kept.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopOrdersDetailRecordData implements Serializable{

	private long proid;
	private double price;
	private double number;
	private String proname;
	private double sample_cut_fee;
	private String definedid;      //产品编号
	private String unit_name;      //产品的单位
	private String img;             //产品展示图片
	private int  protype;           //产品类型
	
	private String qualityrequirements;     //质量要求
	private String packingrequirements;     //包装要求
	private String processrequirements;     //加工要求
	
	public ShopOrdersDetailRecordData()
	{
		
	}
	
	/**
	 * Each field is copied by value, and the strings are the same immutable objects, so later
	 * setters on either record do not affect the other.
	 */
	public ShopOrdersDetailRecordData(ShopOrdersDetailRecordData data)
	{
		setProid(data.getProid());
		setPrice(data.getPrice());
		setNumber(data.getNumber());
		setSample_cut_fee(data.getSample_cut_fee());
		setUnit_name(data.getUnit_name());
		setProname(data.getProname());
		setDefinedid(data.getDefinedid());
		setImg(data.getImg());
		setProtype(data.getProtype());
		setQualityrequirements(data.getQualityrequirements());
		setPackingrequirements(data.getPackingrequirements());
		setProcessrequirements(data.getProcessrequirements());
	}
	
	public ShopOrdersDetailRecordData( JSONObject json){
		
		setProid(json.optLong("proid", 0));
		// The float defaults widen to 0.0, and optDouble also parses numeric strings, so a price
		// sent as "12.5" reads as 12.5.
		setPrice(json.optDouble("price", 0.0f));
		setNumber(json.optDouble("number", 0.0f));
		setSample_cut_fee(json.optDouble("sample_cut_fee", 0));
		setUnit_name(json.optString("unit_name", ""));
		setProname(json.optString("proname", ""));
		setDefinedid(json.optString("definedid", ""));
		setImg(json.optString("img", ""));
		// protype defaults to 0 when the key is absent or does not hold a number.
		setProtype(json.optInt("protype", 0));

		// The three requirement notes are optional and come back as empty strings, not null, when
		// absent, so callers can show them without a null check.
		setQualityrequirements(json.optString("qualityrequirements", ""));
		setPackingrequirements(json.optString("packingrequirements", ""));
		setProcessrequirements(json.optString("processrequirements", ""));
	}

	public String getDefinedid() {
		return definedid;
	}

	public String getImg() {
		return img;
	}

	public double getNumber() {
		return number;
	}

	public String getPackingrequirements() {
		return packingrequirements;
	}

	public double getPrice() {
		return price;
	}

	public String getProcessrequirements() {
		return processrequirements;
	}

	public long getProid() {
		return proid;
	}

	public String getProname() {
		return proname;
	}

	public int getProtype() {
		return protype;
	}
	
    public String getQualityrequirements() {
		return qualityrequirements;
	}

	public double getSample_cut_fee() {
		return sample_cut_fee;
	}

	public String getUnit_name() {
		return unit_name;
	}

	public void setDefinedid(String definedid) {
		this.definedid = definedid;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setNumber(double number) {
		this.number = number;
	}

	public void setPackingrequirements(String packingrequirements) {
		this.packingrequirements = packingrequirements;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setProcessrequirements(String processrequirements) {
		this.processrequirements = processrequirements;
	}

	public void setProid(long proid) {
		this.proid = proid;
	}

	public void setProname(String proname) {
		this.proname = proname;
	}

	public void setProtype(int protype) {
		this.protype = protype;
	}

	public void setQualityrequirements(String qualityrequirements) {
		this.qualityrequirements = qualityrequirements;
	}

	public void setSample_cut_fee(double sample_cut_fee) {
		this.sample_cut_fee = sample_cut_fee;
	}

	public void setUnit_name(String unit_name) {
		this.unit_name = unit_name;
	}

	
}
