/*
 * Holds one coupon read from JSON; it is set only in the constructor and exposed through getters.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class Coupon {
    private long id;
    private String name;
    /**
     * Kept as the raw text of max_money, not parsed, so callers convert it themselves.
     */
    private String maxMoney;
    private String startTime;
    private String endTime;

    public Coupon(JSONObject obj){
        id = obj.optLong("id",0);
        name = obj.optString("name","");
        maxMoney = obj.optString("max_money","");
        startTime = obj.optString("start_time","");
        endTime = obj.optString("end_time","");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMaxMoney() {
        return maxMoney;
    }

    public String getStartTime() {
        return startTime;
    }
}
