/*
 * Lists the user's saved addresses from UserSession and lets them be edited, deleted, made
 * default, or simply picked. readArguments sets noEdit before initViews builds the adapter, and
 * that flag decides whether a row tap returns the address to the caller with result 201 or opens a
 * bottom action dialog. Delete and set-default go through sendAddressRequest, whose success path,
 * applyAddressResult, updates UserSession by action code and then refreshes the adapter. The
 * adapter is built on UserSession.getAddresses(true), and later session changes are shown with
 * notifyDataSetChanged rather than a new adapter, both after requests and when onReceiveData or
 * onFragmentResult fire.
 */
package cn.bribetec.mby.frames.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.AddressAdapter;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AddressData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * 地址列表
 */
public class AddrMgrFragment extends UMBaseFragment implements AdapterView.OnItemClickListener,
        AddressAdapter.OnItemClickListener {

    private AddressAdapter adapter;

    // 不编辑地址，只让选择
    private boolean noEdit = false;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * <br/>功能简述: 展示操作对话框(编辑,删除,设置默认)
     */
    private void showActionDialog(final AddressData addressData) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_address, null);

        // 对话框
        final Dialog dialog = new Dialog(getActivity(), R.style.AppDialogStyle);
        dialog.setContentView(layout);

        // 监听事件
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick())
                    return;
                // The dialog closes before any action runs; cancel, or any other id, does nothing
                // more.
                dialog.dismiss();
                switch (v.getId()) {
                    // Edit hands the address to AddrEditFragment, whose loadAddress sees an
                    // AddressData and enters update mode.
                    case R.id.tv_edit: {
                        ((BaseFragmentActivity) getActivity()).showFragmentWithData(AddrEditFragment.class,
                                addressData);
                        break;
                    }
                    case R.id.tv_delete: {
                        // Action 3 asks the server to delete the address; on success
                        // applyAddressResult removes it from UserSession.
                        sendAddressRequest(addressData, 3);
                        break;
                    }
                    case R.id.tv_set_default: {
                        // Set default sends a new AddressData built from the listed one with
                        // isDefault true as an update (action 2). The session receives that new
                        // object only after the server succeeds.
                        AddressData ca = new AddressData(addressData);
                        ca.setIsDefault(true);
                        sendAddressRequest(ca, 2);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };
        layout.findViewById(R.id.tv_edit).setOnClickListener(listener);
        TextView tvDelete = (TextView)layout.findViewById(R.id.tv_delete);
        // The default address cannot be deleted here: its delete entry is greyed and gets no
        // listener. The set-default entry and its divider are also hidden for it.
        if (addressData.getIsDefault()) {
            tvDelete.setTextColor(getResources().getColor(R.color.dark_gray));
        } else {
            tvDelete.setOnClickListener(listener);
        }
        layout.findViewById(R.id.tv_cancel).setOnClickListener(listener);
        // 对默认地址来说，不可以设置为默认
        layout.findViewById(R.id.line_dialog_address).setVisibility(addressData.getIsDefault() ? View.GONE :
                View.VISIBLE);
        TextView tvSetDefault = (TextView) layout.findViewById(R.id.tv_set_default);
        tvSetDefault.setOnClickListener(listener);
        tvSetDefault.setVisibility(addressData.getIsDefault() ? View.GONE : View.VISIBLE);

        // 设置属性
        Window dialogWindow = dialog.getWindow();
        // The window is stretched to full width, pinned to the bottom and given a slide animation,
        // so the menu appears as a sheet rising from the bottom edge.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.gravity = Gravity.BOTTOM; // 底部
        dialogWindow.setWindowAnimations(R.style.BottomInOutAnim); // 从底部动画
        dialogWindow.setAttributes(lp);

        // 显示对话框
        dialog.show();
    }

    /**
     * action is passed both to buildCustomerAddress, where it picks the server operation, and to
     * applyAddressResult, which applies the same change to UserSession.
     */
    private void sendAddressRequest(final AddressData addressData, final int action) {
        String url = HttpModule.buildCustomerAddress(addressData, action);
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                if (isViewCreated())
                    NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int code, String message) {
                if (isViewCreated()) {
                    if (AppUtils.showDialogForCode(getActivity(), code, message)) {
                        return;
                    }
                    //显示服务器返回的错误!
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                // UserSession is changed only while the view exists, so a response that arrives
                // after the view is destroyed leaves the session as it was.
                if (isViewCreated()) {
                    applyAddressResult(data, addressData, action);
                }
            }
        }).requestWhenOnline(getActivity());
    }

    /**
     * Action codes: 0 and 1 mean the response holds the whole address array, which is loaded into
     * the session; 2 writes the given address into the session; 3 removes it. Any other code
     * changes nothing but still refreshes the list.
     */
    private void applyAddressResult(Object data, AddressData addressData, int action) {
        switch (action) {
            case 0:
            case 1: {
                // 返回全部收货地址信息
                UserSession.getInstance().loadAddresses((JSONArray) data);
                break;
            }
            case 2: {
                // 更新地址
                UserSession.getInstance().updateAddress(addressData);
                break;
            }
            case 3: {
                // 删除地址
                UserSession.getInstance().removeAddress(addressData);
                break;
            }
            default: {
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * <br/>功能简述: 读取参数，设置本页面操作模式
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments, noEdit stays false and the screen offers full editing.
            noEdit = bundle.getBoolean("ADDRESS_NOEDIT");
        }
    }

    /**
     * <br/>功能简述: 载入所有控件
     */
    private void initViews() {
        TitleBar tbAddrFrag = (TitleBar) findChildView(R.id.tb_addr_mgr);
        tbAddrFrag.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                getActivity().finish();
            }

            // The right button opens AddrEditFragment with no data, which loadAddress treats as
            // adding a new address.
            @Override
            public void onRightClick(View view, boolean SomeInfoIsRead) {
                ((BaseFragmentActivity) getActivity()).showFragment(AddrEditFragment.class);
            }
        });

        // 列表显示
        ListView listView = (ListView) findChildView(R.id.lv_addr_mgr);
        adapter = new AddressAdapter(getActivity(), UserSession.getInstance().getAddresses(true),
                noEdit, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!AppUtils.tryAcquireClick())
                    return;
                // In noEdit mode, a tap returns the tapped address under ADDRESS_SELECT with
                // result 201 and closes the activity. position indexes the same session list the
                // adapter was built on.
                if (noEdit) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ADDRESS_SELECT",
                            (Serializable) UserSession.getInstance().getAddresses(true).get(position));
                    intent.putExtras(bundle);
                    getActivity().setResult(201, intent);
                    getActivity().finish();
                } else {
                    showActionDialog(UserSession.getInstance().getAddresses(true).get(position));
                }
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Only resultCode 101 redraws the list; other results go to the base class alone.
        if (resultCode == 101) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeleteClick(View view) {
        // The delete button's tag is read as the row position in the session address list, and the
        // delete is sent as action 3.
        int position = (Integer) view.getTag();
        sendAddressRequest(UserSession.getInstance().getAddresses(true).get(position), 3);
    }

    @Override
    public void onReceiveData(Object data) {
        // AddrEditFragment sends data here after a save, once it has already updated UserSession,
        // so only the list needs redrawing.
        adapter.notifyDataSetChanged();
    }

    /**
     * readArguments must come before initViews because the adapter is built with noEdit. If noEdit
     * is set and there are no addresses, the add screen opens at once with Boolean true, which
     * puts it in select mode so a save returns straight to the caller.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载 View
        inflateView(R.layout.fragment_addr_mgr);

        // 读取参数
        readArguments();
        // 控件初始化
        initViews();
        // 无收货地址时，直接到添加页面
        if (noEdit && UserSession.getInstance().getAddresses(true).size() == 0) {
            ((BaseFragmentActivity) getActivity()).showFragmentWithData(AddrEditFragment.class, Boolean.valueOf(true));
        }

        return getRootView();
    }

}
