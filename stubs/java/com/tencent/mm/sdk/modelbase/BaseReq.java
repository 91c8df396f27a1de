// Stand-in for the legacy WeChat SDK (com.tencent.mm.sdk), a billing service that is not rebuilt; own code written from the app's callers.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
