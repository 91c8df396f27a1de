/*
 * Persists app config, the user session and two key/value stores as JSON text. FileUtils stores
 * each one in a fixed-name file, encoded with CodecUtils.encodeXorBase64. Each loader checks that
 * its file exists, decodes and parses it, then hands the JSON on or returns it. Any exception is
 * printed and the load ends quietly, so a missing or corrupt file leaves in-memory state as it was
 * or yields an empty object. Each save rebuilds the whole JSON and overwrites its file.
 */
package cn.bribetec.mby.common;

import cn.bribetec.base.store.FileUtils;
import cn.bribetec.mby.data.AddressData;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.Category;
import cn.bribetec.mby.data.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads and saves app configuration, user data and cached values in encoded local files. */
public class DataSync {

	/**
	 * Reads the file that saveAppConfig writes and hands the parsed object to
	 * AppConfig.parseLegacyConfig.
	 */
	public static void loadAppConfig () {
		try {
			if (FileUtils.fileExists ("a5dlB2GkMJhcOwPT")) {
				String data = CodecUtils.decodeXorBase64 (FileUtils.readFile (
						"a5dlB2GkMJhcOwPT", true));
				JSONObject inf = new JSONObject (data);
				AppConfig.getInstance().parseLegacyConfig(inf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Synchronized on the DataSync class, so concurrent saveAppConfig calls run one at a time; the
	 * other writers here do not take this lock.
	 */
	public synchronized static void saveAppConfig (AppConfig config) {
		JSONObject inf = new JSONObject();
		try {
			inf.put("G_IMG_PATH", config.getImagePath());
			inf.put("G_IMG_NONE", config.getImageNoneRaw());
			inf.put("G_SAMPLE_FEE_NUMBER", config.getSampleCutNumber());
			inf.put("G_PUB_TELE", config.getPublicTelphone(false));
			inf.put("G_ZFB_NOTIFY_URL", config.getAlipayNotifyUrl(false));

			// The array is attached before it is filled; entries added later still appear, because
			// the object holds this same array.
			JSONArray categories = new JSONArray();
			inf.put("G_CATEGORY", categories);
			for (Category category : config.getCategories()) {
				JSONObject category_json = new JSONObject();
				category_json.put("G_CATEGORY_ID", category.getId());
				category_json.put("G_CATEGORY_NAME",
						category.getName());
				category_json.put("G_CATEGORY_FNAME",
						category.getFileName());
				category_json.put("G_CATEGORY_TYPE", category.getType());
				category_json.put("G_CATEGORY_SID", category.getSortId());
				categories.put(category_json);
			}

			// Any exception while building the JSON skips this write, so a half-built config never
			// replaces the file.
			FileUtils.writeFile("a5dlB2GkMJhcOwPT",
					CodecUtils.encodeXorBase64(inf.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saves session fields, the session token and the address list together; loadUserData reads
	 * this file back.
	 */
	public static void saveUserData (UserSession session) {
		JSONObject data = new JSONObject ();
		try {
			data.put ("USER_DATA_ACCOUNT", session.getAccount(false));
			data.put ("USER_DATA_REAL_NAME", session.getRealName(false));
			data.put ("USER_DATA_PHONE", session.getPhone(false));
			data.put ("USER_DATA_COMPANY", session.getCompany(false));
			data.put ("USER_DATA_COMPANY_ADDR", session.getAddress(false).getAddressStr());
			data.put ("USER_DATA_EMAIL", session.getEmail(false));
			data.put ("USER_DATA_FAX", session.getFax(false));
			data.put ("USER_DATA_WX", session.getWx(false));
			data.put ("USER_DATA_QQ", session.getQq(false));
			data.put ("USER_DATA_SALE_TELE", session.getSaleTele(false));
			data.put ("USER_DATA_TOKEN", session.getToken(false));
			data.put ("USER_DATA_LOGIN_TIME", session.getLoginTime(false));
			data.put ("USER_DATA_LAST_SHOPID", session.getLastShopId());
			data.put("USER_DATA_CHECK_INFO", session.getCheckInfo(false));
			data.put ("USER_DATA_IS_NO_SCORE_CUSTOMER", session.getIsNoScoreCustomer(false));
			data.put ("USER_DATA_IS_Bl", session.getIsBl(false));
			JSONArray adarr = new JSONArray ();

			// Attached empty and filled in the loop below, just like the category array.
			data.put ("USER_DATA_ADDR", adarr);

			for (AddressData info : session.getAddresses(false)) {
				JSONObject address = new JSONObject ();

				address.put ("USER_DATA_ADDR_ID", info.getAddressId());
				address.put ("USER_DATA_ADDR_NAME", info.getName());
				address.put ("USER_DATA_ADDR_PHONE", info.getPhone());
				address.put ("USER_DATA_ADDR_EMAIL", info.getEmail());
				address.put ("USER_DATA_ADDR_FULL", info.getFullAddress());
				address.put ("USER_DATA_ADDR_DEFAULT", info.getIsDefault());

				adarr.put (address);
			}

			String text = data.toString ();

			FileUtils.writeFile ("LpbPyHbR7CoZCTtj",
					CodecUtils.encodeXorBase64 (text));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads, changes and rewrites the whole cache file. With no file yet, putCacheValue("k","v")
	 * writes {"k":"v"}.
	 */
	public static void putCacheValue (String key, String value) {
		JSONObject inf = loadCacheObject ();
		if (inf != null) {
			try {
				inf.put (key, value);
				saveCacheObject (inf);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void saveCacheObject (JSONObject inf) {
		try {
			FileUtils.writeFile ("v3S5Fb6YXUF9s6Ft",
					CodecUtils.encodeXorBase64 (inf.toString ()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty object, never null, when the file is missing or unreadable; a later put
	 * then overwrites an unreadable file with only the new key.
	 */
	public static JSONObject loadCacheObject () {
		try {
			if (FileUtils.fileExists ("v3S5Fb6YXUF9s6Ft")) {
				String data = FileUtils.readFile ("v3S5Fb6YXUF9s6Ft",
						true);
				data = CodecUtils.decodeXorBase64 (data);

				return new JSONObject (data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new JSONObject ();
	}

	/**
	 * Same read-modify-write as putCacheValue, but on the separate config store file.
	 */
	public static void putConfigValue (String key, String value) {
		JSONObject inf = loadConfigObject ();
		if (inf == null) {
			inf = new JSONObject ();
		}
		try {
			inf.put (key, value);
			FileUtils.writeFile ("mCgo3ipwX4pKbFfU",
					CodecUtils.encodeXorBase64 (inf.toString ()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static JSONObject loadConfigObject () {
		try {
			if (FileUtils.fileExists ("mCgo3ipwX4pKbFfU")) {
				String data = FileUtils.readFile ("mCgo3ipwX4pKbFfU",
						true);
				data = CodecUtils.decodeXorBase64 (data);

				return new JSONObject (data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new JSONObject ();
	}

	/**
	 * Restores the session through UserSession.loadUserData; with no file, the session is left as
	 * it is.
	 */
	public static void loadUserData () {
		try {
			if (FileUtils.fileExists ("LpbPyHbR7CoZCTtj")) {
				String data = CodecUtils.decodeXorBase64 (FileUtils.readFile (
						"LpbPyHbR7CoZCTtj", true));
				JSONObject inf = new JSONObject (data);
				UserSession.getInstance().loadUserData(inf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the user file; the config and cache files stay.
	 */
	public static void clearUserData () {
		try {
			FileUtils.deleteFile ("LpbPyHbR7CoZCTtj");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
