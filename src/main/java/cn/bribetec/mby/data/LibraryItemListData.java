/*
 * Parses one second-level category from JSON: id, name, level and has_more strings, plus its
 * "books" array as LibraryBookData objects. The constructor then splits the books, in order, into
 * rows of at most three kept beside the flat list, and the setters replace either list without
 * rebuilding the other.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryItemListData implements Serializable {

	private String item_id; 	// 类别id
	private String item_name;
	private String level;
	private String has_more; 	// 是否显示查看更多
	
	private ArrayList<LibraryBookData> mBookArray;
	private ArrayList<ArrayList<LibraryBookData>> mBookForShelfArray;
	
	public LibraryItemListData(JSONObject obj) {
		mBookArray = new ArrayList<LibraryBookData>();
		mBookForShelfArray = new ArrayList<ArrayList<LibraryBookData>>();
		
        setItem_id(obj.optString("item_id", ""));
        setItem_name(obj.optString("item_name", "")); 
        setLevel(obj.optString("level", ""));
        setHas_more(obj.optString("has_more", "")); 
       
        // optJSONArray gives null when "books" is absent or not an array, leaving both lists
        // empty; entries that are not objects are skipped.
        final JSONArray array = obj.optJSONArray("books");
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.optJSONObject(i);
                if (object != null){
                    mBookArray.add(new LibraryBookData(object));
                }
            }
        }
        
        //每三个拟为一组
        if (mBookArray != null) {
	        // count is the number of full groups; the loop may run once more for a partial group
	        // and stops when countTemp is no longer positive, so 7 books give rows of 3, 3 and 1,
	        // while 6 books give just two rows because countTemp reaches 0.
	        int count = mBookArray.size()/3;
			int countTemp = mBookArray.size();
			
			for (int k = 0; k < count+1 && countTemp > 0; k++) {
				ArrayList<LibraryBookData> temp = new ArrayList<LibraryBookData>();
				
				// Takes the remaining count capped at three; the index k*3+num walks the flat list
				// in order.
				int a = countTemp<3? countTemp:3;
				
				for (int num = 0; num < a; num++) {
					
					temp.add(mBookArray.get(k*3+num));
				}
				countTemp -=3;
				mBookForShelfArray.add(temp);
			}
        }
		
	}
	
	public ArrayList<LibraryBookData> getBookArray() {
		return mBookArray;
	}

	public ArrayList<ArrayList<LibraryBookData>> getBookForShelfArray() {
		return mBookForShelfArray;
	}

	public String getHas_more() {
		return has_more;
	}

	public String getItem_id() {
		return item_id;
	}

	public String getItem_name() {
		return item_name;
	}

	public String getLevel() {
		return level;
	}

	public void setBookArray(ArrayList<LibraryBookData> mBookArray) {
		this.mBookArray = mBookArray;
	}

	public void setBookForShelfArray(
			ArrayList<ArrayList<LibraryBookData>> mBookForShelfArray) {
		this.mBookForShelfArray = mBookForShelfArray;
	}

	public void setHas_more(String has_more) {
		this.has_more = has_more;
	}

	public void setItem_id(String item_id) {
		this.item_id = item_id;
	}

	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	
	
}
