/*
 * Holds one picture record parsed from JSON: id, visibility value, dimensions, name and path.
 * Missing keys become 0 or an empty string, and only the path, id and visibility value can be read
 * back.
 */
package cn.bribetec.mby.data;

import org.json.JSONObject;

public class PictureData {
    private String picName;
    private String picturePath;
    private long itemId;
    /**
     * Raw integer from "is_view", 0 when absent; getIsView returns it as an int, not a boolean.
     */
    private int isView;
    private int picWidth;
    private int picHeight;

    /**
     * json must be non-null.
     */
    public PictureData(JSONObject json) {
        this.setItemId(json.optLong("id", 0));
        this.setView(json.optInt("is_view", 0));
        this.setPicHeight(json.optInt("pic_width",0));
        this.setPicWidth(json.optInt("pic_height",0));
        this.setPicName(json.optString("name", ""));
        this.setPicturePath(json.optString("picture", ""));
    }

    public void setPicName(String FileName) {
        picName = FileName;
    }

    public void setPicturePath(String Path) {
        picturePath = Path;
    }
    public void setItemId(long value) {
        itemId = value;
    }

    public void setPicWidth(int picWidth) {
        this.picWidth = picWidth;
    }

    public void setPicHeight(int picHeight) {
        this.picHeight = picHeight;
    }

    public void setView(int view) {
        isView = view;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public long getItemId() {
        return itemId;
    }

    public int getIsView() {
        return isView;
    }
}
