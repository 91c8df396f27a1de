/*
 * Holds one product read from JSON: a numeric id, a string definedId, a name, a price and a
 * supplier price.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class Product {
    private long id;

    public long getId() {
        return id;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDefinedId(String definedId) {
        this.definedId = definedId;
    }

    public String getDefinedId() {
        return definedId;
    }

    public void setSupplierPrice(double supplierPrice) {
        this.supplierPrice = supplierPrice;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }

    public String getProName() {
        return proName;
    }

    private String definedId;
    private double supplierPrice;

    public double getSupplierPrice() {
        return supplierPrice;
    }

    private double price;
    private String proName;

    /**
     * Fills every field through its setter. A missing id or price reads as 0, and a missing
     * definedid or proname as an empty string. Setters can later overwrite any of these values.
     */
    public Product(JSONObject obj) {
        setId(obj.optLong("id", 0));
        setDefinedId(obj.optString("definedid", ""));
        setProName(obj.optString("proname", ""));
        setPrice(obj.optDouble("price", 0.00));
        setSupplierPrice(obj.optDouble("supplier_price", 0.00));
    }
}
