/*
 * Builds the JSON request bodies for the app's server actions, plus the URLs of its images. Each
 * request builder makes a root object with an "action" string and usually a nested "data" object
 * holding the parameters, often including the token from UserSession.getToken(true). The root is
 * then passed to buildRequestJson, which adds a "version" field and serializes it. Any exception
 * along the way is caught and printed, and the builder returns an empty string instead of JSON.
 * The image helpers join an AppConfig base URL, a path segment taken from ImageType and a file
 * name, and fall back to getFallbackImageUrl for missing names. A few builders also read, and the
 * login builder writes, the "SP_DATA" shared preferences through MBYApplication's context.
 */
package cn.bribetec.mby.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.bribetec.base.store.SystemInfo;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.data.AddressData;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.BaseDataEx;
import cn.bribetec.mby.data.DetailSearchData;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.OrderDetailData;
import cn.bribetec.mby.data.OrderShopData;
import cn.bribetec.mby.data.ProductData;
import cn.bribetec.mby.data.SampleData;
import cn.bribetec.mby.data.SampleOrderShopData;
import cn.bribetec.mby.data.ShopData2;
import cn.bribetec.mby.data.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so callers never need an instance. Every build method returns a
 * string, kept in a local named url, which is actually the serialized JSON body (or "" after an
 * error). The get*ImageUrl, buildPosterUrl and buildQrCodeUrl methods return real URL strings
 * built by concatenation.
 */
public class HttpModule extends ApiClient
{
	public static String TAG = "HttpModule";

	/**
	 * Result is the shops image base, "/", the TAGS segment passed through replaceTempPath, and
	 * "/none.png". This is a different path from getFallbackImageUrl, which uses the getImageUrl
	 * base and AppConfig's getImageNone name, so the two placeholders are not interchangeable.
	 */
	public static String getDefaultImageUrl()
	{
		return (AppConfig.getShopsImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(ImageType.TAGS.get()) + "/none.png");
	}

	/**
	 * Sends only the shop id under "id" with no token, so the call does not depend on a logged-in
	 * session.
	 */
	public static String buildShopWxpay(long nShopId)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "shop_wxpay");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("id", nShopId);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * The token goes in unconditionally. With org.json, putting a null value removes the key, so
	 * when getToken(true) returns null the request simply has no "token" field and no exception is
	 * raised.
	 */
	public static String buildShoppingList(int nPageIndex)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "customer_shoppinglist");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("page_index", nPageIndex);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Category id and page index are sent as numbers next to the token; the keys are "categoryid"
	 * and "page_index".
	 */
	public static String buildCollectList(int nCategoryId, int nPageIndex)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "customer_collectlist");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("categoryid", nCategoryId);
			data.put("page_index", nPageIndex);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Unlike buildLibraryItem, which takes a numeric id, the item id here is passed through as the
	 * caller's string, and a null itemId leaves "item_id" out of the payload.
	 */
	public static String buildLibraryItemBooks(int nPageIndex, String itemId)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "library_item_books");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("page_index", nPageIndex);
			data.put("item_id", itemId);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * i_Operate selects between two payload shapes. When it is 0 the four contact strings are
	 * ignored and no "detail" object is sent. Any other value adds them under "detail", where null
	 * strings drop their keys.
	 */
	public static String buildPersonalInfo(int i_Operate,String strEmail, String strFax, String strWx, String strQq)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "personal_information");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("operate", i_Operate);
            // The zero check is the only branch in this method. For example, operate 1 with email
            // "a@b" and the other fields null produces detail {"email":"a@b"}.
            if(i_Operate!=0) {
                JSONObject detail = new JSONObject();
                detail.put("email", strEmail);
                detail.put("fax", strFax);
                detail.put("wx", strWx);
                detail.put("qq", strQq);
                data.put("detail", detail);
            }
			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

    /**
     * Uses the same "personal_information" action as buildPersonalInfo but always sends a "detail"
     * object. That object holds two string arrays, "product_category" and "major_category",
     * instead of contact fields.
     */
    public static String buildPersonalCategories(int i_Operate, List<String> lstProductCategory, List<String> lstMajorCategory)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "personal_information");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("operate", i_Operate);

            JSONObject detail = new JSONObject();
            JSONArray productCategory=new JSONArray();
            JSONArray majorCategory=new JSONArray();
            // The arrays are attached before they are filled. This works because JSONObject keeps
            // a reference to each JSONArray, so entries added in the loops below still appear in
            // the serialized output.
            detail.put("product_category", productCategory);
            detail.put("major_category", majorCategory);
            data.put("detail", detail);

            // A null list throws here. The exception is caught below, so the method returns ""
            // rather than a partial body. Empty lists produce empty arrays.
            for (int a=0; a<lstProductCategory.size(); a++) {
                productCategory.put(lstProductCategory.get(a));
            }

            for (int a=0; a<lstMajorCategory.size(); a++) {
                majorCategory.put(lstMajorCategory.get(a));
            }

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

	/**
	 * A single numeric "library_id" with no token.
	 */
	public static String buildLibraryItem(long libraryId)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "library_item");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("library_id", libraryId);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Page index comes first, then the numeric type id under "altas_type_id"; the key spelling
	 * must match the action name "home_recommend_altas".
	 */
	public static String buildHomeRecommendAltas(long nType, int nPageI)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "home_recommend_altas");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("page_index", nPageI);
			data.put("altas_type_id", nType);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

    /**
     * No token is sent. The referee id travels as a number under "refereeid", unlike the string
     * "referee_id" used by buildProductDetail.
     */
    public static String buildProductSeries(long nProId, int nPageIndex, long refereeId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "product_serias");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("proid", nProId);
            data.put("page_index", nPageIndex);
            data.put("refereeid", refereeId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

	/**
	 * The category id is sent under "typeid" and the sort string under "key", not "sort". A null
	 * sort drops the "key" field entirely.
	 */
	public static String buildHomeRecommend(long nCategoryId, int nPageIndex, String sort)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "home_recommend");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("page_index", nPageIndex);
			data.put("typeid", nCategoryId);
			data.put("key", sort);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Mixes a numeric product id with a string shop id. A null strShopId drops "shopid" from the
	 * body.
	 */
	public static String buildSellerProductSell(long nProId, String strShopId)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "seller_product_sell");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("proid", nProId);
			data.put("shopid", strShopId);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Assembles a nested body: data holds the token, "activity_id" and an "Order" object. "Order"
	 * contains a "Deliver" object (type, time, address id) and a "Proids" array with one entry per
	 * product in lstProduct.
	 */
	public static String buildBookingOrder(long nAddressId, String deliveryTime, int i_DeliveryType, long nActivityId, List<BaseData> lstProduct)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "booking_order");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("activity_id", nActivityId);

			JSONObject order = new JSONObject();
			// "Order", "Deliver" and "Proids" are capitalised, unlike most keys in this class; the
			// casing is part of the payload and must be kept.
			data.put("Order", order);

			JSONObject deliver = new JSONObject();
			deliver.put("deliver_type", i_DeliveryType);
			deliver.put("delivery_time", deliveryTime);
			deliver.put("addressid", nAddressId);
			order.put("Deliver", deliver);

			JSONArray proids = new JSONArray();
			order.put("Proids", proids);

			for (BaseData base : lstProduct)
			{
				JSONObject pro = new JSONObject();
				// Products with product type 2 are ordered by tiao count: unit_name is a fixed
				// literal, "number" is 0 and "tiao_number" is getSelectTiaoNumber(). All others
				// use their own unit name and getSelectNumber() with "tiao_number" 0. For example,
				// a type-2 item with 4 selected tiao gives number 0 and tiao_number 4.
				if (base.getProductType() == 2)
				{
					pro.put("proid", base.getProId());
					pro.put("unit_name", "条");
					pro.put("number", 0);
					pro.put("tiao_number", base.getSelectTiaoNumber());
				}
				else
				{
					pro.put("proid", base.getProId());
					pro.put("unit_name", base.getKnitLargeCargoUnitName());
					pro.put("number", base.getSelectNumber());
					pro.put("tiao_number", 0);
				}

				proids.put(pro);
			}

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}
	
	/**
	 * The list is declared as OrderDetailData but the loop reads each element as OptionData. This
	 * compiles only because OrderDetailData is assignable to OptionData, so every element exposes
	 * the option getters used below.
	 */
	public static String buildOrderAlter(long nOrderId, List<OrderDetailData> lstOptionData)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "order_alter");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("orderid", nOrderId);

			JSONArray orders = new JSONArray();
			data.put("orders", orders);

			// Each entry copies eleven fields into one object of "orders", in list order. An empty
			// list still sends an empty "orders" array along with the order id.
			for (OptionData orderData : lstOptionData)
			{
				JSONObject order = new JSONObject();
				order.put("proid", orderData.getProId());
				order.put("price", orderData.getPrice());
				order.put("number", orderData.getNumber());
				order.put("deliverydate", orderData.getDeliveryDate());
				order.put("processrequirements", orderData.getProcessReq());
				order.put("qualityrequirements", orderData.getQualityReq());
				order.put("packingrequirements", orderData.getPackageReq());
				order.put("definedid", orderData.getDefinedId());
				order.put("protype", orderData.getProtype());
				order.put("proname", orderData.getProName());
				order.put("sysid", orderData.getSysId());

				orders.put(order);
			}

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}
	
	/**
	 * operate is sent as given. The address detail comes from AddressData.toJSONObject(), and any
	 * exception that call throws ends in the catch and an empty result.
	 */
	public static String buildCustomerAddress(AddressData addressData, int operate)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "customer_address");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("operate", operate);

			// A null addressData is allowed, for operations that only need the operate code; the
			// "addressdetail" key is then absent.
			if (addressData != null)
				data.put("addressdetail", addressData.toJSONObject());

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * The category id is sent as a string under the generic key "id".
	 */
	public static String buildRecommendTags(String strCategoryId)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "recommend_tags");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("id", strCategoryId);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Parameter strCategoryId is actually sent as "book_id".
	 */
	public static String buildLibraryBookProducts(String strCategoryId, int nPageIndex)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "library_item_book_products");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("page_index", nPageIndex);
			data.put("book_id", strCategoryId);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * The token is added only when present. This method calls getToken(true) twice, once for the
	 * check and once for the value.
	 */
	public static String buildSellerProductList(String strShopId, int nPageIndex, int nSearchType, String strSearchValue, String sort)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "seller_product_list");

			JSONObject data = new JSONObject();
			req.put("data", data);

			if (UserSession.getInstance().getToken(true) != null)
				data.put("token", UserSession.getInstance().getToken(true));

			data.put("shopid", strShopId);

			// Search type and value are sent as given. Sort goes under "sort" here, unlike
			// buildHomeRecommend and buildSupplierProducts, which use "key".
			data.put("page_index", nPageIndex);
			data.put("search_type", nSearchType);
			data.put("search_value", strSearchValue);
			data.put("sort", sort);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Shop id selection depends on session state. With a token, the shopId argument is always
	 * sent. Without one, a positive shopId is used, otherwise the shop id saved under
	 * "SP_NEW_SHOPID", otherwise the string "0".
	 */
	public static String buildProductDetail(String strProId, int nProtype, long shopId, String strRefereeId, int nPageIndex)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "product_detail");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("searchid", strProId);
			data.put("type", nProtype);
			data.put("referee_id", strRefereeId);
			// getToken(true) is evaluated twice, so the token sent is whatever the second call
			// returns.
			if (UserSession.getInstance().getToken(true) != null)
			{
				data.put("token", UserSession.getInstance().getToken(true));
				data.put("shopid", shopId);
			}
			else
			{
				// The long is cast to int before comparing, so the test looks only at its low 32
				// bits. For example, 7 passes and is sent as the long 7, while 0 or a negative id
				// falls through to the saved preference.
				if((int)shopId > 0)
					data.put("shopid", shopId);
				else{
					// Reads the same "SP_DATA"/"SP_NEW_SHOPID" preference that buildLogin and
					// buildCurrentShopInfo read. In this branch the shop id is sent as a string,
					// not the number used in the branches above.
					String shopid = MBYApplication.getContext().getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).getString("SP_NEW_SHOPID", "");
					if (shopid.equals(""))
						data.put("shopid", "0");
					else
						data.put("shopid", shopid);
				}
			}

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Seller id goes under "id" and the sort string under "key"; no token is sent.
	 */
	public static String buildSupplierProducts(String strSellerId, int nPageIndex, String sort)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "supplier_products");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("page_index", nPageIndex);
			data.put("id", strSellerId);
			data.put("key", sort);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Sort is added only when non-null and non-empty, so a blank sort leaves "sort" out rather
	 * than sending "". buildTagsSearch instead always sends the key.
	 */
	public static String buildProductSearch(String strSearchKey, int type, String sort, int nPageIndex)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "product_search");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("key", strSearchKey);
			data.put("type", type);
			if(sort != null && !sort.equals(""))
				data.put("sort", sort);
			data.put("page_index", nPageIndex);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Looks a product up by its defined id within a given shop; no token.
	 */
	public static String buildProductScan(String strDefindedId, long nShopId)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "product_scan");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("definedid", strDefindedId);
			data.put("shopid", nShopId);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Same action as buildProductSearch, with an optional "search" object of filters. Key, type,
	 * conditional sort and page index are handled the same way as in the plain search.
	 */
	public static String buildAdvancedProductSearch(String strSearchKey, DetailSearchData data, int type, String sort, int nPageIndex)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "product_search");

			JSONObject jsonData = new JSONObject();
			req.put("data", jsonData);

			jsonData.put("key", strSearchKey);
			jsonData.put("type", type);
			if(sort != null && !sort.equals(""))
				jsonData.put("sort", sort);
			// Filters are sent only when a DetailSearchData is given. Its code, name, material and
			// colour map to "definedid", "proname", "component" and "colorname", and the min/max
			// pairs map to the s_/b_ weight and price keys.
			if(data != null) {
				JSONObject search = new JSONObject();
				jsonData.put("search", search);
				search.put("definedid", data.getCode());
				search.put("proname", data.getName());
				search.put("component", data.getMaterial());
				search.put("colorname", data.getColor());
				search.put("s_weight", data.getMinWeight());
				search.put("b_weight", data.getMaxWeight());
				search.put("s_price", data.getMinPrice());
				search.put("b_price", data.getMaxPrice());
			}

			jsonData.put("page_index", nPageIndex);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * The new password is never sent in clear: it is passed through CodecUtils.md5Hex and
	 * lowercased. A null password makes that call path throw, which returns "".
	 */
	public static String buildAlterPassword(String strPhone, String strNewPwd)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "customer_alterpassword");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("tel", strPhone);
			data.put("newpassword", CodecUtils.md5Hex(strNewPwd).toLowerCase());

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Besides credentials, reads two preferences: the saved new shop id and an app flag sent as
	 * "macAddr". If the flag is missing, it creates one and stores it. The password is hashed with
	 * md5Hex and lowercased, like in registration.
	 */
	public static String buildLogin(String key, String pwd, int loginType, String openId)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "login");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("username", key);
			data.put("password", CodecUtils.md5Hex(pwd).toLowerCase());
			data.put("loginType", loginType);
			// checkInfo is added only for a non-empty openId; the null test is covered by
			// TextUtils.isEmpty as well.
			if(openId!=null && !TextUtils.isEmpty(openId))
				data.put("checkInfo", openId);

			SharedPreferences sp = MBYApplication.getContext().getSharedPreferences("SP_DATA", Context.MODE_PRIVATE);
			String macAddr = sp.getString("SP_APP_FLAG", "");
			String shopid = sp.getString("SP_NEW_SHOPID", "");
			// The saved shop id must parse as an int. A non-numeric value throws
			// NumberFormatException, which skips the rest of the method, including creating the
			// app flag, and the method returns "". A value of "0" or below is not sent.
			if(!shopid.equals("") && Integer.parseInt(shopid) > 0){
				data.put("new_shopid", shopid);
			}

			// First login on a device creates the flag from the md5Hex of the device name plus the
			// current millisecond time. apply() saves it in the background, and later calls reuse
			// it instead of generating a new value.
			if (macAddr.equals(""))
			{
				macAddr = CodecUtils.md5Hex(SystemInfo.getDeviceName() + System.currentTimeMillis());
				sp.edit().putString("SP_APP_FLAG", macAddr).apply();
			}

			data.put("macAddr", macAddr);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Shorthand for buildLogin with loginType 0.
	 */
	public static String buildDefaultLogin(String key, String pwd, String openId)
	{
		return buildLogin(key, pwd, 0, openId);
	}

	/**
	 * Only phone, smsCode and type are sent; the action string is spelled "message_valiadate" and
	 * must stay so.
	 */
	public static String buildMessageValidate(String strPhone, String strMsg, String strSmsCode, int codeType)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "message_valiadate");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("phone", strPhone);
			data.put("smsCode", strSmsCode);
			data.put("type", codeType);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Maps the eleven arguments one to one onto payload keys: strHead becomes "introducer",
	 * strPhoneHead "introducer_phone", strCardPic and strCardToPic the front and back images. The
	 * last two strings go to "img_qrcode" and "img_business_license". No token is sent.
	 */
	public static String buildShopApply(String strName, String strPhone, String strCardId, String strShopName,
			String strAddr, String strHead, String strPhoneHead, String strCardPic, String strCardToPic,
			String strQrCodePic, String strLicencePic)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "shop_apply");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("name", strName);
			data.put("phone", strPhone);
			data.put("id_card", strCardId);
			data.put("shopname", strShopName);
			data.put("addr", strAddr);
			data.put("introducer", strHead);
			data.put("introducer_phone", strPhoneHead);
			data.put("img_front", strCardPic);
			data.put("img_back", strCardToPic);
			data.put("img_qrcode", strQrCodePic);
			data.put("img_business_license", strLicencePic);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Sends the profile fields, the md5Hex-lowercased password and two category arrays. This is
	 * the same shape that buildPersonalCategories later sends under "detail".
	 */
	public static String buildRegister(String strName, String strPwd, String strRealname, String strComp,
			String strAddr, String strContact, List<String> lstProductCategory, List<String> lstMajorCategory)
	{		
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "register");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("username", strName);
			data.put("password", CodecUtils.md5Hex(strPwd).toLowerCase());
			data.put("realname", strRealname);
			data.put("company", strComp);
			data.put("addr", strAddr);
			data.put("contact", strContact);
			
			JSONArray productCategory=new JSONArray();
			JSONArray majorCategory=new JSONArray();
			data.put("product_category", productCategory);
			data.put("major_category", majorCategory);

			// A null category list throws inside the try and the method returns "". Entries are
			// copied in list order.
			for (int a=0; a<lstProductCategory.size(); a++) {
				productCategory.put(lstProductCategory.get(a));
			}

			for (int a=0; a<lstMajorCategory.size(); a++) {
				majorCategory.put(lstMajorCategory.get(a));
			}

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Sends the search key, a sort, a page index and a two-level "tags" array. Each inner list in
	 * allSelectedTags becomes one inner JSON array.
	 */
	public static String buildTagsSearch(String key, ArrayList<ArrayList<String>> allSelectedTags, boolean isMine, String sort, int nPageIndex)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "products_tags_search");

			JSONObject data = new JSONObject();
			req.put("data", data);

			// "sort" is first set to "" so the key is always present. It is overwritten only when
			// a non-empty sort is given.
			data.put("sort", "");
			data.put("key", key);
			if(sort != null && !sort.equals(""))
				data.put("sort", sort);
			JSONArray tags = new JSONArray();
			data.put("tags", tags);

			// Order is preserved at both levels. For example, [["a","b"],["c"]] becomes
			// "tags":[["a","b"],["c"]], and an empty outer list gives "tags":[].
			for (int i = 0; i < allSelectedTags.size(); i++) {
				JSONArray rowTags = new JSONArray();
				ArrayList<String> rowTagsTmp = allSelectedTags.get(i);
				for (int j = 0; j < rowTagsTmp.size(); j++) {
					rowTags.put(rowTagsTmp.get(j));
				}
				tags.put(rowTags);
			}

			data.put("page_index", nPageIndex);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Only options with protype 0 contribute their product id to "proids". Other protypes are
	 * skipped, so a list with none of type 0 still sends an empty array.
	 */
	public static String buildOrderShop(List<OptionData> lstOption)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "order_shop");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));

			JSONArray protypes = new JSONArray();
			data.put("proids", protypes);

			for (OptionData pro : lstOption)
			{
				if (pro.getProtype() == 0)
					protypes.put(pro.getProId());
			}

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Builds one "orders" entry per ShopData2, each with shop id, payment and trade types, a
	 * "deliver" object and a "proids" array of the shop's options. nAddressId is repeated in every
	 * shop's deliver object.
	 */
	public static String buildOrderCreate(List<ShopData2> lstShop, long nAddressId)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "order_create");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));

			JSONArray orders = new JSONArray();
			data.put("orders", orders);

			for (ShopData2 shopData : lstShop)
			{
				JSONObject shopjson = new JSONObject();
				shopjson.put("shopid", shopData.getShopId());
				// The fields are taken from ShopData2 getters whose names differ from the keys:
				// paytype from getShopLevel, tradetype from getShopFlag, deliver_type from
				// getShopType, and deliverTime from getShopImage. Changing one side requires
				// knowing this mapping.
				shopjson.put("paytype", shopData.getShopLevel());
				shopjson.put("tradetype", shopData.getShopFlag());
				JSONObject deliver = new JSONObject();
				deliver.put("deliver_type", shopData.getShopType());
				deliver.put("deliverTime", shopData.getShopImage());
				deliver.put("addressid", nAddressId);
				deliver.put("deliverAddr", shopData.getShopAddress());
				shopjson.put("deliver", deliver);
				JSONArray proids = new JSONArray();

				for (OptionData option : shopData.getOptions())
				{
					JSONObject optionJson = new JSONObject();
					optionJson.put("protype", option.getProtype());
					optionJson.put("zz_type", option.getKnitType());
					optionJson.put("proid", option.getProId());
					optionJson.put("referee_id", option.getRefereeId());
					optionJson.put("price", option.getPrice());
					optionJson.put("qualityrequirements", option.getQualityReq());
					optionJson.put("packingrequirements", option.getPackageReq());
					optionJson.put("processrequirements", option.getProcessReq());
					optionJson.put("unit_name", option.getKnitUnitName());
					optionJson.put("sysid", option.getSysId());
					optionJson.put("definedid", option.getDefinedId());
					optionJson.put("proname", option.getProName());
					optionJson.put("number", option.getNumber());
					// "tiao_number" is added only for protype 0 options; other options carry just
					// "number".
					if (option.getProtype() == 0)
						optionJson.put("tiao_number", option.getTiaoNumber());
					proids.put(optionJson);
				}

				shopjson.put("proids", proids);
				orders.put(shopjson);
			}

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Splits options by protype. Type 0 becomes an object in "products" with product, shop and
	 * self-shop ids, and type 1 becomes an object in "sysids". Any other type is left out of both
	 * arrays.
	 */
	public static String buildOrderShopForBelong(List<OptionData> lstOptionData, String belong)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "order_shop");

			JSONObject data = new JSONObject();
			req.put("data", data);

			// belong is a string shop id; a null value drops "belong_shopid".
			data.put("belong_shopid", belong);
			data.put("token", UserSession.getInstance().getToken(true));

			JSONArray proids = new JSONArray();
			JSONArray sysids = new JSONArray();
			data.put("products", proids);
			data.put("sysids", sysids);

			for (OptionData optionData : lstOptionData)
			{
				if (optionData.getProtype() == 0)
				{
					JSONObject object = new JSONObject();
					object.put("proid", optionData.getProId());
					object.put("shopid", optionData.getShopId());
					object.put("self_shopid", optionData.getSelfShopId());
					proids.put(object);
				}
				else if (optionData.getProtype() == 1)
				{
					JSONObject object = new JSONObject();
					object.put("sysid", optionData.getSysId());
					sysids.put(object);
				}
			}

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Like buildOrderCreate but grouped by OrderShopData. Each order carries belong and order shop
	 * ids, and the root data adds "last_shopid". Options do not get a "tiao_number" field in this
	 * variant.
	 */
	public static String buildOrderCreateWithShop(List<OrderShopData> lstShop, String belong, long nAddressId)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "order_create");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("last_shopid", belong);

			JSONArray orders = new JSONArray();
			data.put("orders", orders);

			for (OrderShopData orderShop : lstShop)
			{
				JSONObject order = new JSONObject();
				order.put("belong_shopid", orderShop.GetBelongShopId());
				order.put("order_shopid", orderShop.GetOrderShopId());
				// Payment type, delivery type, delivery time and address come from the
				// OrderShopData getters, and nAddressId is shared by every order.
				order.put("paytype", orderShop.getPrePayType());

				JSONObject deliver = new JSONObject();
				deliver.put("deliver_type", orderShop.getDeliveryType());
				deliver.put("deliverTime", orderShop.getDeliveryTime());
				deliver.put("addressid", nAddressId);
				deliver.put("deliverAddr", orderShop.GetShopAddress());
				order.put("deliver", deliver);

				JSONArray proids = new JSONArray();
				order.put("proids", proids);

				for (OptionData option : orderShop.getOptionProducts())
				{
					JSONObject optionJson = new JSONObject();
					optionJson.put("protype", option.getProtype());
					optionJson.put("zz_type", option.getKnitType());
					optionJson.put("proid", option.getProId());
					optionJson.put("referee_id", option.getRefereeId());
					optionJson.put("price", option.getPrice());
					optionJson.put("qualityrequirements", option.getQualityReq());
					optionJson.put("packingrequirements", option.getPackageReq());
					optionJson.put("processrequirements", option.getProcessReq());
					optionJson.put("unit_name", option.getKnitUnitName());
					optionJson.put("sysid", option.getSysId());
					optionJson.put("definedid", option.getDefinedId());
					optionJson.put("proname", option.getProName());
					optionJson.put("number", option.getNumber());
					proids.put(optionJson);
				}

				orders.put(order);
			}

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Copies two lists of string maps into "Event" and "Link" arrays, one object per map. Only the
	 * named keys are copied, and a key missing from a map yields null, so that field is absent
	 * from its object.
	 */
	public static String buildClickEvent(List<Map<String, String>> event, List<Map<String, String>> link)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "click_event");

			JSONObject data = new JSONObject();
			req.put("data", data);

			JSONArray jsonEvent = new JSONArray();
			for(Map<String, String> item : event)
			{
				JSONObject object = new JSONObject();
				// Values are sent as strings exactly as stored in the map, including "times"; no
				// numeric conversion happens here.
				object.put("click_type", item.get("click_type"));
				object.put("times", item.get("times"));
				jsonEvent.put(object);
			}

			JSONArray jsonLink = new JSONArray();
			for(Map<String, String> item : link)
			{
				JSONObject object = new JSONObject();
				object.put("adv_type_id", item.get("adv_type_id"));
				object.put("link_type", item.get("link_type"));
				object.put("link_value", item.get("link_value"));
				object.put("times", item.get("times"));
				jsonLink.put(object);
			}

			data.put("Event", jsonEvent);
			data.put("Link", jsonLink);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * The caller's JSONArray is inserted under the singular key "orderid". The array is
	 * referenced, not copied, so changes made to it before serialization show up in the body.
	 */
	public static String buildOrderMerge(JSONArray orderIds)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "order_merge");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("orderid", orderIds);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Final step for every request builder: it adds "version":"16" to the root, then serializes
	 * it. The caller's object is modified in place. If req is null, the put throws, the exception
	 * is caught, and "" is returned.
	 */
	public static String buildRequestJson(JSONObject req)
	{
		try
		{
			// Version is set after the builder's own fields, so a "version" key set earlier by a
			// caller would be overwritten.
			req.put("version", "16");
			if (req != null)
				return req.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Builds a cart operation where the fields of each item depend on operate. Codes 0 and 4 send
	 * only an id, code 2 sends a short item, and any other code also sends a shop id and product
	 * details. Protype 0 items use proid, others sysid or definedid.
	 */
	public static String buildShoppingOperate(BaseData[] proData, int operate)
	{
		String url = "";

		JSONObject jsonReq = new JSONObject();
		try
		{
			jsonReq.put("action", "customer_shoppingoperate");

			JSONObject data = new JSONObject();
			jsonReq.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("operate", operate);

			JSONArray proids = new JSONArray();
			data.put("proids", proids);

			for (BaseData base : proData)
			{
				JSONObject obj = new JSONObject();

				obj.put("protype", base.getProtype());

				// For operate 0 or 4 each object is only {"protype", "proid"} for protype 0, or
				// {"protype", "sysid"} otherwise; number and requirements are not sent.
				if (operate == 0 || operate == 4)
				{
					if (base.getProtype() == 0)
						obj.put("proid", base.getProId());
					else
						obj.put("sysid", base.getSysId());
				}
				else
				{
					// Quantity defaults to 1 for plain BaseData. Only BaseDataEx supplies its own
					// number. A NaN or infinite double makes put throw, which ends in the catch
					// and "".
					double nNumber = 1;
					if (base instanceof BaseDataEx)
						nNumber = ((BaseDataEx) base).getNumber();

					obj.put("number", nNumber);

					// Requirement strings exist only on OptionData, so other BaseData items are
					// sent without them.
					if (base instanceof OptionData)
					{
						obj.put("qualityrequirements", ((OptionData) base).getQualityReq());
						obj.put("packingrequirements", ((OptionData) base).getPackageReq());
						obj.put("processrequirements", ((OptionData) base).getProcessReq());
					}

					// Operate 2 sends no shopid. For example, a protype 1 item gives
					// {"protype":1,"number":1.0,"sysid":...,"price":...,"unit_name":...}.
					if (operate == 2)
					{
						if (base.getProtype() == 0)
						{
							obj.put("proid", base.getProId());

							if (base instanceof OptionData)
								obj.put("zz_type", ((OptionData) base).getKnitType());

							obj.put("referee_id", base.getRefereeId());
						}
						else
						{
							obj.put("sysid", base.getSysId());
							obj.put("price", base.getPrice());
							obj.put("unit_name", base.getKnitUnitName());
						}
					}
					else
					{
						// Remaining operate codes always include shopid. Non-zero protypes are
						// identified by definedid and proname rather than sysid.
						obj.put("shopid", base.getShopId());

						if (base.getProtype() == 0)
						{
							obj.put("proid", base.getProId());

							if (base instanceof OptionData)
								obj.put("zz_type", ((OptionData) base).getKnitType());

							obj.put("referee_id", base.getRefereeId());
						}
						else
						{
							obj.put("definedid", base.getDefinedId());
							obj.put("proname", base.getProName());
							obj.put("price", base.getPrice());
							obj.put("unit_name", base.getKnitUnitName());
						}
					}
				}

				proids.put(obj);
			}

			url = buildRequestJson(jsonReq);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Sends only the product ids of proData under data.proids.
	 */
	public static String buildProductChoice(BaseData[] proData, long refereeId)
	{
		String url = "";

		JSONObject jsonReq = new JSONObject();
		try
		{
			jsonReq.put("action", "product_choice");

			JSONObject data = new JSONObject();
			jsonReq.put("data", data);

			// referee_id is put on the root object next to "action", not inside data, so it sits
			// at the same level as "version".
			jsonReq.put("referee_id", refereeId);

			data.put("token", UserSession.getInstance().getToken(true));

			JSONArray proids = new JSONArray();
			data.put("proids", proids);

			for (BaseData base : proData)
			{
				proids.put(base.getProId());
			}

			url = buildRequestJson(jsonReq);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Operate 0 sends a plain array of product ids. Any other code sends objects with id, number,
	 * remark and shop id.
	 */
	public static String buildSampleShoppingOperate(SampleData[] proData, int operate)
	{
		String url = "";

		JSONObject jsonReq = new JSONObject();
		try
		{
			jsonReq.put("action", "sample_shoppingoperate");

			JSONObject data = new JSONObject();
			jsonReq.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("operate", operate);

			JSONArray proids = new JSONArray();
			data.put("proids", proids);

			for (SampleData base : proData)
			{
                if (operate == 0)
                {
                    proids.put(base.getProId());
                }
                else{
                    JSONObject obj = new JSONObject();

                    obj.put("proid", base.getProId());
                    obj.put("number", base.getNumber());
                    obj.put("remark", base.getRemark());
                    obj.put("shopid", base.getShopId());

                    proids.put(obj);
                }
			}

			url = buildRequestJson(jsonReq);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Adds catalogue items to the cart under the same action as buildShoppingOperate. Each entry
	 * is fixed as protype "0" (a string), with blank shopid and requirement fields.
	 */
	public static String buildShoppingOperateWithItems(ProductData[] proData, int operate)
	{
		String url = "";

		JSONObject jsonReq = new JSONObject();
		try
		{
			jsonReq.put("action", "customer_shoppingoperate");

			JSONObject data = new JSONObject();
			jsonReq.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("operate", operate);

			JSONArray proids = new JSONArray();
			data.put("proids", proids);

			for (ProductData base : proData)
			{
				JSONObject obj = new JSONObject();

				obj.put("protype", "0");
				obj.put("proid", base.getProId());
				// zz_type is the item's price type, and "number" is derived from getPrice(), not
				// from a quantity field.
				obj.put("zz_type", base.getPriceType());
				// When both price type and product type are 2, the value is scaled by AppConfig's
				// getKgChangeToTiao factor. For example, price 5 with a factor of 2 is sent as
				// number 10. Other items send getPrice() unchanged.
				if(base.getPriceType() == 2 && base.getProductType() == 2){
					double temp = base.getPrice() * AppConfig.getInstance().getKgChangeToTiao();
					obj.put("number", temp);
				}
				else
					obj.put("number", base.getPrice());
				obj.put("shopid","");
				obj.put("referee_id", base.getRefereeId());
				obj.put("qualityrequirements","");
				obj.put("packingrequirements", "");
				obj.put("processrequirements", "");

				proids.put(obj);
			}

			url = buildRequestJson(jsonReq);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Paged listing; sends only the page index, no token.
	 */
	public static String buildShopDisplay(int nPageIndex)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "shop_display");

			JSONObject data = new JSONObject();
			req.put("data", data);

            data.put("page_index", nPageIndex);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Token, page index and order type filter.
	 */
	public static String buildOrders(int ordertype, int nPageIndex)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "orders");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("page_index", nPageIndex);
			data.put("ordertype", ordertype);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Sends only a numeric "cityid".
	 */
	public static String buildDeliverAddress(long citId)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "order_deliveraddress");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("cityid", citId);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Product id and page index under "proid" and "page_index".
	 */
	public static String buildSupplyRecommend(long nProId, int nIndex)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "product_supply_recommend");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("proid", nProId);
			data.put("page_index", nIndex);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * The reason argument is sent as a string under "reason_id".
	 */
	public static String buildOrderCancel(long id, String reason)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "order_cancel");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("orderid", id);
			data.put("reason_id",reason);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Sends only the item id string.
	 */
	public static String buildLibraryItemChildren(String itemId)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "library_item_children");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("item_id", itemId);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Search key, token and page index; a null key leaves "key" out.
	 */
	public static String buildSellerSearchList(String key, int nPageIndex)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "seller_search_list");

			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("key", key);
			data.put("token", UserSession.getInstance().getToken(true));
			data.put("page_index", nPageIndex);

			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Token, contact phone and free text content.
	 */
	public static String buildComplaint(String tel, String content)
	{
		String url = "";

		JSONObject req = new JSONObject();
		try
		{
			req.put("action", "customer_complain");
			JSONObject data = new JSONObject();
			req.put("data", data);

			data.put("token", UserSession.getInstance().getToken(true));
			data.put("tel", tel);
			data.put("content", content);
			url = buildRequestJson(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Maps each image category to the path segment used by the image URL helpers. Several segments
	 * differ from the constant names, for example ADVERTISE and WALLET, so callers must use get()
	 * rather than name() or toString().
	 */
	public enum ImageType
	{
		BANNER("banner"), CATEGORY("category"), PRODUCT("product"), SHOP("shop"), NEWS("news"), ADVERTISE("recommend"), MEMBER(
				"member"), SHOPQRCODE("shop_qrcode"), WALLET("hongbao"), TAGS("tags"), LIBRARY("library");

		ImageType(String t)
		{
			m_type = t;
		}

		/**
		 * Set once per constant by the constructor and only read through get().
		 */
		private String m_type;

		public String get()
		{
			return m_type;
		}

	}

	/**
	 * Returns an image URL, not a JSON body. An empty, null or literal "null" product id falls
	 * back to the placeholder image.
	 */
	public static String buildPosterUrl(String nShopid, String strProId, String referee_id)
	{
		if(strProId == null || strProId.equals("") || strProId.equals("null"))
			return getFallbackImageUrl();
		// Parameters are appended as plain text after the code-image base and "poster". For
		// example, shop "12", product "34" and referee "5" give base +
		// "poster&shopid=12&proid=34&referee_id=5". A null shop or referee becomes the text
		// "null".
		return (AppConfig.getCodeImageUrl(true) + "poster" + "&shopid=" + nShopid + "&proid="
				+ strProId+"&referee_id="+referee_id);
	}

    /**
     * Same action as buildTagsSearch but filters by one tag id instead of a tag matrix.
     */
    public static String buildTagProductsSearch(String key, String tagId, String sort, int nPageIndex)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "products_tags_search");

            JSONObject data = new JSONObject();
            req.put("data", data);

            // "sort" defaults to "" and is replaced only by a non-empty value, so the key is
            // always sent.
            data.put("sort", "");
            if(sort != null && !sort.equals(""))
                data.put("sort", sort);
            data.put("tag_id", tagId);
            data.put("page_index", nPageIndex);
            data.put("key", key);


            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Sends a "products" array of product and self-shop ids, one per sample, without a token.
     */
    public static String buildSampleOrderShop(List<SampleData> lstSampleData)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "sample_order_shop");

            JSONObject data = new JSONObject();
            req.put("data", data);

            JSONArray products = new JSONArray();
            data.put("products", products);

            for (SampleData sampleData : lstSampleData)
            {
                JSONObject productJson = new JSONObject();
                productJson.put("proid", sampleData.getProId());
                productJson.put("self_shopid", sampleData.getSelfShopId());
                products.put(productJson);
            }

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * One "orders" entry per shop, each with its order shop id and a "proids" array of sample
     * lines. The address id is sent once at the data level, not per order.
     */
    public static String buildSampleOrderCreate(List<SampleOrderShopData> lstSampleShopData, long nAddressId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "sample_order_create");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("addressid", nAddressId);

            JSONArray orders = new JSONArray();
            data.put("orders", orders);

            for (SampleOrderShopData sampleOrderShopData : lstSampleShopData)
            {
                JSONObject orderJson = new JSONObject();
                orderJson.put("order_shopid", sampleOrderShopData.GetOrderShopId());
                JSONArray proids = new JSONArray();

                for (SampleData sampleData : sampleOrderShopData.getOptionProducts())
                {
                    JSONObject productJson = new JSONObject();
                    productJson.put("shopid", sampleData.getShopId());
                    productJson.put("proid", sampleData.getProId());
                    productJson.put("number", sampleData.getNumber());
                    productJson.put("remark", sampleData.getRemark());
                    proids.put(productJson);
                }

                orderJson.put("proids", proids);
                orders.put(orderJson);
            }

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * The caller supplies the whole data object, including any token. It is attached as is, and
     * buildRequestJson adds "version" to the root only.
     */
    public static String buildOrderComment(JSONObject data)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "order_comment");
            req.put("data", data);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Only protype 0 products are sent, as bare ids in "proids"; others are skipped.
     */
    public static String buildCustomerCollect(BaseData[] products, int operate)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "customer_collect");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));

            data.put("operate", operate);

            JSONArray proIds = new JSONArray();
            data.put("proids", proIds);

            for (BaseData product : products)
            {
                if (product.getProtype() == 0)
                {
                    proIds.put(product.getProId());
                }
            }

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * No data object at all: the body is only the action and version.
     */
    public static String buildTagCatRecommend()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "tag_cat_recommend");

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Sends the page index without a token.
     */
    public static String buildPartnerShop(int nPageIndex)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "partner_shop");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("page_index", nPageIndex);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Sends the order id and token. buildBlLoginUrlToken uses the same action without an order id.
     */
    public static String buildBlLoginUrl(long orderId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "bl_loginUrl");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("orderid", orderId);
            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Product id and page index, no token.
     */
    public static String buildProductRecommend(long proId,int i_PageIndex)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "product_recommend");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("proid", proId);
            data.put("page_index", i_PageIndex);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * The token is added only when present, alongside the shop id string.
     */
    public static String buildSellerIndex(String shopid)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "seller_index");

            JSONObject data = new JSONObject();
            req.put("data", data);

            if (UserSession.getInstance().getToken(true) != null)
            {
                data.put("token", UserSession.getInstance().getToken(true));
            }

            data.put("shopid", shopid);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Produces the same URL as getProductMiddleImageUrl for the same name.
     */
    public static String getProductMiddleImageUrlIndexed(String strNameImage, int type)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return getFallbackImageUrl();
        return (AppConfig.getImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.PRODUCT.get()) + "/middle/" + strNameImage);
    }

    /**
     * Same construction as buildPosterUrl but with the "qrcode" path, including the fallback for a
     * missing product id.
     */
    public static String buildQrCodeUrl(String shopid, String strProId, String referee_id)
    {
        if(strProId == null || strProId.equals("") || strProId.equals("null"))
            return getFallbackImageUrl();
        return (AppConfig.getCodeImageUrl(true) + "qrcode" + "&shopid=" + shopid + "&proid="
                + strProId+"&referee_id="+referee_id);
    }

    /**
     * Like buildOrderComment: the given data object becomes "data" unchanged.
     */
    public static String buildProductComment(JSONObject data)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "product_comment");
            req.put("data", data);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Action and version only.
     */
    public static String buildTagCatIndex()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "tag_cat_index");

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Page index only.
     */
    public static String buildNewsList(int nPageIndex)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "news");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("page_index", nPageIndex);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Puts orderid directly on the root next to "action"; there is no data object and no token.
     */
    public static String buildBankInfo(long orderid)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "bank_information");
            req.put("orderid",orderid);
            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token, page index and numeric id.
     */
    public static String buildVarietyProducts(long id, int i_PageIndex)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "varietie_products");

            JSONObject data = new JSONObject();
            req.put("data", data);
            data.put("token", UserSession.getInstance().getToken(true));

            data.put("page_index", i_PageIndex);
            data.put("id", id);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and shop id string.
     */
    public static String buildShopAlipayRenew(String shopId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "shop_alipay_renew");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("shopid", shopId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Action and version only; no data object.
     */
    public static String buildVersion()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "version");

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Page index only.
     */
    public static String buildActivityPage(int pageIndex)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "activity");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("page_index", pageIndex);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token added only when present.
     */
    public static String buildProductPriceSystem(long proId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "product_getpricesystem");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("proid", proId);
            if(UserSession.getInstance().getToken(true) != null)
                data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Same payload shape as buildShopAlipayRenew with a different action.
     */
    public static String buildShopWxpayRenew(String shopId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "shop_wxpay_renew");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("shopid", shopId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Action and version only.
     */
    public static String buildGlobalConfig()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "global");

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and page index.
     */
    public static String buildSampleList(int nPageIndex)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "sample_shoppinglist");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("page_index", nPageIndex);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and order id.
     */
    public static String buildOrderPaytypeCheck(long orderId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "order_paytype_check");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("orderid", orderId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and shop id string.
     */
    public static String buildChangeBindShop(String shopId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "change_bind_shopid");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("shopid", shopId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token only.
     */
    public static String buildScore()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "score");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and page index.
     */
    public static String buildIssueList(int i_PageIndex)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "issue_list");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("page_index", i_PageIndex);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Product id only.
     */
    public static String buildProductConnection(long proId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "product_connection");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("proid", proId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and shop id string.
     */
    public static String buildShopInformation(String shopId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "shop_information");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("shopid",shopId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token only.
     */
    public static String buildShare()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "share");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and page index.
     */
    public static String buildSamplesList(int i_PageIndex)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "samples");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("page_index", i_PageIndex);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and order id.
     */
    public static String buildOrderAlipay(long orderId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "order_alipay");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("orderid", orderId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Shops image base with the banner segment and the file name. Null, empty or "null" names give
     * the fallback image.
     */
    public static String getBannerImageUrl(String strNameImage)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return getFallbackImageUrl();
        return (AppConfig.getShopsImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.BANNER.get()) + "/" + strNameImage);
    }

    /**
     * Token added only when present, so the home data can be requested with or without a session.
     */
    public static String buildHome()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "home");

            JSONObject data = new JSONObject();
            req.put("data", data);

            if (UserSession.getInstance().getToken(true) != null)
            {
                data.put("token", UserSession.getInstance().getToken(true));
            }

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Numeric id only, no token, matching buildShopWxpay.
     */
    public static String buildShopAlipay(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "shop_alipay");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("id", id);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Same shape as getBannerImageUrl with the SHOP segment.
     */
    public static String getShopImageUrl(String strNameImage)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return getFallbackImageUrl();
        return (AppConfig.getShopsImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.SHOP.get()) + "/" + strNameImage);
    }

    /**
     * Token only.
     */
    public static String buildCustomerOrderShop()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "customer_order_shop");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and order id.
     */
    public static String buildOrderDetail(long orderId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "order_detail");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("orderid", orderId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Same shape as getBannerImageUrl with the MEMBER segment.
     */
    public static String getMemberImageUrl(String strNameImage)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return getFallbackImageUrl();
        return (AppConfig.getShopsImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.MEMBER.get()) + "/" + strNameImage);
    }

    /**
     * Sends an empty data object and no token.
     */
    public static String buildShopRenewInfo()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "shop_renew_info");

            JSONObject data = new JSONObject();
            req.put("data", data);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and order id.
     */
    public static String buildOrderAlterDetail(long orderId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "order_alter_detail");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("orderid", orderId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Same shape as getBannerImageUrl with the ADVERTISE segment.
     */
    public static String getAdvertiseImageUrl(String strNameImage)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return getFallbackImageUrl();
        return (AppConfig.getShopsImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.ADVERTISE.get()) + "/" + strNameImage);
    }

    /**
     * Token only, unlike buildBlLoginUrl which also sends an order id.
     */
    public static String buildBlLoginUrlToken()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "bl_loginUrl");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and order id.
     */
    public static String buildOrderDelete(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "order_delete");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("orderid", id);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Same shape as getBannerImageUrl with the WALLET segment.
     */
    public static String getWalletImageUrl(String strNameImage)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return getFallbackImageUrl();
        return (AppConfig.getShopsImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.WALLET.get()) + "/" + strNameImage);
    }

    /**
     * Action and version only.
     */
    public static String buildKeyRecommend()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "product_key_recommend");

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Sends the id under "sampleid", with the token.
     */
    public static String buildSampleOrderCancel(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "sample_order_cancel");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("sampleid", id);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Unlike most image helpers, a missing name returns "" instead of the fallback image URL.
     */
    public static String getNewsImageUrl(String strNameImage)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return "";
        return (AppConfig.getShopsImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.NEWS.get()) + "/" + strNameImage);
    }

    /**
     * Empty data object, no token; the action is spelled "customer_categry".
     */
    public static String buildCustomerCategory()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "customer_categry");

            JSONObject data = new JSONObject();
            req.put("data", data);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * The data object is filled before it is attached, which gives the same output as the usual
     * order.
     */
    public static String buildShopDisplayDetail(long l_ShopId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "shop_display_detail");

            JSONObject data = new JSONObject();
            data.put("shopid", l_ShopId);
            req.put("data", data);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Also returns "" for a missing name, like getNewsImageUrl.
     */
    public static String getTagImageUrl(String strNameImage)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return "";
        return (AppConfig.getShopsImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.TAGS.get()) + "/" + strNameImage);
    }

    /**
     * Token only.
     */
    public static String buildShopBind()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "shop_bind");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Numeric id only.
     */
    public static String buildNewsDetail(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "news_detail");

            JSONObject data = new JSONObject();
            data.put("id", id);
            req.put("data", data);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Same shape as getBannerImageUrl with the LIBRARY segment.
     */
    public static String getLibraryImageUrl(String strNameImage)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return getFallbackImageUrl();
        return (AppConfig.getShopsImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.LIBRARY.get()) + "/" + strNameImage);
    }

    /**
     * Token only.
     */
    public static String buildProductFootprint()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "product_footprint");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Uses the getImageUrl base rather than the shops base, with a "/middle/" size folder before
     * the name.
     */
    public static String getProductMiddleImageUrl(String strNameImage)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return getFallbackImageUrl();
        return (AppConfig.getImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.PRODUCT.get()) + "/middle/" + strNameImage);
    }

    /**
     * Numeric id only, no token.
     */
    public static String buildActivityDetail(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "activity_detail");

            JSONObject data = new JSONObject();
            data.put("id", id);
            req.put("data", data);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Empty data object.
     */
    public static String buildPrivacyPolicy()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "privacy");

            JSONObject data = new JSONObject();
            req.put("data", data);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Same shape as getBannerImageUrl with the SHOPQRCODE segment.
     */
    public static String getShopQrCodeImageUrl(String strNameImage)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return getFallbackImageUrl();
        return (AppConfig.getShopsImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.SHOPQRCODE.get()) + "/" + strNameImage);
    }

    /**
     * Token and order id.
     */
    public static String buildOrderAlterCancel(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "order_alter_cancel");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("orderid", id);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Same as getProductMiddleImageUrl but with the "/small/" size folder.
     */
    public static String getProductSmallImageUrl(String strNameImage)
    {
        if(strNameImage == null || strNameImage.equals("") || strNameImage.equals("null"))
            return getFallbackImageUrl();
        return (AppConfig.getImageUrl(true) + "/" + AppConfig.getInstance().replaceTempPath(
                ImageType.PRODUCT.get()) + "/small/" + strNameImage);
    }

    /**
     * Empty data object.
     */
    public static String buildUserAgreement()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "user_agreement");

            JSONObject data = new JSONObject();
            req.put("data", data);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and order id.
     */
    public static String buildOrderReceive(long orderId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "order_receive");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("orderid", orderId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Empty data object.
     */
    public static String buildBlIntroduction()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "bl_introduction");

            JSONObject data = new JSONObject();
            req.put("data", data);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and order id.
     */
    public static String buildOrderCommentList(long orderId)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "order_comment_list");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("orderid", orderId);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Empty data object.
     */
    public static String buildMemberAgreement()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "member_agreement");

            JSONObject data = new JSONObject();
            req.put("data", data);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and activity id.
     */
    public static String buildBookingActivityDetail(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "booking_activity_detail");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("id", id);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * With a token, only the token is sent. Without one, the saved new shop id is sent instead.
     */
    public static String buildCurrentShopInfo()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "getCurrentShopInfo");

            JSONObject data = new JSONObject();
            req.put("data", data);

            if (UserSession.getInstance().getToken(true) != null)
            {
                data.put("token", UserSession.getInstance().getToken(true));
            }
            else{
                // Defaults to the string "0" when no shop id was saved. buildProductDetail handles
                // the same preference with an explicit empty check.
                String shop_id = MBYApplication.getContext().getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).getString("SP_NEW_SHOPID", "0");
                data.put("shopid", shop_id);
            }

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Sends the id under "booking_id", with the token.
     */
    public static String buildBookingDetail(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "booking_detail");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("booking_id", id);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token only.
     */
    public static String buildBookingActivityList()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "booking_activity_list");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and id.
     */
    public static String buildRedPacketDetail(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "red_packet_detail");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("id", id);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token only.
     */
    public static String buildBookingList()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "booking_list");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Sends the id under "sampleid".
     */
    public static String buildSampleOrderDetail(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "sample_order_detail");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("sampleid", id);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token only.
     */
    public static String buildActivityList()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "activity_list");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token and product id.
     */
    public static String buildSupplyInfo(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "product_supply_info");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));
            data.put("proid", id);

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Token only.
     */
    public static String buildAccessKey()
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "access_key");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Order id and token.
     */
    public static String buildOrderPaymentConfirm(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "order_payment_confirm");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("orderid", id);
            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Placeholder returned by most image helpers for a missing name: the getImageUrl base, "/",
     * and AppConfig's getImageNone value.
     */
    public static String getFallbackImageUrl()
    {
        return (AppConfig.getImageUrl(true) + "/" + AppConfig.getInstance().getImageNone());
    }

    /**
     * Order id and token, the same shape as buildOrderPaymentConfirm with a different action.
     */
    public static String buildOrderPaymentWxInfo(long id)
    {
        String url = "";

        JSONObject req = new JSONObject();
        try
        {
            req.put("action", "order_payment_wx_information");

            JSONObject data = new JSONObject();
            req.put("data", data);

            data.put("orderid", id);
            data.put("token", UserSession.getInstance().getToken(true));

            url = buildRequestJson(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return url;
    }
}
