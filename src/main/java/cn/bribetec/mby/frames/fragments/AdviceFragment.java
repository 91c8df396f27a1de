/*
 * Collects a contact phone number and feedback text, checks them when the title bar's right button
 * is pressed, and sends them to the server. The phone must pass AppUtils.isValidPhone and the
 * content must be non-empty; otherwise a toast says which check failed and nothing is sent.
 * submitAdvice builds the URL from both fields, and each response callback first checks that the
 * fragment is still attached.
 */
package cn.bribetec.mby.frames.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

/**
 * 提交意见反馈
 */
public class AdviceFragment extends UMBaseFragment {
    private EditText phoneInput;
    private EditText contentInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(R.layout.fragment_advice);
        initViews();
        return getRootView();
    }

    /**
     * 载入所有控件
     */
    private void initViews() {
        TitleBar tbAdvice = (TitleBar) findChildView(R.id.tb_advice);
        tbAdvice.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                getActivity().finish();
            }

            @Override
            public void onRightClick(View view, boolean SomeInfoIsRead) {
                // Phone is checked before content, so when both are wrong only the phone toast
                // shows.
                if (!AppUtils.isValidPhone(phoneInput.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.TELEPHONE_INVALID, Toast.LENGTH_SHORT).show();
                } else if (contentInput.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), R.string.PLZ_INPUT_ADVICE, Toast.LENGTH_SHORT).show();
                } else {
                    // 点击提交
                    submitAdvice();
                }
            }
        });

        // 初始化views
        phoneInput = (EditText) findChildView(R.id.et_advice_tel);
        contentInput = (EditText) findChildView(R.id.et_advice_content);
    }

    /**
     * <br/>功能简述: 调用网络提交建议信息
     */
    private void submitAdvice() {
        String url = HttpModule.buildComplaint(phoneInput.getText().toString(),
                contentInput.getText().toString());
        // The request is sent through fetchAndLog, not requestWhenOnline. On success only a toast
        // shows; the screen stays open and the inputs keep their text.
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                // Each callback returns early when getActivity is null, since the fragment may
                // have been detached while the request ran.
                if (getActivity() == null) return;
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int code, String message) {
                if (getActivity() == null) return;
                if (AppUtils.showDialogForCode(getActivity(), code, message)) {
                    return;
                }
                //显示服务器返回的错误!
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), R.string.ADVICE_SUBMIT_SUCCESS, Toast.LENGTH_SHORT).show();
            }
        }).fetchAndLog();
    }

}
