/*
 * Holds one shop order as parsed from JSON: id and date, several money amounts, order and payment
 * type names, two sets of customer and delivery contact fields, and a list of detail lines. The
 * constructor sets every scalar through its setter with 0 or empty-string defaults. It then
 * appends one ShopOrdersDetailRecordData for each object in the orderdetail array.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopOrdersRecordData implements Serializable {
    public long getOrderid() {
        return orderid;
    }

    public void setOrderid(long orderid) {
        this.orderid = orderid;
    }

    /**
     * Read with optLong, so a missing orderid gives 0 rather than an error.
     */
    private long orderid;

    public String getOrderdate() {
        return orderdate;
    }

    public void setOrderdate(String orderdate) {
        this.orderdate = orderdate;
    }

    /**
     * Kept as the raw text from JSON; no date parsing happens here.
     */
    private String orderdate;

    public double getTotalOrderMoney() {
        return totalOrderMoney;
    }

    public void setTotalOrderMoney(double totalOrderMoney) {
        this.totalOrderMoney = totalOrderMoney;
    }

    /**
     * All money amounts are read as doubles and default to 0 when the key is missing; none is
     * derived from the others.
     */
    private double totalOrderMoney;

    public double getTotalMoney() {
        return totalMoney;
    }

    public void setTotalMoney(double totalMoney) {
        this.totalMoney = totalMoney;
    }

    private double totalMoney;

    public double getCarriage() {
        return carriage;
    }

    public void setCarriage(double carriage) {
        this.carriage = carriage;
    }

    private double carriage;

    public double getProcesscost() {
        return processcost;
    }

    public void setProcesscost(double processcost) {
        this.processcost = processcost;
    }

    private double processcost;

    public String getOrderTypeName() {
        return orderTypeName;
    }

    public void setOrderTypeName(String orderTypeName) {
        this.orderTypeName = orderTypeName;
    }

    private String orderTypeName;

    public String getPayTypeName() {
        return payTypeName;
    }

    public void setPayTypeName(String payTypeName) {
        this.payTypeName = payTypeName;
    }

    private String payTypeName;

    public String getCusname() {
        return cusname;
    }

    public void setCusname(String cusname) {
        this.cusname = cusname;
    }

    private String cusname;

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    private String company;


    /**
     * addr, phone, cusname and company come from their own keys and are separate from address,
     * person and tel further down; the constructor fills both sets independently.
     */
    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    private String addr;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    private String phone;

    /**
     * Read as an int from deliver_type, 0 when missing.
     */
    private int deliver_type;

    public int getDeliver_type() {
        return deliver_type;
    }

    public void setDeliver_type(int deliver_type1) {
        this.deliver_type = deliver_type1;
    }

    public String getDeliverTime() {
        return deliverTime;
    }

    public void setDeliverTime(String deliverTime1) {
        this.deliverTime = deliverTime1;
    }

    private String deliverTime;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    private String address;

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    private String person;

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    private String tel;

    /**
     * Starts empty; the constructor appends to this list, so entries arrive in array order.
     */
    private List<ShopOrdersDetailRecordData> orderdetail = new ArrayList<ShopOrdersDetailRecordData>();

    /**
     * Returns the list itself, not a copy; adding to it changes this order.
     */
    public List<ShopOrdersDetailRecordData> getOrderdetail() {
        return orderdetail;
    }

    /**
     * Replaces the list reference outright; a null argument makes getOrderdetail return null.
     */
    public void setOrderdetail(List<ShopOrdersDetailRecordData> orderdetail) {
        this.orderdetail = orderdetail;
    }

    /**
     * Keys are read with the exact case shown; a key spelled differently counts as missing and
     * gets its default.
     */
    public ShopOrdersRecordData(JSONObject obj) {
        setOrderid(obj.optLong("orderid", 0));
        setOrderdate(obj.optString("orderdate", ""));
        setTotalOrderMoney(obj.optDouble("totalOrderMoney", 0.00));
        setTotalMoney(obj.optDouble("totalMoney", 0.00));
        setCarriage(obj.optDouble("carriage", 0.00));
        setProcesscost(obj.optDouble("processcost", 0.00));
        setOrderTypeName(obj.optString("orderTypeName", ""));
        setPayTypeName(obj.optString("payTypeName", ""));
        setCusname(obj.optString("cusname", ""));
        setCompany(obj.optString("company", ""));
        setAddr(obj.optString("addr", ""));
        setPhone(obj.optString("phone", ""));
        setDeliver_type(obj.optInt("deliver_type", 0));
        setDeliverTime(obj.optString("deliverTime", ""));
        setAddress(obj.optString("address", ""));
        setPerson(obj.optString("person", ""));
        setTel(obj.optString("tel", ""));

        // If orderdetail is missing or not an array, the list stays empty.
        JSONArray list = obj.optJSONArray("orderdetail");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                // Non-object entries come back null and are skipped, so the detail list can be
                // shorter than the array.
                JSONObject tOrderdetail = list.optJSONObject(i);
                if (tOrderdetail != null)
                    orderdetail.add(new ShopOrdersDetailRecordData(tOrderdetail));
            }
        }

    }

}
