// Stand-in for the legacy WeChat SDK (com.tencent.mm.sdk), a billing service that is not rebuilt; own code written from the app's callers.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

/** Its IWXAPI records the app id and every request sent, so a caller or test can read what the app handed over. */
public class WXAPIFactory {
    private static final List<BaseReq> sentRequests = new ArrayList<>();
    private static String registeredAppId;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                synchronized (sentRequests) {
                    sentRequests.add(req);
                }
                return true;
            }
        };
    }

    /** For tests only: the requests sent so far. A test simulates a paid result itself (the app's ACTION_PAY_SUCCESS broadcast). */
    public static List<BaseReq> getSentRequests() {
        synchronized (sentRequests) {
            return new ArrayList<>(sentRequests);
        }
    }

    public static String getRegisteredAppId() {
        return registeredAppId;
    }
}
