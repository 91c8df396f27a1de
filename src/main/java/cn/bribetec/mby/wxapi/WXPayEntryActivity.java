package cn.bribetec.mby.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * WeChat payment result screen. The result arrives as the int extra "errCode" (0 = paid); a paid
 * result is broadcast as ACTION_PAY_SUCCESS to the screen that started the payment.
 */
public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("errCode", -1) == 0) {
            sendBroadcast(new Intent("ACTION_PAY_SUCCESS"));
        }
        finish();
    }
}
