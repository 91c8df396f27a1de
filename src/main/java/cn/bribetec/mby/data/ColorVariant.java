/*
 * Holds one color entry of a product group as parsed from JSON: a color number, a unit name, a
 * price, a quantity and the tiao_number integer.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class ColorVariant {
    private int tiaoNumber;

    public int getTiaoNumber() {
        return tiaoNumber;
    }

    public void setTiaoNumber(int tiaoNumber) {
        this.tiaoNumber = tiaoNumber;
    }

    private String colorNo;

    public String getColorNo() {
        return colorNo;
    }

    public void setColorNo(String colorNo) {
        this.colorNo = colorNo;
    }
    private double number;

    public double getNumber() {
        return number;
    }

    public void setNumber(double number) {
        this.number = number;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    private String unitName;
    private double price;

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Reads number and price as doubles and tiao_number as an int. Any missing key gives 0 or an
     * empty string, so a partial entry still builds.
     */
    public ColorVariant(JSONObject obj){
        setTiaoNumber(obj.optInt("tiao_number",0));
        setNumber(obj.optDouble("number",0));
        setPrice(obj.optDouble("price",0));
        setColorNo(obj.optString("color_no",""));
        setUnitName(obj.optString("unit_name",""));
    }

}
