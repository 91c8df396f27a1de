/*
 * Holds one book's id, name, image, price and category id as strings read from a JSON object, each
 * falling back to an empty string when its key is absent.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

import org.json.JSONObject;

public class LibraryBookData implements Serializable {

	private String book_id; 	// 图书id
	private String book_name;	// 图书名称
	private String img; 		// 图书图片
	/**
	 * Price is kept as the raw string, so callers must parse it for any arithmetic.
	 */
	private String price;		// 图书价格
	private String item_id;		// 图书所属类别id
	/**
	 * Never read from JSON; it stays 0 until setHasMore is called.
	 */
	private int hasMore ;   //是否显示查看全部按钮
	
	/**
	 * Leaves every string field null, unlike the JSON constructor, which gives empty strings.
	 */
	public LibraryBookData() {
	}
	
	public LibraryBookData(JSONObject obj) {
		
		setBook_id(obj.optString("book_id", ""));
		setBook_name(obj.optString("book_name", ""));
		setImg(obj.optString("img", ""));
		setPrice(obj.optString("price", ""));
		setItem_id(obj.optString("item_id", ""));
		
	}

	public String getBook_id() {
		return book_id;
	}

	public String getBook_name() {
		return book_name;
	}

	public int getHasMore() {
		return hasMore;
	}

	public String getImg() {
		return img;
	}

	public String getItem_id() {
		return item_id;
	}

	public String getPrice() {
		return price;
	}

	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public void setHasMore(int hasMore) {
		this.hasMore = hasMore;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setItem_id(String item_id) {
		this.item_id = item_id;
	}

	public void setPrice(String price) {
		this.price = price;
	}
	
	
}
