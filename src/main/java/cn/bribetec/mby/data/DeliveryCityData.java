/*
 * Caches the delivery cities and the last-used delivery addresses in one process-wide instance.
 * parseData fills it from a server response or from the local file cityData.dat. Cities and
 * addresses are each kept as two parallel lists, ids and names, whose positions match because both
 * are appended in the same loop. The getters load from the file lazily when their list is empty,
 * and parseData with save set writes the response back to that file for later loads.
 */
package cn.bribetec.mby.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.bribetec.base.store.FileUtils;

public class DeliveryCityData {

    /**
     * cityIds.get(i) is the id of cityNames.get(i), and getCityIdByName relies on this alignment.
     */
    private List<Long> cityIds = new ArrayList<>();
    private List<String> cityNames = new ArrayList<>();

    private List<Long> addressIds = new ArrayList<>();
    private List<String> addressNames = new ArrayList<>();

    private long lastCityId;
    private long lastAddressId;
    private long selectedAddressId;

    private DeliveryCityData() {
    }

    public static DeliveryCityData getInstance() {
        return DeliveryCityDataHolder.INSTANCE;
    }

    /**
     * Parses with save false, so reading the cache never rewrites it. File content that is not
     * valid JSON makes the JSONObject constructor throw; this is printed and ignored, which leaves
     * the lists empty so the next getter tries again.
     */
    private void loadCityData(Context context) {
        String json = FileUtils.readFile(context, "cityData.dat", true);
        try {
            this.parseData(context, new JSONObject(json), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getSelectedAddressId() {
        return selectedAddressId;
    }

    /**
     * Finds the name's position in cityNames and returns the id at that position, or 0 when the
     * name is absent. With names ["A", "B"] and ids [3, 7], "B" gives 7.
     */
    public long getCityIdByName(Context context, String name) {
        if (this.cityIds == null || this.cityIds.size() <= 0) {
            loadCityData(context);
        }
        int index = this.cityNames.indexOf(name);
        if (index >= 0) {
            return this.cityIds.get(index);
        }
        return 0L;
    }

    public List<String> getCityNames(Context context) {
        if (this.cityNames == null || this.cityNames.size() <= 0) {
            if (this.cityNames == null) {
                this.cityNames = new ArrayList<>();
            }
            loadCityData(context);
        }
        // Returns the live list, so a caller's edits change the cache, unlike getAddressIds and
        // getAddressNames, which return copies.
        return this.cityNames;
    }

    public void setSelectedAddressId(long id) {
        this.selectedAddressId = id;
    }

    public void parseData(Context context, JSONObject json, boolean save) {
        try {
            JSONArray deliverCityArray = json.optJSONArray("delivercity");
            // Each array replaces its lists only when present and non-empty, so a response without
            // delivercity keeps the cities already cached.
            if (deliverCityArray != null && deliverCityArray.length() > 0) {
                this.cityIds.clear();
                this.cityNames.clear();
                for (int i = 0; i < deliverCityArray.length(); i++) {
                    JSONObject cityObject = deliverCityArray.optJSONObject(i);
                    if (cityObject != null) {
                        this.cityIds.add(cityObject.optLong("cityid", 0L));
                        this.cityNames.add(cityObject.optString("cityname", ""));
                    }
                }
            }

            JSONArray addressArray = json.optJSONArray("last_deliverAddress");
            if (addressArray != null && addressArray.length() > 0) {
                this.addressIds.clear();
                this.addressNames.clear();
                for (int i = 0; i < addressArray.length(); i++) {
                    JSONObject addressObject = addressArray.optJSONObject(i);
                    if (addressObject != null) {
                        this.addressIds.add(addressObject.optLong("id", 0L));
                        this.addressNames.add(addressObject.optString("address", ""));
                    }
                }
            }
            // Unlike the lists, these two are always overwritten and become 0 when their keys are
            // absent.
            this.lastCityId = json.optLong("last_cityid", 0L);
            this.lastAddressId = json.optLong("last_addressid", 0L);
            if (save) {
                FileUtils.writeFile(context, "cityData.dat", json.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String currentAddress;

    public void setCurrentAddress(String address) {
        this.currentAddress = address;
    }

    public List<Long> getAddressIds(Context context) {
        if (this.addressIds == null || this.addressIds.size() <= 0) {
            if (this.addressIds == null) {
                this.addressIds = new ArrayList<>();
            }
            loadCityData(context);
        }
        List<Long> list = new ArrayList<>();
        for (Long one : this.addressIds) {
            list.add(one);
        }
        return list;
    }

    public List<String> getAddressNames(Context context) {
        if (this.addressNames == null || this.addressNames.size() <= 0) {
            if (this.addressNames == null) {
                this.addressNames = new ArrayList<>();
            }
            loadCityData(context);
        }
        List<String> list = new ArrayList<>();
        for (String s : this.addressNames) {
            list.add(s);
        }
        return list;
    }

    private static class DeliveryCityDataHolder {
        static final DeliveryCityData INSTANCE = new DeliveryCityData();
    }
}
