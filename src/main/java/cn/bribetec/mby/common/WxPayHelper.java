/*
 * Builds WeChat Pay PayReq objects from a server JSON result, adding a fresh nonce, a timestamp
 * and an MD5 signature, and wraps a raw payment result map in PayResult. createPayRequest fills in
 * the fields. buildSign then joins the six parameters in the order they were added, appends the
 * key and hashes the result with CodecUtils.md5Hex. Fields missing from the JSON become empty
 * strings, except package, which defaults to "Sign=WXPay".
 */
package cn.bribetec.mby.common;

import android.text.TextUtils;

import com.tencent.mm.sdk.modelpay.PayReq;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 微信支付辅助类
 */
public class WxPayHelper {

    /**
     * Whole seconds since the epoch, used as the request timestamp.
     */
    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** 构建微信支付请求 */
    public static PayReq createPayRequest(JSONObject result) {
        PayReq req = new PayReq();
        req.appId = result.optString("appId", "");
        req.partnerId = result.optString("partnerId", "");
        req.prepayId = result.optString("prepayId", "");
        req.packageValue = result.optString("package", "Sign=WXPay");
        req.nonceStr = randomString(16);
        req.timeStamp = String.valueOf(nowSeconds());

        String key = result.optString("key", "");

        // Names are lowercase and already in alphabetical order. buildSign does not sort them, so
        // this list order is exactly the order that gets signed.
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

        req.sign = buildSign(signParams, key);
        return req;
    }

    /**
     * For each of the len characters, picks a random lowercase letter and uppercases it when a
     * random int is divisible by 3, which works for negative ints too. A len of 0 or less gives
     * "".
     */
    public static String randomString(int len) {
        String DATA = "abcdefghijklmnopqrstuvwxyz";
        Random rand = new SecureRandom();
        String result = "";
        for (int i = 0; i < len; i++) {
            int ln = DATA.length();
            String ns = "";
            ns += DATA.charAt(rand.nextInt(ln));
            int nn = rand.nextInt();
            if (nn % 3 == 0)
                ns = ns.toUpperCase();
            result += ns;
        }
        return result;
    }

    /**
     * Example: "appid=A&noncestr=N&package=P&partnerid=R&prepayid=Y&timestamp=T&key=K", with
     * values added unencoded, then hashed to MD5 hex.
     */
    private static String buildSign(List<NameValuePair> parameters, String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parameters.size(); i++) {
            sb.append(parameters.get(i).getName());
            sb.append('=');
            sb.append(parameters.get(i).getValue());
            sb.append('&');
        }

        sb.append("key=" + key);
        String md5 = CodecUtils.md5Hex(sb.toString());
        return md5;
    }

    /**
     * 支付结果类
     */
    public static class PayResult {
        private String resultStatus;
        private String result;
        private String memo;

        /** 支付结果返回码 */
        public String getResultStatus() {
            return this.resultStatus;
        }

        public String getResult() {
            return this.result;
        }

        /**
         * A null map leaves every field null, and keys other than the three read here are ignored.
         */
        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
        }

    }
}
