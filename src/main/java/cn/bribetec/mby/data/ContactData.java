/*
 * Holds a name, value and phone string for one contact entry; it can be built empty, or from JSON
 * where each missing key becomes an empty string.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class ContactData {
    private String name;
    private String value;
    private String tel;

    public ContactData() {

    }

    /**
     * json must be non-null; ProductDetailData passes optJSONObject results here, and those are
     * null for elements that are not objects.
     */
    public ContactData(JSONObject json) {
        this.setName(json.optString("name", ""));
        this.setValue(json.optString("value", ""));
        this.setTel(json.optString("tel", ""));
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
