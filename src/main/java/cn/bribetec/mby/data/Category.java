/*
 * Holds one category read from JSON: id, name, file name, type and sort id.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class Category {

	/**
	 * Sets only id and sortId to 0; name and fileName stay null until set.
	 */
	public Category(){
		id = 0;
		sortId = 0;
	}

	/**
	 * Missing keys fall back to 0 or an empty string; id is read as a long.
	 */
	public Category(JSONObject obj) {
		id = obj.optLong("categoryid", 0);
		name = obj.optString("categoryname", "");
		fileName = obj.optString("filename", "");
		type = obj.optInt("type", 0);
		sortId = obj.optInt("sortid", 0);
	}

	private long id;

	public long getId() {
		return id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	private String name;

	public int getType() {
		return type;
	}

	private String fileName;
	private int type;
	private int sortId;

	public int getSortId() {
		return sortId;
	}

}
