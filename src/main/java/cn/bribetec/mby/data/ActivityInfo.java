/*
 * Holds one activity record parsed from a JSON object: name, time, type labels, content, money and
 * prepaid money, plus a list of ProductGroup entries built from its Detail array. All parsing
 * happens in the constructor, which fills each field through its setter. Later setter calls can
 * overwrite those values, and the details list is filled there once.
 */
package cn.bribetec.mby.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityInfo {
    private double prepayMoney;

    public String getName() {
        return name;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String name;

    public String getTime() {

        return time;
    }

    public void setPrepayMoney(double prepayMoney) {
        this.prepayMoney = prepayMoney;
    }

    public void setTime(String time) {

        this.time = time;
    }

    private String time;

    public String getActivityTypeName() {
        return activityTypeName;
    }

    public void setActivityTypeName(String activityTypeName) {
        this.activityTypeName = activityTypeName;
    }

    private String activityTypeName;

    public String getBookingTypeName() {
        return bookingTypeName;
    }

    public void setBookingTypeName(String bookingTypeName) {
        this.bookingTypeName = bookingTypeName;
    }

    private String bookingTypeName;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    private String content;

    private double money;

    public double getMoney() {
        return money;
    }

    public double getPrepayMoney() {
        return prepayMoney;
    }
    /**
     * Filled only by the constructor, one ProductGroup per object entry of the Detail array in
     * array order; empty when that key is absent.
     */
    private ArrayList<ProductGroup> details = new ArrayList<ProductGroup>();

    public ActivityInfo(JSONObject obj) {
        setName(obj.optString("name", ""));
        setTime(obj.optString("time", ""));
        setActivityTypeName(obj.optString("activity_type_name", ""));
        setBookingTypeName(obj.optString("booking_type_name", ""));
        setContent(obj.optString("content", ""));
        setMoney(obj.optDouble("money", 0.00));
        setPrepayMoney(obj.optDouble("prepay_money", 0.00));
        // The key is the case-sensitive "Detail"; if it is missing or not an array, details stays
        // empty instead of failing.
        JSONArray Details = obj.optJSONArray("Detail");
        if (Details != null) {
            for (int i = 0; i < Details.length(); i++) {
                JSONObject jDeteail = Details.optJSONObject(i);
                // Entries that are not JSON objects come back as null and are skipped, so details
                // can be shorter than the array.
                if (jDeteail != null)
                    details.add(new ProductGroup(jDeteail));
            }
        }
    }
}
