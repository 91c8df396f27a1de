/*
 * Builds a library page model from one JSON object: the shop id and title, a flat list of
 * first-level categories from "firstItems" holding only id and name, and a list of second-level
 * category entries from "currentItemBooks", each parsed by LibraryItemListData. Both lists are
 * created before parsing starts, so they exist even when parsing stops early.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibrararyItemData implements Serializable {
	
	private ArrayList<LibraryCategoryData> firstCategory;		//一级分类
	private ArrayList<LibraryItemListData> libraryItemListData;	//二级分类
	private String libraryShopId;
	private String title;

	
	public LibrararyItemData(JSONObject obj){
		firstCategory = new ArrayList<LibraryCategoryData>();
		libraryItemListData = new ArrayList<LibraryItemListData>();
		
		// getJSONArray throws when "firstItems" or "currentItemBooks" is absent or not an array,
		// and the catch only prints, so the object keeps whatever was added before the failure;
		// for example, a missing "currentItemBooks" leaves the categories filled and the book list
		// empty.
		try {
			setLibraryShopId(obj.optString("shopid"));
			setTitle(obj.optString("title"));
			
			JSONArray firstItems = obj.getJSONArray("firstItems");
			for (int i = 0; i < firstItems.length(); i++) {
				String itemId = firstItems.getJSONObject(i).optString("item_id", "");
				String itemName = firstItems.getJSONObject(i).optString("item_name", ""); 
				
				LibraryCategoryData libraryCategoryData = new LibraryCategoryData();
				libraryCategoryData.item_id = itemId;
				libraryCategoryData.item_name = itemName;
				firstCategory.add(libraryCategoryData);
			}
			
			JSONArray items = obj.getJSONArray("currentItemBooks");
			for (int i = 0; i < items.length(); i++) {
				LibraryItemListData listData = new LibraryItemListData(items.getJSONObject(i));
				
				libraryItemListData.add(listData);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<LibraryCategoryData> getFirstCategory() {
		return firstCategory;
	}

	public ArrayList<LibraryItemListData> getLibraryItemListData() {
		return libraryItemListData;
	}

	public String getLibraryShopId() {
		return libraryShopId;
	}

	public String getTitle() {
		return title;
	}

	public void setFirstCategory(ArrayList<LibraryCategoryData> firstCategory) {
		this.firstCategory = firstCategory;
	}

	public void setLibraryItemListData(
			ArrayList<LibraryItemListData> libraryItemListData) {
		this.libraryItemListData = libraryItemListData;
	}

	public void setLibraryShopId(String libraryShopId) {
		this.libraryShopId = libraryShopId;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	
}
