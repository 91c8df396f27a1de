/*
 * Builds a three-level tag tree from the "tags" array of a JSON object. Every tag is first copied
 * into fullList. Tags with parent_id "0" form topList, and for each top tag, subList holds its
 * direct children in fullList order at the same index. Children that have children of their own
 * get a row in third_list, and their subTag holds the index of that row. The composition, blend
 * and allSubList lists are created empty and are not filled here, and the blend id and name are
 * fixed values.
 */
package cn.bribetec.mby.common;

import cn.bribetec.mby.data.CateClassData;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJsonCateIndex implements Serializable{

    private ArrayList<CateClassData> topList;
    private ArrayList<ArrayList<CateClassData>> subList;
    private ArrayList<ArrayList<CateClassData>> allSubList;
    private ArrayList<CateClassData> fullList;

    private ArrayList<CateClassData> comp_topList;
    private ArrayList<ArrayList<CateClassData>> comp_subList;
    private ArrayList<CateClassData> comp_fullList;

    private String comp_name;
    private String comp_id;

    private ArrayList<ArrayList<CateClassData>> third_list;

    private ArrayList<CateClassData> blendList;
    private String blend_id;
    private String blend_name;

    /**
     * Leaves every field null.
     */
    public ParseJsonCateIndex() {
    }

    public ParseJsonCateIndex(JSONObject obj) {
        topList = new ArrayList<>();
        subList = new ArrayList<>();
        allSubList = new ArrayList<>();
        fullList = new ArrayList<>();

        comp_topList = new ArrayList<>();
        comp_subList = new ArrayList<>();
        comp_fullList = new ArrayList<>();

        comp_name = "";
        comp_id = "";
        blend_id = "99999";
        blend_name = "混纺";

        third_list = new ArrayList<>();

        blendList = new ArrayList<>();

        try {
            JSONArray jsonArray = obj.getJSONArray("tags");
            for (int k = 0; k < jsonArray.length(); k++) {
                JSONObject jsObject = jsonArray.getJSONObject(k);
                String id = jsObject.optString("id", "");
                String name = jsObject.optString("mobile_name", "");
                String p_id = jsObject.optString("parent_id", "");
                String path = jsObject.optString("parent_id_path", "");
                // Missing keys become "". A tag with no parent_id then matches no parent and is
                // never top-level.
                String img = jsObject.optString("image", "");

                CateClassData cateClassData = new CateClassData();
                cateClassData.id = id;
                cateClassData.name = name;
                cateClassData.p_id = p_id;
                cateClassData.parent_path = path;
                cateClassData.imageName = img;
                fullList.add(cateClassData);
            }

            for (int i = 0; i < fullList.size(); i++) {
                CateClassData cateClassData = fullList.get(i);
                if (cateClassData.p_id.equals("0")) {
                    topList.add(cateClassData);
                }
            }

            // For example, tags A (id 1, parent 0), B (2, parent 1), C (3, parent 2) and D (4,
            // parent 1) give topList [A], subList [[B, D]] and third_list [[C]], with B.subTag set
            // to 0. D has no children, so its subTag is not set. Tags below the third level appear
            // only in fullList.
            for (int i = 0; i < topList.size(); i++) {
                CateClassData cateClassData = topList.get(i);
                ArrayList<CateClassData> subArray = new ArrayList<>();
                for (int j = 0; j < fullList.size(); j++) {
                    CateClassData cateClassData1 = fullList.get(j);
                    if (cateClassData1.p_id.equals(cateClassData.id)) {

                        ArrayList<CateClassData> third = new ArrayList<>();
                        // For each child found, fullList is scanned again, so the work grows with
                        // the number of top tags times the square of the tag count.
                        for (int k = 0; k < fullList.size(); k++) {
                            CateClassData cateClassData2 = fullList.get(k);
                            if (cateClassData2.p_id.equals(cateClassData1.id)) {
                                third.add(cateClassData2);
                            }
                        }
                        if (third.size() > 0) {
                            // The index is read before the add, so it points at the row about to
                            // be appended.
                            cateClassData1.subTag = third_list.size();
                            third_list.add(third);
                        }

                        subArray.add(cateClassData1);
                    }
                }
                subList.add(subArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<CateClassData> getTopArray() {
        return topList;
    }

    public ArrayList<ArrayList<CateClassData>> getSubList() {
        return subList;
    }

    public ArrayList<ArrayList<CateClassData>> getAllSubList() {
        return allSubList;
    }

    public ArrayList<CateClassData> getfullList() {
        return fullList;
    }

    public ArrayList<CateClassData> getCompTopArray() {
        return comp_topList;
    }

    public ArrayList<ArrayList<CateClassData>> getCompSubList() {
        return comp_subList;
    }

    public String getCompName() {
        return comp_name;
    }

    public String getCompId() {
        return comp_id;
    }

    public ArrayList<ArrayList<CateClassData>> getThirdList() {
        return third_list;
    }

    public ArrayList<CateClassData> getBlendList(){
        return blendList;
    }

    public String getBlendId(){
        return blend_id;
    }

    public String getBlendName(){
        return blend_name;
    }
}
