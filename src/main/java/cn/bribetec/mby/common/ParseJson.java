/*
 * Turns a JSON object into five lists for category browsing: ingredient tags from "chengfen", hot
 * tags from "hot_tags", popular strings from "popurlar_others", and two recommendation lists from
 * "child_recommend" and "other_child_recommend". Each tag object becomes a CateClassData carrying
 * its id and mobile_name, plus image for hot tags and child recommendations. The arrays are read
 * in that order inside one try block, and a fixed "other tags" entry is added to the hot tags
 * after the popular strings are read. Getters return the live lists, and setters replace them.
 */
package cn.bribetec.mby.common;

import cn.bribetec.mby.data.CateClassData;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJson implements Serializable{

    private ArrayList<CateClassData> chenfenData;
    private ArrayList<CateClassData> hottagsData;
    private ArrayList<CateClassData> childData;
    private ArrayList<CateClassData> otherChildData;
    private ArrayList<String>        popularData;

    /**
     * Leaves every list null; only the JSON constructor or the setters fill them.
     */
    public ParseJson()
    {
    }

    public ParseJson(JSONObject obj)
    {
        chenfenData    = new ArrayList<CateClassData>();
        hottagsData    = new ArrayList<CateClassData>();
        popularData    = new ArrayList<String>();
        childData      = new ArrayList<CateClassData>();
        otherChildData = new ArrayList<CateClassData>();

        // Keys are read in a fixed order, and the first JSONException ends parsing. For example,
        // if "popurlar_others" is missing, the ingredient and hot tag lists are filled, but the
        // extra hot tag is not added and both recommendation lists stay empty. Inside an array,
        // items read before a bad entry are kept.
        try {

            JSONArray  jArray      = obj.getJSONArray("chengfen");

            for (int j = 0; j < jArray.length(); j++) {
                JSONObject jsObject = jArray.getJSONObject(j);
                // A missing id or mobile_name becomes "" instead of raising an error.
                String zid   = jsObject.optString("id", "");
                String zname = jsObject.optString("mobile_name", "");
                // These locals share the field names, so this. is needed to reach the list fields.
                CateClassData chenfenData = new CateClassData();
                chenfenData.id = zid;
                chenfenData.name = zname;
                this.chenfenData.add(chenfenData);
            }

            jArray     = obj.getJSONArray("hot_tags");
            for (int j = 0; j < jArray.length(); j++) {
                JSONObject jsObject = jArray.getJSONObject(j);
                String id    = jsObject.optString("id", "");
                String name  = jsObject.optString("mobile_name", "");
                String image = jsObject.optString("image", "");
                CateClassData hottagsData = new CateClassData();
                hottagsData.id = id;
                hottagsData.name = name;
                hottagsData.imageName = image;
                this.hottagsData.add(hottagsData);
            }

            JSONArray  jsonArray1  = obj.getJSONArray("popurlar_others");

            for (int k = 0; k < jsonArray1.length(); k++) {
                String popular = jsonArray1.getString(k);
                popularData.add(popular);
            }

            // This entry with id "-1" always ends up last among the hot tags, since it is added
            // after the loop. It gets noneImage set in place of imageName.
            CateClassData tag_data = new CateClassData();
            tag_data.id = "-1";
            tag_data.name = "其它标签";
            tag_data.noneImage = "STR_CATEGORY_HOTTAG_OTHERS_NONE_PICTURE";
            // Here hottagsData means the field, because the loop's local of that name is out of
            // scope.
            hottagsData.add(tag_data);

            jArray     = obj.getJSONArray("child_recommend");
            for (int j = 0; j < jArray.length(); j++) {
                JSONObject jsObject = jArray.getJSONObject(j);
                String id    = jsObject.optString("id", "");
                String name  = jsObject.optString("mobile_name", "");
                String image = jsObject.optString("image", "");
                CateClassData childData = new CateClassData();
                childData.id = id;
                childData.name = name;
                childData.imageName = image;
                this.childData.add(childData);
            }

            JSONArray jsonArray2 = obj.getJSONArray("other_child_recommend");

            for (int k = 0; k < jsonArray2.length(); k++) {
                JSONObject jsObject = jsonArray2.getJSONObject(k);
                String id = jsObject.optString("id", "");
                String name = jsObject.optString("mobile_name", "");
                // Other recommendations keep only id and name; their "image" key is not read.
                CateClassData otherChildData = new CateClassData();
                otherChildData.id = id;
                otherChildData.name = name;
                this.otherChildData.add(otherChildData);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    public ArrayList<CateClassData> getChenfenArray() {
        return chenfenData;
    }

    public void setChenfenArray(ArrayList<CateClassData> array){
        this.chenfenData = array;
    }

    public ArrayList<CateClassData> getHottagsArray() {
        return hottagsData;
    }

    public void setHottagsArray(ArrayList<CateClassData> array){
        this.hottagsData = array;
    }

    public ArrayList<String> getPopularArray(){
        return popularData;
    }

    public void setPopularArray(ArrayList<String> array){
        this.popularData = array;
    }

    public ArrayList<CateClassData> getChildArray(){
        return childData;
    }

    public void setChildArray(ArrayList<CateClassData> array){
        this.childData = array;
    }

    public ArrayList<CateClassData> getOtherChildArray(){
        return otherChildData;
    }

    public void setOtherChildArray(ArrayList<CateClassData> array){
        this.otherChildData = array;
    }

}
