/*
 * Parses one item's id, name and level from JSON, each defaulting to an empty string; only the
 * name can be read back.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class ItemData {
    private String itemId;
    private String itemName;
    private String level;

    public ItemData(JSONObject json) {
        this.setItemId(json.optString("item_id", ""));
        this.setItemName(json.optString("item_name", ""));
        this.setLevel(json.optString("level", ""));
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemId(String id) {
        itemId = id;
    }

    public void setItemName(String name) {
        itemName = name;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
