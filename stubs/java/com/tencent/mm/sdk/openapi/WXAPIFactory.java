// Stand-in for the legacy WeChat SDK (com.tencent.mm.sdk), a billing service that is not rebuilt; own code written from the app's callers.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

/**
 * Its IWXAPI records the app id and every request sent, so a caller or test can read what the app handed over. No payment is
 * ever made: each pay request is answered on the app's wxapi.WXPayEntryActivity with the int extra "errCode" -2 (the SDK's
 * BaseResp.ErrCode.ERR_USER_CANCEL: the user cancelled). A test shows another result by opening that activity itself.
 */
public class WXAPIFactory {
    private static final int ERR_USER_CANCEL = -2;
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
                if (req instanceof PayReq) {
                    context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                            .putExtra("errCode", ERR_USER_CANCEL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return true;
            }
        };
    }

    /** For tests only: the requests sent so far. A test simulates a paid result itself (WXPayEntryActivity with errCode 0). */
    public static List<BaseReq> getSentRequests() {
        synchronized (sentRequests) {
            return new ArrayList<>(sentRequests);
        }
    }

    public static String getRegisteredAppId() {
        return registeredAppId;
    }
}
