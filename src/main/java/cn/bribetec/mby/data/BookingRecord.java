/*
 * Holds one booking entry parsed from JSON. Values are set once in the constructor and then only
 * read, since the class has no setters.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class BookingRecord {

    private long id;
    private long bookingId;
    private String name;
    private String time;
    private String activityTypeName;
    private String bookingTypeName;

    /**
     * Missing keys default to 0 for the two ids and to an empty string for the text fields, so the
     * getters never return null.
     */
    public BookingRecord(JSONObject jsonObject) {
        this.id = jsonObject.optLong("id", 0L);
        this.bookingId = jsonObject.optLong("booking_id", 0L);
        this.name = jsonObject.optString("name", "");
        this.time = jsonObject.optString("time", "");
        this.activityTypeName = jsonObject.optString("activity_type_name", "");
        this.bookingTypeName = jsonObject.optString("booking_type_name", "");
    }

    public long getId() {
        return id;
    }

    public long getBookingId() {
        return bookingId;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getActivityTypeName() {
        return activityTypeName;
    }

    public String getBookingTypeName() {
        return bookingTypeName;
    }
}
