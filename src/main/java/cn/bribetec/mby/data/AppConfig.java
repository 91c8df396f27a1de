/*
 * Keeps app-wide settings in one lazily created instance, with seven base URLs held in static
 * fields. The URLs come from string resources through init and loadUrls, or are built from one
 * root by setBaseUrls; each static getter reloads them from the stored Context when its flag is
 * true and its URL is still null. Server settings arrive as JSON through parseServerConfig or
 * parseLegacyConfig, and readers that depend on them first call ensureLoaded, which asks DataSync
 * to load the config when a value is missing. The key and payment fields are read on demand from
 * the asset config.dat after CodecUtils decodes it.
 */
package cn.bribetec.mby.data;

import android.content.Context;

import cn.bribetec.base.store.FileUtils;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.CodecUtils;
import cn.bribetec.mby.common.DataSync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig {

    /**
     * Set only by init; every flagged URL getter passes it to loadUrls, so a getter with flag true
     * that finds a null URL needs init to have run first.
     */
    private static Context context;
    private int sampleCutNumber;
    private int kgChangeToTiao;
    @Getter
    private List<String> names;
    private String publicTelphone;
    private String imagePath;

    private String alipayNotifyUrl;
    @Getter
    private ArrayList<Category> categories = new ArrayList<>();
    @Getter
    private ArrayList<ShopEntry> cancelReasons = new ArrayList<>();

    /**
     * These five stay null until a getter calls loadConfig; after a successful parse each holds a
     * string, empty when its key was missing.
     */
    private String apiKey;
    private String wxMchid;
    private String wxAppid;
    private String alipayPartner;
    private String alipayRsaPrivateKey;

    /**
     * Shared by the whole process and independent of the instance; loadUrls and setBaseUrls each
     * overwrite all seven, so whichever ran last decides the values.
     */
    private static String apiUrl;
    private static String imageUrl;
    private static String shopsImageUrl;
    private static String codeImageUrl;
    private static String apiShopUrl;
    private static String webBaseUrl;
    private static String webShopUrl;

    /**
     * The JVM builds the instance on the first getInstance call, when SingletonHolder is first
     * used, and class initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        static final AppConfig instance = new AppConfig();
    }

    private AppConfig() {

    }

    public static AppConfig getInstance() {
        return AppConfig.SingletonHolder.instance;
    }

    /**
     * With flag false this can return null before init or setBaseUrls; with flag true a null URL
     * triggers a reload of all seven from resources.
     */
    public static String getApiUrl(boolean
                                           flag) {
        if (flag && apiUrl == null) {
            loadUrls(context);
        }
        return apiUrl;
    }

    public static void init(Context context) {
        AppConfig.context = context;
        loadUrls(AppConfig.context);
    }

    /**
     * The root is concatenated as given: for root "R", apiUrl becomes "R/admin/api.php" and
     * webShopUrl becomes "R/webshop/". A root ending in "/" therefore produces a double slash.
     */
    public static void setBaseUrls(String url) {
        apiUrl = url + "/admin/api.php";
        imageUrl = url + "/admin/";
        shopsImageUrl = url + "/admin/";
        codeImageUrl = url + "/admin/index.php?s=home/common/";
        apiShopUrl = url + "/api/index.php/shop/";
        webBaseUrl = url + "/webapp/";
        webShopUrl = url + "/webshop/";
    }

    public static String getApiShopUrl(boolean
                                               flag) {
        if (flag && apiShopUrl == null) {
            loadUrls(context);
        }
        return apiShopUrl;
    }

    /**
     * Replaces any URLs set by setBaseUrls with the resource values; ctx must be non-null.
     */
    public static void loadUrls(Context ctx) {
        apiUrl = ctx.getResources().getString(R.string.api_url);
        imageUrl = ctx.getResources().getString(R.string.image_url);
        shopsImageUrl = ctx.getResources().getString(R.string.shops_image_url);
        codeImageUrl = ctx.getResources().getString(R.string.code_image_url);
        apiShopUrl = ctx.getResources().getString(R.string.api_shop_url);
        webBaseUrl =ctx.getResources().getString(R.string.web_base_url);
        webShopUrl =ctx.getResources().getString(R.string.web_shop_url);
    }

    public static String getImageUrl(boolean
                                             flag) {
        if (flag && imageUrl == null) {
            loadUrls(context);
        }
        return imageUrl;
    }

    public static String getShopsImageUrl (boolean
                                               flag) {
        if (flag && shopsImageUrl == null) {
            loadUrls(context);
        }
        return shopsImageUrl;
    }

    public static String getCodeImageUrl(boolean
                                                 flag) {
        if (flag && codeImageUrl == null) {
            loadUrls(context);
        }
        return codeImageUrl;
    }

    public static String getWebBaseUrl(boolean
                                               flag) {
        if (flag && webBaseUrl == null) {
            loadUrls(context);
        }
        return webBaseUrl;
    }

    public static String getWebShopUrl(boolean
                                               flag) {
        if (flag && webShopUrl == null) {
            loadUrls(context);
        }
        return webShopUrl;
    }

    // 读取 config.dat 并解析 api_key、支付宝与微信配置，已全部加载则跳过
    private void loadConfig() {
        // Returns early only when all five fields are non-null; a parse failure leaves them null,
        // so the next getter reads and decodes the asset again.
        if (apiKey != null && alipayPartner != null && alipayRsaPrivateKey != null && wxMchid != null && wxAppid != null) {
            return;
        }

        String configEnc = FileUtils.readAsset("config.dat");
        // An empty asset leaves every field null, so later getters retry the read.
        if (configEnc.equals("")) {
            return;
        }

        String configJson = CodecUtils.decodeXorBase64(configEnc);
        try {
            JSONObject json = new JSONObject(configJson);
            apiKey = json.optString("api_key", "");
            alipayPartner = json.optString("alipay_partner", "");
            alipayRsaPrivateKey = json.optString("alipay_rsa_private_key", "");
            wxMchid = json.optString("wx_mchid", "");
            wxAppid = json.optString("wx_appid", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 服务器配置不完整时重新加载
    private void ensureLoaded() {
        // Any single missing value, or an empty category list, makes it call
        // DataSync.loadAppConfig. apiUrl and imageUrl are the shared static URLs, so a URL that
        // was never loaded also counts as missing config.
        if (imagePath == null
                || imageNone == null
                || publicTelphone == null
                || apiUrl == null
                || imageUrl == null
                || alipayNotifyUrl == null
                || categories == null
                || categories.size() <= 0) {
            DataSync.loadAppConfig();
        }
    }

    /**
     * Scans the category list after ensureLoaded and returns the first category with that id, or
     * null when none matches.
     */
    public Category findCategoryById(long id) {
        ensureLoaded();
        for (Category category : categories) {
            if (category.getId() == id) {
                return category;
            }
        }
        return null;
    }

    /**
     * Builds a new list, so the shared categories list keeps its order. Sorting is ascending by
     * sortId, e.g. sortIds 3, 1, 2 come back as 1, 2, 3, and Collections.sort is stable, so equal
     * sortIds keep their source order.
     */
    public ArrayList<Category> getCategoriesByType(int type) {
        ensureLoaded();
        ArrayList<Category> results = new ArrayList<>();
        for (Category category : categories) {
            if (category.getType() == type) {
                results.add(category);
            }
        }

        Collections.sort(results, new Comparator<Category>() {
            public int compareBySortOrder(Category lhs, Category rhs) {
                return lhs.getSortId() - rhs.getSortId();
            }

            @Override
            public int compare(Category lhs, Category rhs) {
                return compareBySortOrder(lhs, rhs);
            }
        });

        return results;
    }

    /**
     * Clears and refills the same list object, so a list obtained earlier from getNames sees the
     * new contents. Elements that are not objects, or whose name is missing or empty, are skipped:
     * [{"name":"A"},{},"x"] gives ["A"].
     */
    public void parseNames(JSONArray jsonArray) {
        if (names == null) {
            names = new ArrayList<>();
        }

        names.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            if (item != null) {
                String name = item.optString("name", "");
                if (!name.equals("")) {
                    names.add(name);
                }
            }
        }
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * With flag false the stored value is returned without triggering a load, so it may be null.
     */
    public String getPublicTelphone(boolean flag) {
        if (flag) {
            ensureLoaded();
        }
        return publicTelphone;
    }

    public String getAlipayNotifyUrl(boolean
                                             flag) {
        if (flag) {
            ensureLoaded();
        }
        return alipayNotifyUrl;
    }

    public int getSampleCutNumber() {
        return sampleCutNumber;
    }

    public int getKgChangeToTiao() {
        return kgChangeToTiao;
    }

    /**
     * getImageNone loads the config before returning this value; getImageNoneRaw returns it as
     * stored.
     */
    private String imageNone;

    public String getImageNone() {
        ensureLoaded();
        return imageNone;
    }

    public String getImageNoneRaw() {
        return imageNone;
    }

    /**
     * Missing scalar keys become "" or 0. Each list is replaced only when its key holds an array,
     * so an absent key keeps the earlier entries. getJSONObject throws on a non-object element;
     * the catch then leaves that list partly filled and skips the save.
     */
    public void parseServerConfig(JSONObject json) {
        try {
            imagePath = json.optString("image_path", "");
            imageNone = json.optString("image_none", "");
            publicTelphone = AppUtils.removeNullText(json.optString("PublicTelphone", ""));
            sampleCutNumber = json.optInt("sample_cut_number", 0);
            kgChangeToTiao = json.optInt("kg_change_to_tiao", 0);
            alipayNotifyUrl = json.optString("alipay", "");

            JSONArray cancelReasonJson = json.optJSONArray("cancel_reason");
            if (cancelReasonJson != null) {
                cancelReasons.clear();
                for (int i = 0; i < cancelReasonJson.length(); i++) {
                    JSONObject item = cancelReasonJson.getJSONObject(i);
                    ShopEntry entry = new ShopEntry(item);
                    cancelReasons.add(entry);
                }
            }

            JSONArray categoryJson = json.optJSONArray("category");
            if (categoryJson != null) {
                categories.clear();
                for (int i = 0; i < categoryJson.length(); i++) {
                    JSONObject item = categoryJson.getJSONObject(i);
                    Category entry = new Category(item);
                    categories.add(entry);
                }
            }

            // Runs on a new thread, so the caller returns before the save finishes; the thread
            // starts only when parsing got this far without an exception.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataSync.saveAppConfig(getInstance());
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String replaceTempPath(String tempPath) {
        ensureLoaded();
        return imagePath.replace("@temp", tempPath);
    }

    /**
     * Reads the same fields from G_-prefixed keys, but without removeNullText, cancel reasons or a
     * background save.
     */
    public void parseLegacyConfig(JSONObject json) {
        try {
            imagePath = json.optString("G_IMG_PATH", "");
            imageNone = json.optString("G_IMG_NONE", "");
            publicTelphone = json.optString("G_PUB_TELE", "");
            sampleCutNumber = json.optInt("G_SAMPLE_FEE_NUMBER", 0);
            kgChangeToTiao = json.optInt("G_KG_CHANGE_TIAO", 0);
            alipayNotifyUrl = json.optString("G_ZFB_NOTIFY_URL", "");

            if (categories == null) {
                categories = new ArrayList<>();
            }

            // getJSONArray throws when G_CATEGORY is missing, and the catch then keeps the old
            // categories while the scalars above stay updated; an empty array also keeps the old
            // list.
            JSONArray categoryJson = json.getJSONArray("G_CATEGORY");
            if (categoryJson != null && categoryJson.length() > 0) {
                categories.clear();
                for (int i = 0; i < categoryJson.length(); i++) {
                    JSONObject item = categoryJson.getJSONObject(i);
                    Category entry = new Category();
                    entry.setId(item.optLong("G_CATEGORY_ID", 0));
                    entry.setName(item.optString("G_CATEGORY_NAME", ""));
                    entry.setFileName(item.optString("G_CATEGORY_FNAME", ""));
                    entry.setType(item.optInt("G_CATEGORY_TYPE", 0));
                    entry.setSortId(item.optInt("G_CATEGORY_SID", 0));
                    categories.add(entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 检查 config.dat 中是否包含全部配置项
    public boolean hasSavedConfig() {
        String configEnc = FileUtils.readAsset("config.dat");
        if (configEnc.equals("")) {
            return false;
        }

        String configJson = CodecUtils.decodeXorBase64(configEnc);
        if (configJson.equals("")) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(configJson);
            return json.has("api_key")
                    && json.has("alipay_partner")
                    && json.has("alipay_rsa_private_key")
                    && json.has("wx_mchid")
                    && json.has("wx_appid");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when config.dat is empty or cannot be parsed, and "" when the file parses but
     * lacks the key.
     */
    public String getApiKey() {
        loadConfig();
        return apiKey;
    }

    public String getWxMchid() {
        loadConfig();
        return wxMchid;
    }

    public String getWxAppid() {
        loadConfig();
        return wxAppid;
    }

    /**
     * True once parseNames has run, even when it found no names.
     */
    public boolean hasNames() {
        return names != null;
    }

}
