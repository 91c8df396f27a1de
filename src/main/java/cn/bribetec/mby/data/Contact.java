/*
 * Holds a contact's id, phone and name read from a JSON object, defaulting to 0 and empty strings
 * when keys are missing; the setters allow later changes.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class Contact {

    private long id;
    private String phone;
    private String name;

    public Contact(JSONObject jsonObject) {
        this.setId(jsonObject.optLong("id", 0L));
        this.setPhone(jsonObject.optString("phone", ""));
        this.setName(jsonObject.optString("name", ""));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
