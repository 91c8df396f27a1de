/*
 * Shows the signed-in user's profile from the UserSession singleton: name, phone, company and
 * address as plain text, and email, fax, wx and qq as editable fields. The title bar's right
 * button sends the four editable values through DataRequester. The values are written into the
 * session, and saved by DataSync on a background thread, only from the success callback. Every
 * callback re-enables the button that submitted, and a result code of 102 from a child screen
 * closes this one.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.DataSync;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

public class PersonActivity extends UMBaseActivity {

    // 用户信息
    private UserSession userInfo;
    /**
     * Editable fields are kept as members because submitProfile reads them after binding.
     */
    private EditText qqEdit;
    private EditText emailEdit;
    private EditText faxEdit;
    private EditText wxEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);

        // The layout must be set before initTitleBar and initData look up views.
        setContentView(R.layout.activity_person);

        initTitleBar();

        initData();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode){
            case 102:
                finish();
                break;
            default: break;
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar()
    {
        TitleBar titleBar = (TitleBar)this.findViewById(R.id.tb_person);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
            @Override
            public void onRightClick(View view, boolean active) {
                // The clicked view is passed on so the request can disable it and later re-enable
                // it.
                submitProfile(view);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addActivity call in onCreate.
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    /**
     * 初始化
     */
    private void initData() {
        // The session must be fetched before both bind methods, which read from it.
        userInfo = UserSession.getInstance();

        bindTextViews();
        bindEditTexts();
    }

    private void bindTextViews() {
        // 显示姓名
        TextView textNickName = (TextView) this.findViewById(R.id.tv_person_name2);
        textNickName.setText(userInfo.getRealName(true));

        // 手机号
        TextView txtRight = (TextView) this.findViewById(R.id.tv_person_phone2);
        txtRight.setText(userInfo.getPhone(true));

        TextView txtCompany = (TextView) this.findViewById(R.id.tv_person_company2);
        txtCompany.setText(userInfo.getCompany(true));

        TextView txtArea = (TextView) findViewById(R.id.tv_person_company_area2);
        txtArea.setText(userInfo.getAddress(true).getArea());

        TextView txtDetail = (TextView) findViewById(R.id.tv_person_company_detail2);
        txtDetail.setText(userInfo.getAddress(true).getDetails());
    }

    private void bindEditTexts() {
        emailEdit = (EditText) this.findViewById(R.id.et_person_email2);
        emailEdit.setText(userInfo.getEmail(true));

        // 传真
        faxEdit = (EditText) findViewById(R.id.et_person_fax2);
        faxEdit.setText(userInfo.getFax(true));

        wxEdit = (EditText) findViewById(R.id.et_person_wx2);
        wxEdit.setText(userInfo.getWx(true));

        qqEdit = (EditText) findViewById(R.id.et_person_qq2);
        qqEdit.setText(userInfo.getQq(true));
    }

    /**
     * 修改资料
     */
    private void submitProfile(final View view)
    {
        // 请求结束前禁止重复点击
        view.setClickable(false);
        // Values are captured as finals before the request, so the copy saved on success is
        // exactly what was sent, even if the fields are edited while the request runs.
        final String email = emailEdit.getText().toString();
        final String fax = faxEdit.getText().toString();
        final String wx = wxEdit.getText().toString();
        final String qq = qqEdit.getText().toString();
        String url = HttpModule.buildPersonalInfo(1, email, fax, wx, qq);
        new DataRequester(url, new ApiClient.SimpleApiCallback() {

            @Override
            public void onDataError(int errorCode, String errorMsg) {
                // Every callback re-enables the button, including onAuthFailed. Otherwise the button
                // would stay disabled after the request ends.
                view.setClickable(true);
                Toast.makeText(PersonActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int errorCode) {
                view.setClickable(true);
                Toast.makeText(PersonActivity.this, R.string.HTTP_POST_FAILED, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String msg, Object data) {
                // Local data changes only after the server accepts the update; error and failure
                // callbacks leave the session untouched.
                saveProfile(email, fax, wx, qq);
                view.setClickable(true);

                Toast.makeText(PersonActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onAuthFailed() {
                // No toast on auth failure; only the button is restored.
                view.setClickable(true);
            }
        }).requestWhenOnline(this);
    }

    private void saveProfile(String email, String fax, String wx, String qq) {
        // Session fields are set on the calling thread so the new values are visible at once; only
        // the DataSync write goes to a new thread.
        UserSession.getInstance().setEmail(email);
        UserSession.getInstance().setFax(fax);
        UserSession.getInstance().setWx(wx);
        UserSession.getInstance().setQq(qq);
        // A fresh thread per save keeps the DataSync write off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSync.saveUserData(UserSession.getInstance());
            }
        }).start();
    }
}
