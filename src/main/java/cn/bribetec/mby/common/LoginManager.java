/*
 * Manages the login state stored in the SP_DATA preferences and the silent login at startup.
 * autoLogin reads the last account and its saved password and calls the login URL. On success it
 * copies the returned fields into UserSession, marks SP_IS_LOGIN true, and then calls
 * loadStartupData. That method starts the personal-info and address requests and counts finished
 * ones in a static counter. When both are done, it saves a UserSession snapshot on a new thread
 * and calls the StartupCallback.
 */
package cn.bribetec.mby.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.bribetec.mby.data.AddressData;
import cn.bribetec.mby.data.DeliveryCityData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.frames.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录流程管理器
 * 支持自动登录（沉默登录）、清除登录状态、跳转登录页
 */
public class LoginManager {

    /**
     * Finished startup requests in the current batch. It is reset to 0 when loadStartupData starts
     * and again on reaching 2. One static counter serves every caller, so overlapping batches
     * share and reset the same count.
     */
    private static int pendingCount = 0;

    // ---- 公开 API ----

    /** 清除登录状态并跳转登录页 */
    public static void redirectToLogin(Context context) {
        // Passes true as isInited, which clearLoginState treats as skipAuto, so SP_AUTO_LOGIN
        // keeps its value.
        startLoginFlow(context, true);
    }

    /** 自动登录（沉默登录） */
    public static void autoLogin(
            final Context context, final StartupCallback callback, boolean hasData
    ) {
        SharedPreferences spData = context.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE);
        boolean autoLogin = spData.getBoolean("SP_AUTO_LOGIN", false);

        // Returns without calling the callback when the caller has no data and auto-login is off,
        // so callers cannot wait on the callback in that case.
        if (!hasData && !autoLogin) {
            return;
        }

        String recentAccount = null;
        String loginPwd = null;

        recentAccount = spData.getString("SP_RECENT_ACC", null);
        JSONObject configObj = DataSync.loadConfigObject();
        if (configObj != null) {
            // With no saved entry for the account, optString gives an empty string, not null, so
            // the login is tried with an empty password. loginPwd stays null only when no config
            // object loads.
            loginPwd = configObj.optString(recentAccount, "");
        }

        // A null account or a missing config object ends here, with failure code 0 and an empty
        // message.
        if (recentAccount == null || loginPwd == null) {
            if (callback != null) {
                callback.onFailure(0, "");
            }
            return;
        }

        // automatically login
        String autoUrl = HttpModule.buildLogin(
                recentAccount, loginPwd, 1,
                UserSession.getInstance().getCheckInfo(true)
        );
        // Final copy for the anonymous callback, which stores the account in the session only
        // after the server accepts the login.
        final String fAccount = recentAccount;
        new DataRequester(autoUrl, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int status_code, String msg, Object object) {
                JSONObject jobdata = (JSONObject) object;
                try {
                    // token and bailing are read with getString and getJSONObject, so a response
                    // missing either one throws into the catch. The other fields fall back to opt
                    // defaults.
                    UserSession.getInstance().setToken(jobdata.getString("token"));
                    UserSession.getInstance().setSyncing(jobdata.optInt("inner_customer") > 0);
                    UserSession.getInstance().setAccount(fAccount);
                    UserSession.getInstance().setLastShopId(jobdata.optLong("last_shopid", 0));
                    UserSession.getInstance().setIsNoScoreCustomer(jobdata.optString("is_no_score_customer", ""));

                    JSONObject jobBailing = jobdata.getJSONObject("bailing");
                    UserSession.getInstance().setIsBl(jobBailing.optInt("isOpen", 0));
                    UserSession.getInstance().setIntroduceBl(jobBailing.optInt("bl_introduction", 0));
                    UserSession.getInstance().setShopMember(jobdata.optInt("is_shop_member", 0));

                    // optString returns an empty string, not null, when checkInfo is absent, so
                    // only a non-empty value replaces the stored one.
                    if (jobdata.optString("checkInfo") != null && jobdata.optString("checkInfo").length() > 0) {
                        UserSession.getInstance().setCheckInfo(jobdata.optString("checkInfo", "0"));
                    }

                    context.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE)
                            .edit().putBoolean("SP_IS_LOGIN", true).apply();

                    DeliveryCityData.getInstance().parseData(context, jobdata, true);
                } catch (Exception eJson) {
                    eJson.printStackTrace();
                    // On any parse failure the session is cleared with skipAuto true, so
                    // SP_AUTO_LOGIN stays on for the next launch. The callback then gets the HTTP
                    // status code and an empty message.
                    LoginManager.clearLoginState(context, true);
                    if (callback != null) {
                        callback.onFailure(status_code, "");
                    }
                    return;
                }
                // Reached only when every field parsed; the callback's success then waits until
                // both startup requests finish.
                LoginManager.loadStartupData(callback);
            }
            @Override
            public void onFailure(int status_code) {
                if (callback != null) {
                    callback.onFailure(status_code, "");
                }
            }
            @Override
            public void onDataError(int status_code, String errMsg) {
                if (callback != null) {
                    callback.onFailure(status_code, errMsg);
                }
            }
        }).fetchWithCallback();
    }

    /** 清除登录状态（skipAuto 为 false 时同时关闭自动登录） */
    public static void clearLoginState(Context context, boolean skipAuto) {
        // skipAuto true keeps SP_AUTO_LOGIN, and false also switches it off. apply updates the
        // in-memory preferences at once, so isLoggedIn sees the new value right away.
        UserSession.getInstance().clear();

        SharedPreferences.Editor spEdit = context.getSharedPreferences(
                "SP_DATA", Context.MODE_PRIVATE
        ).edit();
        spEdit.putBoolean("SP_IS_LOGIN", false);
        if (!skipAuto) {
            spEdit.putBoolean("SP_AUTO_LOGIN", false);
        }
        spEdit.apply();
    }

    /** 清除登录状态（isAutoLogin 为 false 时同时关闭自动登录） */
    public static void clearLoginStateWithAuto(Context context, boolean isAutoLogin, boolean updateAutoLogin) {
        // Uses logout(updateAutoLogin) in place of clear(). updateAutoLogin goes to UserSession,
        // while isAutoLogin controls the preference.
        UserSession.getInstance().logout(updateAutoLogin);

        SharedPreferences.Editor spEdit = context.getSharedPreferences(
                "SP_DATA", Context.MODE_PRIVATE
        ).edit();
        spEdit.putBoolean("SP_IS_LOGIN", false);
        if (!isAutoLogin) {
            spEdit.putBoolean("SP_AUTO_LOGIN", false);
        }
        spEdit.apply();
    }

    /** 加载个人信息和地址列表，两者都结束后回调 */
    public static void loadStartupData(StartupCallback callback) {
        // Resetting here discards any count left by an earlier batch that has not finished.
        pendingCount = 0;

        // 1. 个人信息
        String userJsonUrl = HttpModule.buildPersonalInfo(
                0, null, null, null, null
        );
        // Every path of each callback calls onStartupTaskDone once, so the count reaches 2 even
        // when requests fail. The StartupCallback's onSuccess then fires anyway, and onFailure is
        // never called from this method.
        new DataRequester(userJsonUrl, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int status_code) {
                LoginManager.onStartupTaskDone(callback);
            }
            @Override
            public void onDataError(int status_code, String errMsg) {
                LoginManager.onStartupTaskDone(callback);
            }
            @Override
            public void onSuccess(int status_code, String msg, Object object) {
                if (object != null) {
                    try {
                        // A parse exception is printed and ignored; the task still counts as done.
                        UserSession.getInstance().loadCustomerInfo((JSONObject) object);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                LoginManager.onStartupTaskDone(callback);
            }
        }).fetchAndLog();

        // 2. 地址列表
        String addrUrl = HttpModule.buildCustomerAddress((AddressData) null, 0);
        new DataRequester(addrUrl, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int status_code) {
                LoginManager.onStartupTaskDone(callback);
            }
            @Override
            public void onDataError(int status_code, String errMsg) {
                LoginManager.onStartupTaskDone(callback);
            }
            @Override
            public void onSuccess(int status_code, String msg, Object object) {
                if (object != null) {
                    try {
                        // The payload is cast to JSONArray; any other type throws, is printed, and
                        // the task still counts as done.
                        UserSession.getInstance().loadAddresses((JSONArray) object);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                LoginManager.onStartupTaskDone(callback);
            }
        }).fetchAndLog();
    }

    /** 完整登录流程：清除状态 → 跳转登录页 */
    public static void startLoginFlow(Context context, boolean isInited) {
        // isInited is passed on as skipAuto.
        clearLoginState(context, isInited);
        // The context must be an Activity because of the cast below. The result comes back to that
        // Activity's onActivityResult with request code 100.
        Intent intent = new Intent(context, LoginActivity.class);
        ((Activity) context).startActivityForResult(intent, 100);
    }

    /** 判断是否已登录（从 SharedPreferences 读取持久化的登录状态） */
    public static boolean isLoggedIn(Context context) {
        // Reads only the persisted flag; it does not check whether UserSession holds a token.
        return context.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE)
                .getBoolean("SP_IS_LOGIN", false);
    }

    private static void onStartupTaskDone(StartupCallback callback) {
        pendingCount++;
        // Using >= rather than == still closes the batch if more than two completions arrive.
        if (pendingCount >= 2) {
            pendingCount = 0;
            // 存档一次用户数据快照
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The snapshot is written off the calling thread, and the callback below runs
                    // without waiting for it.
                    DataSync.saveUserData(UserSession.getInstance());
                }
            }).start();
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    // ---- 回调接口 ----

    public interface StartupCallback {
        void onSuccess();

        void onFailure(int code, String message);
    }
}
