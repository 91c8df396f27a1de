/*
 * Groups three plain holders for an address hierarchy: Province, City and District. A City points
 * to its province through proId, and a District to its city through cityId, so callers match these
 * ids to build the tree. Each has a positional constructor that stores values as given, and a JSON
 * constructor that defaults missing ids to 0 and trims names.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class Region {

    public static class Province {
        public int proId;
        public String name;
        public int proSort;
        public String remark;

        public Province(int proID, String Name, int ProSort, String ProRemark) {
            proId = proID;
            name = Name;
            proSort = ProSort;
            remark = ProRemark;
        }

        public Province(JSONObject obj) {
            proId = obj.optInt("ProID", 0);
            name = obj.optString("Name", "").trim();
            proSort = obj.optInt("ProSort", 0);
            // The remark is trimmed like the name, so padded text from JSON is stored without
            // outer spaces.
            remark = obj.optString("ProRemark", "").trim();
        }
    }

    public static class City {
        public int cityId;
        public String name;
        public int proId;
        public int citySort;

        public City(int CityID, String Name, int ProID, int CitySort) {
            cityId = CityID;
            name = Name;
            proId = ProID;
            citySort = CitySort;
        }

        public City(JSONObject obj) {
            cityId = obj.optInt("CityID", 0);
            name = obj.optString("Name", "").trim();
            proId = obj.optInt("ProID", 0);
            citySort = obj.optInt("CitySort", 0);
        }
    }

    public static class District {
        public int disId;
        public String name;
        public int cityId;
        public int sortOrder;

        public District(int DisID, String Name, int CityID, int SortOrder) {
            disId = DisID;
            name = Name;
            cityId = CityID;
            sortOrder = SortOrder;
        }

        /**
         * The JSON path reads no sort field, so sortOrder is always 0 here; only the positional
         * constructor sets it.
         */
        public District(JSONObject obj) {
            disId = obj.optInt("DisID", 0);
            name = obj.optString("Name", "").trim();
            cityId = obj.optInt("CityID", 0);
            sortOrder = 0;
        }
    }

}
