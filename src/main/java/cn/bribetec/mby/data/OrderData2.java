/*
 * Holds one order summary: id, two money amounts, trade name, time, customer and company. The JSON
 * constructor maps the server keys, e.g. "totalOrderMoney" to totalMoney and "cusname" to
 * customerName, and uses 0 or an empty string for missing keys. The no-argument constructor leaves
 * the strings null and the numbers zero.
 */
package cn.bribetec.mby.data;

import lombok.Getter;

import org.json.JSONObject;

public class OrderData2 {
    //订单id
    private long orderId;
    /**
     * Read with optDouble, so a value that is neither a number nor a numeric string falls back to
     * 0.
     */
    private double totalMoney;
    private double totalFee;
    private String tradeName;
    private String time;
    @Getter
    private String customerName;
    /**
     * Has a handwritten getter, while customerName gets its getter from Lombok.
     */
    private String company;

    public OrderData2() {

    }

    public OrderData2(JSONObject json) {
        this.setOrderId(json.optLong("orderid", 0));
        this.setTotalMoney(json.optDouble("totalOrderMoney", 0));
        this.setTotalFee(json.optDouble("total_fee", 0));
        this.setTradeName(json.optString("trade_name", ""));
        this.setTime(json.optString("time", ""));
        this.setCustomerName(json.optString("cusname", ""));
        this.setCompany(json.optString("company", ""));

    }

    public long getOrderId() {
        return orderId;
    }

    public void setTotalMoney(double value) {
        totalMoney = value;
    }

    public void setOrderId(long id) {
        orderId = id;
    }

    public void setTradeName(String name) {
        tradeName = name;
    }

    public double getTotalMoney() {
        return totalMoney;
    }

    public void setTotalFee(double fee) {
        totalFee = fee;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public double getTotalFee() {
        return totalFee;
    }

    public void setCustomerName(String name) {
        customerName = name;
    }

    public String getTradeName() {
        return tradeName;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTime() {
        return time;
    }

    public String getCompany() {
        return company;
    }
}
