/*
 * Lays out a group of advert items given as a JSON array of rows, each row an array of item
 * objects. The constructor walks the rows in order and wraps each item in an AdvertItem. For each
 * row it records the tallest item height and the summed item width, and for the group the total
 * height and the widest row. It also keeps a flat list of all items, a parallel list giving each
 * item's row length, and the least common multiple of the row item counts, which the gcd and lcm
 * helpers compute. Without an advs array every list stays empty, and lcm, totalHeight and maxWidth
 * stay 0.
 */
package cn.bribetec.mby.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertGroup {

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private int id;

    public int getIsScroll() {
        return isScroll;
    }

    public void setIsScroll(int isScroll) {
        this.isScroll = isScroll;
    }

    private int isScroll;


    public int getIsSlide() {
        return isSlide;
    }

    public void setIsSlide(int isSlide) {
        this.isSlide = isSlide;
    }

    private int isSlide;


    public AdvertGroup() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String title;

    private int maxWidth;

    public int getMaxWidth() {
        return maxWidth;
    }

    // 每行有多少个 AdvertGroup.AdvertItem
    private List<Integer> rowCounts = new ArrayList<>();

    /**
     * Sum of the row heights; rows whose tallest items are 120 and 80 give 200.
     */
    private int totalHeight;
    private List<Integer> rowHeights = new ArrayList<>();
    private List<Integer> rowWidths = new ArrayList<>();
    private List<List<AdvertGroup.AdvertItem>> itemRows = new ArrayList<>(); // 每行图片列表
    private List<AdvertGroup.AdvertItem> allItems = new ArrayList<>();   // 所有图片列表
    /**
     * One entry per item, not per row: each holds the item count of that item's row, so rows of 2
     * and 3 items give [2, 2, 3, 3, 3], aligned with allItems.
     */
    private List<Integer> itemRowLengths = new ArrayList<>();

    public AdvertGroup(JSONObject rootObject) {
        setId(rootObject.optInt("id", 0));
        setTitle(rootObject.optString("title", ""));
        setIsScroll(rootObject.optInt("is_sroll", 0));
        setIsSlide(rootObject.optInt("is_slide", 0));
        totalHeight = 0;
        maxWidth = 0;
        JSONArray list = rootObject.optJSONArray("advs");
        if (list != null && list.length() > 0) {

            itemRows.clear();
            rowHeights.clear();
            rowWidths.clear();
            rowCounts.clear();
            allItems.clear();
            itemRowLengths.clear();

            List<Integer> counts = new ArrayList<>();
            Integer rowHeight;
            Integer rowWidth;
            for (int i = 0; i < list.length(); i++) {
                List<AdvertItem> row = new ArrayList<>();
                rowWidth = 0;
                rowHeight = 0;
                JSONArray rowArray = list.optJSONArray(i);

                for (int j = 0; j < rowArray.length(); j++) {
                    JSONObject item = rowArray.optJSONObject(j);
                    AdvertItem itemObj = new AdvertItem(item);
                    row.add(itemObj);
                    // Heights and widths are truncated to int before use, so 120.7 counts as 120;
                    // a missing size is NaN, which casts to 0.
                    if ((int) itemObj.imgHeight > rowHeight) {
                        rowHeight = (int) itemObj.imgHeight;
                    }
                    rowWidth += (int) itemObj.imgWidth;

                    allItems.add(itemObj);
                    itemRowLengths.add(rowArray.length());
                }
                // counts gets one entry per row and feeds both rowCounts and the lcm.
                counts.add(row.size());
                itemRows.add(row);

                totalHeight += rowHeight;
                rowHeights.add(rowHeight);

                rowWidths.add(rowWidth);
                if (rowWidth > maxWidth) {
                    maxWidth = rowWidth;
                }
            }
            // setRowCounts swaps in counts as the rowCounts list, replacing the list cleared
            // above.
            setRowCounts(counts);
            updateLcm(counts);
        }
    }


    public int getLcm() {
        return lcm;
    }

    // 用于计算最小公倍数
    public int gcd(int a, int b) {
        if (b == 0) {
            return a;
        } else {
            return gcd(b, a % b);
        }
    }

    // 计算两个数的最小公倍数
    public int lcmOf(int a, int b) {
        // Multiplies before dividing, so 4 and 6 give 24 / 2 = 12; the product is formed in int.
        return a * b / gcd(a, b);
    }

    // 计算多个数的最小公倍数
    public int lcmOfFirst(List<Integer> c, int count) {
        if (count == 1) {
            return c.get(count - 1);
        }
        return lcmOf(c.get(count - 1), lcmOfFirst(c, (count - 1)));
    }

    private int lcm;

    /**
     * Expects a non-empty list; the constructor calls it only when advs has at least one row.
     */
    public void updateLcm(List<Integer> rowCounts) {
        lcm = lcmOfFirst(rowCounts, rowCounts.size());
    }

    public void setRowCounts(List<Integer> rowCounts) {
        this.rowCounts = rowCounts;
    }

    /**
     * Non-static inner class, so each item is created through, and tied to, an enclosing
     * AdvertGroup instance. Its public fields are set once from the item's JSON.
     */
    public class AdvertItem {

        /**
         * The opt calls without defaults give an empty string for missing strings, 0 for missing
         * ints and NaN for missing doubles.
         */
        public AdvertItem(JSONObject rootObject) {
            img = rootObject.optString("img");
            linkType = rootObject.optInt("link_type");
            linkValue = rootObject.optString("link_value");
            rowId = rootObject.optInt("rowid");
            imgWidth = rootObject.optDouble("img_width");
            imgHeight = rootObject.optDouble("img_height");
            isBackground = rootObject.optInt("is_background");
            imgOrWords = rootObject.optInt("img_or_words");// 判断是否存在图片或文字
            words = rootObject.optString("words");
        }

        public String img;
        public int linkType;
        public String linkValue;
        public int rowId;
        public double imgWidth;
        public double imgHeight;
        public int isBackground;
        public String words;
        public int imgOrWords;

    }

    public List<AdvertGroup.AdvertItem> getAllItems() {
        return allItems;
    }

    public List<List<AdvertItem>> getItemRows() {
        return itemRows;
    }

    /**
     * Returns the per-item row lengths described at itemRowLengths, not one count per row.
     */
    public List<Integer> getColumnCounts() {
        return itemRowLengths;
    }
}
