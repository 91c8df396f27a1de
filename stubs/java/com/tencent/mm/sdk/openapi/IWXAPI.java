// Stand-in for the legacy WeChat SDK (com.tencent.mm.sdk), a billing service that is not rebuilt; own code written from the app's callers.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Sends the request on; no payment is made: a pay request is answered cancelled on the app's wxapi.WXPayEntryActivity. */
    boolean sendReq(BaseReq req);
}
