/*
 * Keeps 0/1 selection flags for the tag tree parsed by ParseJsonCateIndex, in rows that match that
 * class's subList and third_list by index. InitialData fills these rows from a parsed index and a
 * search target. The composition and blend lists are only filled through their setters. Getters
 * return the live lists, so callers change state by editing them in place, appending rows with
 * addSubList or swapping whole lists with the setters.
 */
package cn.bribetec.mby.common;

import cn.bribetec.mby.data.CateClassData;
import cn.bribetec.mby.data.ClassifySearchData;

import java.io.Serializable;
import java.util.ArrayList;

public final class CateIndexStatus implements Serializable{

    private ArrayList<ArrayList<Integer>> subList;   //副标签数组 [1,0]
    private ArrayList<ArrayList<Integer>> third_list;//三级标签数组
    private ArrayList<Integer> comp_topList;         //成分标签副标签
    private ArrayList<ArrayList<Integer>> comp_subList;//成分标签副标签数组
    private ArrayList<Integer> blendList;

    public CateIndexStatus() {
        subList = new ArrayList<>();
        third_list = new ArrayList<>();
        comp_topList = new ArrayList<>();
        comp_subList = new ArrayList<>();
        blendList = new ArrayList<>();
    }

    /**
     * 初始化数据
     */
    public void InitialData(ParseJsonCateIndex obj, ClassifySearchData cateData) {

        // Rows are appended after any that exist, so clearData or clearSubList must come first; a
        // second call without clearing doubles the rows, and they no longer line up with the
        // parsed tree. For example, with subList [[B (id "2"), D (id "4")]] and hid "4", the row
        // is [0, 1]; a null hid gives all zeros.
        for (int i = 0; i < obj.getSubList().size(); i++) {
            ArrayList<Integer> mArray = new ArrayList<>();
            for (int j = 0; j < obj.getSubList().get(i).size(); j++) {
                mArray.add((obj.getSubList().get(i).get(j).id.equals(cateData.hid)) ? 1 : 0);
            }
            subList.add(mArray);
        }

        // Third-level rows start with every flag at 0, one flag per third-level tag.
        for (int i = 0; i < obj.getThirdList().size(); i++) {
            ArrayList<Integer> mArray = new ArrayList<>();
            for (int j = 0; j < obj.getThirdList().get(i).size(); j++) {
                mArray.add(0);
            }
            third_list.add(mArray);
        }
    }

    /**
     * 更新标签状态
     */
    public void addSubList(ArrayList<Integer> list) {
        // Adds the row at the end; it does not replace the row at any given index.
        subList.add(list);
    }

    /**
     * 清空状态
     */
    public void clearData() {
        subList.clear();
        third_list.clear();
        comp_topList.clear();
        comp_subList.clear();
        blendList.clear();
    }

    /**
     * Empties only the second-level flags and leaves the third-level, composition and blend flags
     * as they are.
     */
    public void clearSubList() {
        subList.clear();
    }

    public ArrayList<Integer> getBlendList() {
        return blendList;
    }

    public void setBlendList(ArrayList<Integer> blendList) {
        this.blendList = blendList;
    }

    public ArrayList<ArrayList<Integer>> getCompSubList() {
        return comp_subList;
    }

    public void setCompSubList(ArrayList<ArrayList<Integer>> comp_subList) {
        this.comp_subList = comp_subList;
    }

    public ArrayList<Integer> getCompTopArray() {
        return comp_topList;
    }

    public void setCompTopList(ArrayList<Integer> comp_topList) {
        this.comp_topList = comp_topList;
    }

    public ArrayList<ArrayList<Integer>> getSubList() {
        return subList;
    }

    public void setSubList(ArrayList<ArrayList<Integer>> subList) {
        this.subList = subList;
    }

    public ArrayList<ArrayList<Integer>> getThirdList() {
        return third_list;
    }

    public void setThirdList(ArrayList<ArrayList<Integer>> third_list) {
        this.third_list = third_list;
    }

}
