/*
 * Copies one wallet record's fields out of a JSONObject once, in the constructor, and exposes them
 * through getters only, so a record does not change after it is built.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

/**
 * One red packet record of the wallet. Missing keys give id 0 and "" for the rest.
 */
public class WithdrawRecord {

    private long id;
    private String name;
    private String time;
    private String money;
    private String status;
    private String description;

    public WithdrawRecord(JSONObject obj) {
        // optLong also accepts a numeric string such as "42"; a value it cannot read as a number
        // gives 0.
        id = obj.optLong("id", 0);
        name = obj.optString("name", "");
        time = obj.optString("time", "");
        money = obj.optString("money", "");
        status = obj.optString("status", "");
        description = obj.optString("description", "");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getMoney() {
        return money;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
