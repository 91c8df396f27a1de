// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), a billing service that is not rebuilt; own code written from the app's callers.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/** No payment is ever made: payV2 answers resultStatus "6001" (cancelled), unless a test set another status. */
public class PayTask {
    private static volatile String testResultStatus;

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus the next payV2 calls answer ("9000" = paid); null restores "6001". */
    public static void setResultStatusForTests(String resultStatus) {
        testResultStatus = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = testResultStatus != null ? testResultStatus : "6001";
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "6001".equals(status) ? "no payment made" : "");
        return result;
    }
}
