/*
 * Edits an existing delivery address or adds a new one, depending on the object passed in through
 * getData. loadAddress fills the inputs and picks mode 1 (add) or 2 (update). The title bar's
 * right button runs saveAddress, which validates the fields, builds the request URL from the
 * AddressData and mode, and sends it. The title bar stays disabled while a save is pending, and
 * each validation failure or failed request re-enables it through enableTitleBar. On success
 * UserSession is updated and AddrMgrFragment is notified, then the screen either returns a result
 * to its caller or goes back to the list.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.AddressPicker;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AddressData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import org.json.JSONArray;

/**
 * 地址编辑／添加！
 */
public class AddrEditFragment extends UMBaseFragment {

    private EditText nameInput;
    private EditText phoneInput;
    private EditText emailInput;
    private TextView areaView;
    private EditText detailInput;

    // 存放地址信息
    private AddressData addressData;

    // 地址修改类型：1 增加 2 更新
    private int mode;

    // 标志是否选择地址
    private boolean isSelectMode = false;

    /**
     * initViews must run before loadAddress, because loadAddress writes into the input fields that
     * initViews looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(R.layout.fragment_addr_edit);
        initViews();
        loadAddress();
        return getRootView();
    }

    /**
     * 载入所有控件
     */
    private void initViews() {
        final TitleBar tbAddrEdit = (TitleBar) findChildView(R.id.tb_addr_edit);
        // Starts enabled because the right-button handler disables the bar to block a second
        // submit until the save either fails or leaves the screen.
        tbAddrEdit.setEnabled(true);
        tbAddrEdit.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                // Select mode is set when the fragment is opened with Boolean true (see
                // loadAddress), so Back closes the whole activity instead of returning to the
                // address list.
                if (isSelectMode) {
                    getActivity().finish();
                } else {
                    ((BaseFragmentActivity) getActivity()).showFragmentReplace(AddrMgrFragment.class, true);
                }
            }

            @Override
            public void onRightClick(View view, boolean SomeInfoIsRead) {
                // Disabled first so repeated taps cannot send duplicate save requests; each
                // validation failure and each failed request turns it back on through
                // enableTitleBar.
                tbAddrEdit.setEnabled(false);
                InputMethodManager inputManager = (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager.isActive()) {
                    inputManager.hideSoftInputFromWindow(
                            view.getApplicationWindowToken(), 0);
                }
                saveAddress();
            }
        });

        nameInput = (EditText) findChildView(R.id.et_name);
        AppUtils.expandTouchArea(nameInput);
        phoneInput = (EditText) findChildView(R.id.et_phone);
        AppUtils.expandTouchArea(phoneInput);
        emailInput = (EditText) findChildView(R.id.et_email);
        AppUtils.expandTouchArea(emailInput);
        areaView = (TextView) findChildView(R.id.tv_area);
        AppUtils.expandTouchArea(areaView);
        detailInput = (EditText) findChildView(R.id.et_detail);
        AppUtils.expandTouchArea(detailInput);

        areaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When tryAcquireClick refuses the tap, no picker is opened.
                if (!AppUtils.tryAcquireClick())
                    return;
                // The picker receives the area TextView itself as its target; saveAddress later
                // reads the chosen area back from that view's text.
                new AddressPicker(getActivity(), (TextView) view).build().showPopup();
            }
        });
        // Focus also opens the picker, so the area field shows it even when it is reached by focus
        // rather than by a tap.
        areaView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    new AddressPicker(getActivity(), (TextView) v).build().showPopup();
            }
        });
    }

    /**
     * 读取并装载地址信息
     */
    private void loadAddress() {
        // The launch argument decides the mode: an AddressData means edit, a Boolean sets select
        // mode for a new address, and anything else, including null, is a plain add.
        Object data = getData();
        if (data instanceof AddressData) {
            // The form works on a new AddressData built from the passed one, not on the passed
            // object itself.
            addressData = new AddressData((AddressData) data);
            nameInput.setText(addressData.getName());
            phoneInput.setText(addressData.getPhone());
            emailInput.setText(addressData.getEmail());
            areaView.setText(addressData.getArea());
            detailInput.setText(addressData.getAddress().getDetails());
            mode = 2;
        } else {
            if (data instanceof Boolean) {
                isSelectMode = (Boolean) data;
            }
            addressData = new AddressData();
            mode = 1;
        }
    }

    /**
     * 通知服务器保数据
     */
    private void saveAddress() {
        // Checks run in the order name, phone, phone format, area, detail; the first one that
        // fails shows its toast, re-enables the title bar and stops the save, so only one message
        // appears per tap.
        String name = nameInput.getText().toString();
        String area = areaView.getText().toString();
        String phone = phoneInput.getText().toString();
        String email = emailInput.getText().toString();
        String detail = detailInput.getText().toString();

        // 数据有效性检查
        if (name.equals("")) {
            Toast.makeText(getActivity(), R.string.STR_ADDR_NAME_TIP, Toast.LENGTH_SHORT).show();
            enableTitleBar();
            return;
        }
        if (phone.equals("")) {
            Toast.makeText(getActivity(), R.string.STR_ADDR_PHONE_TIP, Toast.LENGTH_SHORT).show();
            enableTitleBar();
            return;
        }
        if (!AppUtils.isValidPhone(phone)) {
            Toast.makeText(getActivity(), R.string.TELEPHONE_INVALID, Toast.LENGTH_SHORT).show();
            enableTitleBar();
            return;
        }
        // Spaces are removed before the emptiness check, so an area made only of spaces, for
        // example "  ", counts as empty.
        if (area.replace(" ", "").equals("")) {
            Toast.makeText(getActivity(), R.string.STR_ADDR_AREA_TIP, Toast.LENGTH_SHORT).show();
            enableTitleBar();
            return;
        }
        if (detail.equals("")) {
            Toast.makeText(getActivity(), R.string.STR_ADDR_DETAIL_TIP, Toast.LENGTH_SHORT).show();
            enableTitleBar();
            return;
        }

        // 执行更新数据
        addressData.setName(name);
        addressData.setPhone(phone);
        addressData.setEmail(email);
        // Area and detail are joined with one space into a single address string, for example area
        // "A B" with detail "C" gives "A B C". Email is stored even when blank because it is never
        // validated.
        addressData.setAddress(area + " " + detail);

        // 提交信息
        String url = HttpModule.buildCustomerAddress(addressData, mode);
        // The same mode value chooses the server action in buildCustomerAddress and, in onSuccess,
        // how UserSession is refreshed.
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                enableTitleBar();
                // isViewCreated skips the error screen if the view was destroyed while the request
                // was in flight.
                if (isViewCreated())
                    NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int code, String message) {
                enableTitleBar();
                // When showDialogForCode handles the code it returns true, and the generic toast
                // with the server message is skipped.
                if (AppUtils.showDialogForCode(getActivity(), code, message)) {
                    return;
                }
                if (isViewCreated()) {
                    // 显示服务器返回的错误!
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                // After an add, the response data is cast to the full address array and reloads
                // the session list. After an update, the locally edited addressData is written
                // into the session instead.
                if (mode == 1) {
                    UserSession.getInstance().loadAddresses((JSONArray) data);
                } else {
                    UserSession.getInstance().updateAddress(addressData);
                }
                BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
                // getActivity can be null if the fragment was detached before the response
                // arrived; then no notification or navigation happens.
                if (activity != null) {
                    activity.sendDataToFragment(AddrMgrFragment.class, data);
                    if (isSelectMode) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        // Result code 201 and the key ADDRESS_SELECT match what AddrMgrFragment
                        // returns when an address is picked. The value sent is whatever
                        // UserSession.getDefaultAddress(true) yields, not the addressData object
                        // saved here.
                        bundle.putSerializable("ADDRESS_SELECT", UserSession.getInstance().getDefaultAddress(true));
                        intent.putExtras(bundle);
                        activity.setResult(201, intent);
                        activity.finish();
                    } else {
                        activity.showFragmentReplace(AddrMgrFragment.class, true);
                    }
                }
            }
        }).requestWhenOnline(getActivity());
    }

    /**
     * Looks the title bar up again rather than keeping a field, and does nothing once the view is
     * gone.
     */
    private void enableTitleBar() {
        if (isViewCreated())
            ((TitleBar) findChildView(R.id.tb_addr_edit)).setEnabled(true);
    }

}
