// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api), not served by any registry; own code written from the app's callers. The chat service is not rebuilt.
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    public String authToken;
    public String data;
}
