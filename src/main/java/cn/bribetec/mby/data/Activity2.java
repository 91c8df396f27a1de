/*
 * Builds an activity record from one JSON object by copying seven scalar fields through its
 * setters. Each object in the "Varieties" array becomes a Product. Missing keys fall back to 0 or
 * an empty string, so the string getters never return null after construction.
 */
package cn.bribetec.mby.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity2 {

    private long id;
    private String prepayPercent;
    private String name;
    private String time;
    private String activityTypeName;
    private String bookingTypeName;
    private String content;
    /**
     * Starts as an empty list, so a JSON object without a Varieties array leaves an empty list
     * rather than null.
     */
    private List<Product> varieties = new ArrayList<>();

    public Activity2(JSONObject jsonObject) {
        // Every key is optional: a missing or non-numeric id becomes 0, and a missing text field
        // becomes "".
        this.setId(jsonObject.optLong("id", 0L));
        this.setPrepayPercent(jsonObject.optString("prepay_percent", ""));
        this.setName(jsonObject.optString("name", ""));
        this.setTime(jsonObject.optString("time", ""));
        this.setActivityTypeName(jsonObject.optString("activity_type_name", ""));
        this.setBookingTypeName(jsonObject.optString("booking_type_name", ""));
        this.setContent(jsonObject.optString("content", ""));

        // This key is capitalised, unlike the snake_case keys above. Lookups are case-sensitive,
        // so a lowercase "varieties" key would be ignored.
        JSONArray vArray = jsonObject.optJSONArray("Varieties");
        if (vArray != null) {
            for (int i = 0; i < vArray.length(); i++) {
                // optJSONObject yields null for elements that are not objects, so those entries
                // are skipped instead of failing the parse; [1, {...}] gives one Product.
                JSONObject vObject = vArray.optJSONObject(i);
                if (vObject != null) {
                    this.varieties.add(new Product(vObject));
                }
            }
            this.setVarieties(this.varieties);
        }
    }

    public long getId() {
        return id;
    }

    public void setVarieties(List<Product> varieties) {
        this.varieties = varieties;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPrepayPercent(String prepayPercent) {
        this.prepayPercent = prepayPercent;
    }

    public String getPrepayPercent() {
        return prepayPercent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setActivityTypeName(String activityTypeName) {
        this.activityTypeName = activityTypeName;
    }

    public String getActivityTypeName() {
        return activityTypeName;
    }

    public void setBookingTypeName(String bookingTypeName) {
        this.bookingTypeName = bookingTypeName;
    }

    public String getBookingTypeName() {
        return bookingTypeName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
