/*
 * Login screen: onCreateView inflates the layout, initViews wires the controls and restores the
 * last account, then restoreSavedPwd fills in a stored password when the remember option was
 * saved. onClick checks the account and password before calling login, which sends the request
 * through DataRequester. On success it fills UserSession, writes the recent account and login
 * flags to the "SP_DATA" preferences, parses delivery cities and broadcasts a home refresh. The
 * activity then closes with result 101 only after LoginManager's startup data loads; the back
 * button closes it with 102. mPreferences is set in initViews and is read by restoreSavedPwd and
 * by the request callbacks.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.DataSync;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.DeliveryCityData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.frames.PrivacyActivity;
import cn.bribetec.mby.frames.PwdModifyActivity;
import cn.bribetec.mby.frames.ServiceAgreeActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import org.json.JSONObject;

/**
 * 用户登录
 */
public class LoginFragment extends UMBaseFragment
        implements View.OnClickListener {

    /**
     * Null until initViews runs, so restoreSavedPwd and the login callbacks depend on initViews
     * having run first.
     */
    private SharedPreferences mPreferences = null;
    private CheckBox mRecordPwd;
    private EditText mEtAccount;
    private EditText mEtPwd;

    /**
     * Created on first use and set back to null by each callback after dismissing, so the next
     * login builds a new dialog.
     */
    private LoadingDialog mWaitingDialog;

    /**
     * 登录
     */
    private void login(final String account, final String pwd) {
        if (mWaitingDialog == null)
            mWaitingDialog = LoadingDialog.create(getActivity());
        mWaitingDialog.show();
        // Runs before the request is built, so it happens whatever the outcome of the request.
        DataSync.clearUserData();
        String url = HttpModule.buildDefaultLogin(account, pwd, "1");
        // Each callback first dismisses and releases the waiting dialog, then handles its own
        // case.
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                if (mWaitingDialog != null) {
                    mWaitingDialog.dismiss();
                    mWaitingDialog = null;
                }
                // A network failure leaves the preferences as they are and only opens the network
                // error screen.
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int code, String errMessage) {
                if (mWaitingDialog != null) {
                    mWaitingDialog.dismiss();
                    mWaitingDialog = null;
                }
                // A rejected login turns off SP_AUTO_LOGIN, while SP_RECENT_ACC and SP_IS_LOGIN
                // keep their values.
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("SP_AUTO_LOGIN", false);
                editor.apply();
                Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                if (mWaitingDialog != null) {
                    mWaitingDialog.dismiss();
                    mWaitingDialog = null;
                }

                /** response body */
                JSONObject body = (JSONObject)data;

                // 保存用户信息
                saveUserInfo(body);
                // The account stored here is the one passed to login, not text read back from the
                // edit box.
                UserSession.getInstance().setAccount(account);

                // One checkbox state decides both whether the password is stored and whether
                // auto-login is enabled.
                boolean remember = mRecordPwd.isChecked();
                if (remember) {
                    // The password is written on a separate thread; the preferences below are
                    // applied without waiting for it.
                    Thread dataThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 记住密码时保存账号和密码
                            DataSync.putConfigValue(account, pwd);
                        }});

                    dataThread.start();
                }

                // All three keys go into a single apply, so they are committed together.
                SharedPreferences.Editor editor = mPreferences.edit();
                /** 记录最近使用账号 */
                editor.putString("SP_RECENT_ACC", account);
                /** 自动登录 */
                editor.putBoolean("SP_AUTO_LOGIN", remember);
                /** 已经登录一次 */
                editor.putBoolean("SP_IS_LOGIN", true);
                editor.apply();

                /** 解析配送城市数据 */
                DeliveryCityData.getInstance().parseData(getActivity(), body, true);

                // 通知首页刷新商铺数据
                Intent it = new Intent("HOME_SHOP_REFRESH");
                // Receivers of HOME_SHOP_REFRESH get shop id "0" from a login.
                it.putExtra("shopid", "0");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(it);

                // 获取启动数据
                LoginManager.loadStartupData(new LoginManager.StartupCallback() {
                    // Only this branch closes the screen; the failure branch below is empty, so a
                    // startup-data error leaves the login screen open with the dialog already
                    // dismissed.
                    @Override
                    public void onSuccess() {
                        // 101 tells the caller the login finished; the back button returns 102
                        // instead.
                        getActivity().setResult(101);
                        getActivity().finish();
                    }

                    @Override
                    public void onFailure(int code, String errMessage) {
                    }
                });
            }
        }).fetchAndLog();
    }

    /** 保存用户信息 */
    private void saveUserInfo(JSONObject detailObject) {
        // Any exception is caught here: token, checkInfo and the no-score flag are set first, so a
        // response without a "bailing" object still sets them but leaves the deposit and
        // shop-member values unset.
        try {
            // 用户令牌、身分识别字串、是否无冻结分数客户 赋值
            UserSession.getInstance().setToken(detailObject.optString("token", ""));
            UserSession.getInstance().setCheckInfo(detailObject.optString("checkInfo", ""));
            UserSession.getInstance().setIsNoScoreCustomer(detailObject.optString("is_no_score_customer", ""));

            // Unlike the opt calls, getJSONObject throws when "bailing" is absent, jumping to the
            // catch.
            JSONObject blObject = detailObject.getJSONObject("bailing");

            // 保存保证金开通状态
            UserSession.getInstance().setIsBl(blObject.optInt("isOpen", 0));

            // 保存保证金介绍状态
            UserSession.getInstance().setIntroduceBl(blObject.optInt("bl_introduction", 0));

            // 保存用户是否是商铺会员信息
            UserSession.getInstance().setShopMember(detailObject.optInt("is_shop_member", 0));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after inflateView, because every control is looked up in the inflated root view.
     */
    private void initViews() {
        /** 返回键 */
        UIImageView mBtnBack = (UIImageView) findChildView(R.id.iv_login_back);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving with the back button returns 102 and skips any login.
                getActivity().setResult(102);
                getActivity().finish();
            }
        });

        /** 登录 */
        Button mBtnLogin = (Button) findChildView(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);

        /** 注册 */
        UITextView mBtnReg = (UITextView) findChildView(R.id.tv_login_goto_register);
        mBtnReg.setOnClickListener(this);

        /** 账号 */
        mEtAccount = (EditText) findChildView(R.id.et_login_account);
        AppUtils.expandTouchArea(mEtAccount);

        /** 密码 */
        mEtPwd = (EditText) findChildView(R.id.et_login_pwd);
        AppUtils.expandTouchArea(mEtPwd);

        /** 记住密码选项 */
        mRecordPwd = (CheckBox) findChildView(R.id.cb_record_pwd);
        mRecordPwd.setOnClickListener(this);

        /** 配置 */
        mPreferences = getActivity().getSharedPreferences(
                "SP_DATA", Context.MODE_PRIVATE);

        // 恢复账号
        String account = mPreferences.getString("SP_RECENT_ACC", null);
        // Puts the caret after the last character, e.g. a stored "abc" gives selection 3; an empty
        // stored account is shown without moving the caret.
        if (account != null) {
            mEtAccount.setText(account);
            if (account.length() > 0) {
                mEtAccount.setSelection(account.length());
            }
        }

        /** 找回密码 */
        View mBtnFindPwd = findChildView(R.id.tv_login_find_pwd);
        mBtnFindPwd.setOnClickListener(this);

        /* 服务协议 */
        TextView mTvServiceAgree = (TextView) findChildView(R.id.tv_reg_protocol);
        mTvServiceAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When tryAcquireClick returns false the tap is ignored; the same gate is used for
                // each clickable control here.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                /** 网络服务协议 */
                Intent it = new Intent(getActivity()
                        , ServiceAgreeActivity.class);
                startActivity(it);
            }
        });

        /* 隐私政策 */
        TextView mTvPrivacy = (TextView) findChildView(R.id.tv_reg_privacy);
        mTvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                /** 隐私权政策 */
                Intent it = new Intent(getActivity()
                        , PrivacyActivity.class);
                startActivity(it);
            }
        });
    }

    /** 恢复保存的密码 */
    private void restoreSavedPwd() {
        // SP_RECORD_PWD is written only by the checkbox click handler and is separate from
        // SP_AUTO_LOGIN.
        boolean isRecordPwd = mPreferences.getBoolean("SP_RECORD_PWD", false);
        if (isRecordPwd) {
            mRecordPwd.setChecked(true);
            // Passwords are looked up by account, matching DataSync.putConfigValue(account, pwd)
            // in login.
            JSONObject obj = DataSync.loadConfigObject();
            if (obj != null) {
                /** 账号 */
                String recentAcc = mPreferences.getString("SP_RECENT_ACC", "");
                /** 密码 */
                String pwd = obj.optString(recentAcc, "");
                if (! pwd.equals("")) {
                    /** 密码 */
                    mEtPwd.setText(pwd);
                }
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // 事件

    @Override
    public void onClick(View v) {
        // Shared gate for every control routed here, so a blocked tap does nothing for any of
        // them.
        if (!AppUtils.tryAcquireClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_login: // 登录
                // Both tests are true only for the empty string; an empty account shows a toast
                // and no request is sent.
                if (mEtAccount.getText().toString().equals("")
                        || mEtAccount.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), R.string.str_null_account,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The phone format is checked before the password, so an invalid account stops
                    // here even when the password is also empty.
                    if (! AppUtils.isValidPhone(mEtAccount.getText().toString())) {
                        Toast.makeText(getActivity(), R.string.MOBILE_INVALID
                                , Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (mEtPwd.getText().toString().equals("")
                            || mEtPwd.getText().toString().isEmpty()) {
                        // 密码为空
                        Toast.makeText(getActivity(), R.string.str_null_pwd,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        login(mEtAccount.getText().toString()
                                , mEtPwd.getText().toString());
                    }
                }
                break;

            case R.id.tv_login_goto_register: // 转入注册页面
                // Assumes the host activity is a BaseFragmentActivity; registration opens in the
                // same activity.
                BaseFragmentActivity ac = (BaseFragmentActivity) getActivity();
                ac.showFragment(RegisterFragment.class);
                break;

            // Each tap saves the new checked state at once, independently of whether a login
            // follows.
            case R.id.cb_record_pwd: {
                SharedPreferences.Editor editor = mPreferences.edit();
                /** 记住密码 */
                editor.putBoolean("SP_RECORD_PWD", mRecordPwd.isChecked());
                editor.apply();
                break;
            }

            case R.id.tv_login_find_pwd: {
                String mobile = mEtAccount.getText().toString();
                // Text that is not a valid phone is sent as "", so the password screen never
                // receives a partial entry.
                if (! AppUtils.isValidPhone(mobile)) {
                    mobile = "";
                }

                Intent intent = new Intent(getActivity(), PwdModifyActivity.class);
                intent.putExtra("PWD_MODIFY", mobile);
                startActivity(intent);
            }

            // The find-password case above has no break and continues here, where it only breaks.
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: initViews needs the inflated views and sets mPreferences, which
        // restoreSavedPwd then reads.
        inflateView(R.layout.fragment_login);

        initViews();

        restoreSavedPwd();

        return getRootView();
    }

}
