/*
 * Holds one shop entry from JSON: a string id, a name, a sort id and a show flag.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class ShopEntry {
    private String name;

    public String getId() {
        return id;
    }
public ShopEntry(JSONObject obj){
        setId(obj.optString("id", ""));
        setName(obj.optString("name", ""));
    // sortid is kept as text, not a number.
    setSortId(obj.optString("sortid", ""));
    // Only the exact text 1 makes show true; 0, other text, surrounding spaces or a missing key
    // give false.
    setShow(obj.optString("is_show", "").equals("1"));
}
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String id;

    public void setShow(boolean show) {
        this.show = show;
    }

    private boolean show;

    public void setSortId(String sortId) {
        this.sortId = sortId;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String sortId;
}
