/*
 * Collects two shop lists, the history shops and all shops, each built as ShopDetailData from the
 * history_shops and all_shops arrays of one JSON object.
 */
package cn.bribetec.mby.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopData extends BaseData {
	private List<ShopDetailData> mHistoryShop;
	private List<ShopDetailData> mAllShop;

	public ShopData() {
		mHistoryShop = new ArrayList<ShopDetailData>();
		mAllShop = new ArrayList<ShopDetailData>();
	}

    public List<ShopDetailData> getAllShopDetail() {
        return mAllShop;
    }
    public List<ShopDetailData> getHistShopDetail() {
        return mHistoryShop;
    }

	public void setAllShopDetail(List<ShopDetailData> allShop) {
		this.mAllShop = allShop;
	}

    public void setHistShopDetail(List<ShopDetailData> histShop) {
        this.mHistoryShop = histShop;
    }

	/**
	 * Appends to the current lists instead of replacing them, so calling it twice lists each shop
	 * twice. A missing array leaves its list unchanged, and entries that are not objects are
	 * skipped.
	 */
	public void setShopData(JSONObject jsonObject) {
		JSONArray jsonArray = jsonObject.optJSONArray("history_shops");

		if (null != jsonArray) {
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jsonItem = jsonArray.optJSONObject(i);
				if (null != jsonItem) {
					ShopDetailData item = new ShopDetailData(jsonItem);
                    mHistoryShop.add(item);

				}
			}
		}

		jsonArray = jsonObject.optJSONArray("all_shops");
		if (null != jsonArray) {
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jsonItem = jsonArray.optJSONObject(i);
				if (null != jsonItem) {
					ShopDetailData item = new ShopDetailData(jsonItem);
                    mAllShop.add(item);
				}
			}
		}
	}
}
