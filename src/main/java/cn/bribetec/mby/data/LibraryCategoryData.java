/*
 * Public id and name of one first-level category, assigned directly by LibrararyItemData.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

public class LibraryCategoryData implements Serializable {
	
	public String item_id;
	public String item_name;
	
	public LibraryCategoryData() {
		super();
	}

}
