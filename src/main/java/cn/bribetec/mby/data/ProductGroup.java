/*
 * Holds one product entry of an activity: its defined id, its name, two amounts and a list of
 * ColorVariant objects built from a Colors array. ActivityInfo creates one of these for each
 * object in its Detail array.
 */
package cn.bribetec.mby.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductGroup {
    private double money;

    public ArrayList<ColorVariant> getColors() {
        return colors;
    }
    /**
     * Filled only by the constructor; getColors returns this same list, so changes made through it
     * affect this object.
     */
    private ArrayList<ColorVariant> colors = new ArrayList<ColorVariant>();

    public void setMoney(double money) {
        this.money = money;
    }

    public void setDefinedId(String definedId) {
        this.definedId = definedId;
    }

    public String getDefinedId() {
        return definedId;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }

    public String getProName() {
        return proName;
    }

    private String definedId;

    public double getMoney() {
        return money;
    }

    public double getPrice() {
        return price;
    }

    private String proName;
    private double price;

    public ProductGroup(JSONObject obj) {
        setDefinedId(obj.optString("varietie_definedid", ""));
        setProName(obj.optString("varietie_proname", ""));
        setPrice(obj.optDouble("money", 0.00));
        setMoney(obj.optDouble("price", 0.00));
        // The key is the case-sensitive "Colors". When it is absent, colors stays empty, and
        // entries that are not objects are skipped.
        JSONArray Colors = obj.optJSONArray("Colors");
        if (Colors != null) {
            for (int i = 0; i < Colors.length(); i++) {
                JSONObject jColor = Colors.optJSONObject(i);
                if (jColor != null)
                    colors.add(new ColorVariant(jColor));
            }
        }
    }
}
