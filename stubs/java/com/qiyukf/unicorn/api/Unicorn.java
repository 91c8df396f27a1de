// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api), not served by any registry; own code written from the app's callers. The chat service is not rebuilt.
package com.qiyukf.unicorn.api;

import android.content.Context;

/** Keeps what the app hands the chat service: init options, user info, and the title/source it was opened with. */
public class Unicorn {
    private static String appKey;
    private static YSFOptions options;
    private static UnicornImageLoader imageLoader;
    private static YSFUserInfo userInfo;
    private static String openedTitle;
    private static ConsultSource openedSource;

    public static boolean init(Context context, String key, YSFOptions opts, UnicornImageLoader loader) {
        appKey = key;
        options = opts;
        imageLoader = loader;
        return true;
    }

    public static boolean isServiceAvailable() {
        return appKey != null;
    }

    public static boolean setUserInfo(YSFUserInfo info) {
        userInfo = info;
        return true;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        openedTitle = title;
        openedSource = source;
    }

    public static YSFUserInfo getUserInfo() { return userInfo; }
    public static String getOpenedTitle() { return openedTitle; }
    public static ConsultSource getOpenedSource() { return openedSource; }
}
