/*
 * Static helpers for navigation: opening a product detail page after fetching its data, gating an
 * action on network availability, consuming one-time cached tokens, opening the customer-service
 * chat and opening search. openProduct builds a detail URL from the kind of data passed and sends
 * it through DataRequester. Every callback first dismisses and clears the shared static
 * loadingDialog, then either starts ProductActivity, opens NetErrorActivity or resumes the
 * scanner. Here NetErrorActivity is started with request code 8000 in both places, so callers can
 * match that result. openSearch loads the keyword names into AppConfig before it shows
 * SearchActivity.
 */
package cn.bribetec.mby.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.bribetec.base.store.SystemInfo;
import cn.bribetec.mby.R;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.GarmentsData;
import cn.bribetec.mby.data.ScanData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.frames.NetErrorActivity;
import cn.bribetec.mby.frames.ProductActivity;
import cn.bribetec.mby.frames.SearchActivity;
import cn.bribetec.mby.scan_func.decoding.CaptureFragmentHandler;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面跳转、客服等导航相关方法
 */
public class NavigationHelper {

    /**
     * Static dialog shared by all openProduct callbacks; each callback dismisses it and sets it to
     * null, and the null checks let callbacks run when no dialog is set.
     */
    private static LoadingDialog loadingDialog;

    /** 启动网络错误页面，请求码 8000 */
    public static void startNetErrorForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, NetErrorActivity.class), 8000);
    }

    public static void openProduct(final Context context, BaseData data, final Bundle b,
                                   final boolean isQuote, final CaptureFragmentHandler handler) {
        // Products with protype 1 are refused with a toast, before any request is sent.
        if (data.getProtype() == 1) {
            Toast.makeText(context, R.string.MANUAL_ORDER_LIMIT, Toast.LENGTH_SHORT).show();
            return;
        }

        // enterType 0 looks the product up by its id. ScanData and GarmentsData switch to type 1
        // with their own lookup value: a ScanData sends its scan id with enterType 1 and barcode
        // flag 1.
        int enterType = 0;
        String enterValue = "" + data.getProId();
        String enterExtra = "";
        String referereId = "" + data.getRefereeId();
        final String linkValueExtra;
        boolean bFromBarCodeSearch = false;
        if (data instanceof ScanData) {
            enterValue = ((ScanData) data).getScanId();
            enterType = 1;
            bFromBarCodeSearch = true;
        }
        if (data instanceof GarmentsData) {
            GarmentsData singleGarmentsData = (GarmentsData) data;
            enterType = 1;
            enterValue = singleGarmentsData.getAltasLinkValue();
            enterExtra = singleGarmentsData.getAltasLinkValueExtra();
        }
        // When the data has no positive shop id, the PRODUCT_SHOPID entry from the caller's bundle
        // is used; if that entry is absent, the value stays 0.
        long shopId = data.getShopId();
        if (shopId <= 0 && b != null) {
            shopId = b.getLong("PRODUCT_SHOPID", 0);
        }

        // Final copies, because the anonymous callback below captures them.
        final int realEnterType = enterType;
        linkValueExtra = enterExtra;
        String url = HttpModule.buildProductDetail(enterValue, enterType, shopId, referereId, bFromBarCodeSearch ? 1 : 0);
        DataRequester requester = new DataRequester(url, new ApiClient.SimpleApiCallback() {

            @Override
            public void onFailure(int code) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                // NetErrorActivity is opened only when the context is an Activity, because
                // startActivityForResult needs one.
                if (context instanceof Activity) {
                    startNetErrorForResult((Activity)context);
                }
            }

            @Override
            public void onDataError(int code, String msg) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                // Resumes camera scanning after a failed lookup; the handler is null when the call
                // comes from outside the scanner, as in openProductWithoutExtras.
                if (handler != null) {
                    handler.resumeScan();
                }
            }

            @Override
            public void onSuccess(int code, String msg, Object object) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // Reuses the caller's bundle when one is given, so that bundle gains these keys.
                // ProductActivity receives the whole response body as a string under PRODUCT_INFO,
                // inside the PRODUCT_DATA extra.
                Bundle bundle = b == null ? new Bundle() : b;
                try {
                    bundle.putInt("STR_ENTER_PRODUCT_TYPE", realEnterType);
                    bundle.putString("PRODUCT_INFO", object.toString());
                    bundle.putString("STR_PRODUCT_LINK_VALUE_EXTRA", linkValueExtra);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(context, ProductActivity.class);
                intent.putExtra("PRODUCT_DATA", bundle);
                context.startActivity(intent);
            }

            @Override
            public void onAuthFailed() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                if (handler != null) {
                    handler.resumeScan();
                }
            }
        });

        // Logged-in users go through requestWhenOnline; everyone else goes through fetchAndLog.
        if (LoginManager.isLoggedIn(context)) {
            requester.requestWhenOnline(context);
        }
        else {
            requester.fetchAndLog();
        }
    }

    /**
     * With a null bundle and a null handler, success builds a fresh bundle and the error paths
     * resume no scanner.
     */
    public static void openProductWithoutExtras(final Context context, BaseData data, final boolean isQuote) {
        openProduct(context, data, null, isQuote, null);
    }

    public interface AuthCallback {
        void onAuthorized();
    }

    /** 网络可用时执行回调，否则打开网络错误页面 */
    public static boolean checkLoginAndRun(final Context context,
                                           final AuthCallback authCallback) {

        // Returns true only when the network is up and a callback was run. With the network up but
        // a null callback, it does nothing and returns false. With no network, it casts context to
        // Activity and opens NetErrorActivity with code 8000.
        if (SystemInfo.isNetworkAvailable()) {
            if (authCallback != null) {
                authCallback.onAuthorized();
                return true;
            }
        }
        else {
            ((Activity) context).startActivityForResult(new Intent(context, NetErrorActivity.class), 8000);
        }

        return false;
    }

    /**
     * 尝试消费缓存中与给定值匹配的 token，调试构建时直接通过
     * @param key 缓存 key
     * @param value 要匹配的 token 值
     * @return 是否成功匹配并消费
     */
    public static boolean consumeMatchingToken(String key, String value) {
        // Debug builds report a match without reading or changing the cache.
        if (AppUtils.isDebugBuild()) {
            return true;
        }

        JSONObject cache = DataSync.loadCacheObject();
        if (cache != null) {
            String token = cache.optString(key, "");
            // A missing key yields "" through optString, and that never counts as a match.
            if (!token.equals("")) {
                if (token.equals(value)) {
                    // The key is removed from the in-memory object at once, so true is returned
                    // for the match. The updated cache is then written on a background thread, so
                    // the caller does not wait for the save.
                    cache.remove(key);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DataSync.saveCacheObject(cache);
                        }
                    }).start();

                    return true;
                }
            }
        }

        return false;
    }

    /** 唤起客服 */
    public static void callCustomerService(Activity activity) {
        String positionInfo = "custom information string";
        final ConsultSource source = new ConsultSource("ybtest", "yb", positionInfo);

        if (Unicorn.isServiceAvailable()) {
            YSFUserInfo userInfo = new YSFUserInfo();
            userInfo.authToken = "auth-token-from-user-server";

            // userInfo.data is a JSON array of key/value entries. JSONObject.quote escapes each
            // value and wraps it in quotes, so values that contain quotes still give valid JSON.
            // The phone number also serves as userId.
            String realName = UserSession.getInstance().getRealName(true);
            String mobile = UserSession.getInstance().getPhone(true);
            String company = UserSession.getInstance().getCompany(true);

            userInfo.userId = mobile;
            userInfo.data = String.format("[{\"key\":\"real_name\", \"value\":%s},{\"key\":\"mobile_phone\", \"value\":%s},{\"key\":\"company\", \"label\":\"公司\", \"value\":%s}]",
                    JSONObject.quote(realName), JSONObject.quote(mobile), JSONObject.quote(company));

            Log.i("logTag", "callCustomerService: " + userInfo.data);

            Unicorn.setUserInfo(userInfo);
            Unicorn.openServiceActivity(activity, "聊天窗口", source);
        }
    }

    public static void openSearch(final Activity activity) {
        // The keyword names are fetched only while AppConfig has none. Once parseNames succeeds,
        // later calls go straight to SearchActivity; onSuccess expects the response object to be a
        // JSONArray.
        if (!AppConfig.getInstance().hasNames()) {
            String url = HttpModule.buildKeyRecommend();
            new DataRequester(url, new ApiClient.ApiCallback() {

                @Override
                public void onSuccess(int code, String msg, Object object) {
                    AppConfig.getInstance().parseNames((JSONArray) object);
                    activity.startActivity(new Intent(activity, SearchActivity.class));
                }

                @Override
                public void onDataError(int code, String msg) {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int code) {
                    NavigationHelper.startNetErrorForResult(activity);
                }
            }).fetchAndLog();
        } else {
            activity.startActivity(new Intent(activity, SearchActivity.class));
        }
    }
}
