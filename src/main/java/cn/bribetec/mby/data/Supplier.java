/*
 * Pairs a supplier id with its name. The id is kept as a string read with optString, so a numeric
 * JSON id arrives as its text form and a missing one as "".
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class Supplier {

    private String supplierId;
    private String supplierName;

    public Supplier() {
    }

    public Supplier(JSONObject jsonObject) {
        this.setSupplierId(jsonObject.optString("supplierid", ""));
        this.setSupplierName(jsonObject.optString("suppliername", ""));
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }
}
