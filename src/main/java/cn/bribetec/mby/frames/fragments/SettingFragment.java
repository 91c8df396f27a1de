/*
 * Settings screen with about, version-check, agreement, privacy, cache-clearing and logout items.
 * onClick drops throttled taps and dispatches the rest by view id. The version check reads the
 * installed versionName, asks the server for the latest one and compares the two with
 * compareVersions. It opens UpdateDialog only for a newer version, and that dialog installs once
 * its download finishes. Logout writes "0" to SP_NEW_SHOPID in the SP_DATA preferences, starts the
 * login flow and finishes the activity.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.TipDialog;
import cn.bribetec.mby.dialog.UpdateDialog;
import cn.bribetec.mby.frames.PrivacyActivity;
import cn.bribetec.mby.frames.ServiceAgreeActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class SettingFragment extends UMBaseFragment implements View.OnClickListener {

    /**
     * Read by clearCache, which shows the CACHE_CLEARING message and returns while this is true.
     */
    private boolean cacheClearing =false;
    /**
     * Held in a field because the onDownloaded callback is built inside the dialog's own
     * constructor call, and a local variable could not be referenced from its own initializer.
     */
    private UpdateDialog updateDialog;



    /**
     * The logout view still gets its listener but is hidden when no user is logged in.
     */
    private void setupListeners() {

        ((TitleBar) findChildView(R.id.tb_setting)).setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                getActivity().finish();
            }

            @Override
            public void onRightClick(View v, boolean hidden) {

            }
        });
        findChildView(R.id.item_setting_about).setOnClickListener(this);
        findChildView(R.id.item_setting_version).setOnClickListener(this);
        findChildView(R.id.item_setting_app_xieyi).setOnClickListener(this);
        findChildView(R.id.item_setting_privacy).setOnClickListener(this);
        findChildView(R.id.item_setting_cache).setOnClickListener(this);
        findChildView(R.id.tv_setting_logout).setOnClickListener(this);
        if (!UserSession.getInstance().isLoggedIn()) {
            findChildView(R.id.tv_setting_logout).setVisibility(View.GONE);
        }
    }


    /**
     * Cancel does nothing. Confirm resets the saved shop id to "0" before starting the login flow,
     * then finishes this activity.
     */
    private void showLogoutDialog() {
        new TipDialog(getActivity(), R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {

            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {

                SharedPreferences saved_Values= getActivity().getSharedPreferences("SP_DATA",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = saved_Values.edit();
                editor.putString("SP_NEW_SHOPID", "0");
                // apply() writes the preference in the background and does not wait for the write
                // to finish.
                editor.apply();
                LoginManager.startLoginFlow(getActivity(),false);
                getActivity().finish();
            }
        }).setMessage(getString(R.string.str_loginout_confirm)).setLeftText(getString(R.string.str_cancel_space))
            .setRightText(getString(R.string.str_ok_space)).show();
    }

    private void checkUpdate() {
        PackageManager packageManager= getActivity().getPackageManager();
        String v;
        try {
             // If the package lookup throws, the installed version is treated as "1.0".
             v=  packageManager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            v = "1.0";
        }
        final String currentVersion=v;
        DataRequester httphandler = new DataRequester(HttpModule.buildVersion(), new ApiClient.ApiCallback() {

			@Override
			public void onDataError(int statusCode, String msg) {
				// getActivity() returns null once the fragment is detached, which can happen while
				// the request is pending; each callback returns early in that case.
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(), R.string.str_no_new_ver, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, String msg,
					Object responseObject) {
                if (getActivity() == null) {
                    return;
                }
                JSONObject json = (JSONObject) responseObject;
                // A response without versionname counts as "1.0", so it shows an update only if
                // the installed version is below that.
                String newVersion = json.optString("versionname", "1.0");
                String url = json.optString("link", "");
                // Versions are compared part by part as whole numbers, so "1.10" ranks above "1.9"
                // and names such as "1.2.3" are accepted.
                // The update dialog appears only when the server version is strictly higher than
                // the installed one.
                if (compareVersions(currentVersion, newVersion) < 0) {
                    updateDialog = new UpdateDialog(getActivity(), R.style.AppDialogStyle, url, new UpdateDialog.DownloadCallback() {

                        @Override
                        public void onDownloaded() {
                            updateDialog.installWhenPermitted();
                        }

                    });
                    updateDialog.show();
                } else {
                    Toast.makeText(getActivity(), R.string.str_no_new_ver, Toast.LENGTH_SHORT).show();
                }
			}

			@Override
			public void onFailure(int statusCode) {
                if (getActivity() == null) {
                    return;
                }
                NavigationHelper.startNetErrorForResult(getActivity());
			}
		});
        httphandler.fetchAndLog();
    }


    /**
     * Compares dotted versions part by part and returns -1, 0 or 1. Each part keeps only its
     * leading digits, so "3-beta" counts as 3 and "rc1" as 0, and a missing part counts as 0. For
     * example, "2.0" equals "2", and "2.0.1" against "2.0" compares 1 with 0 in the third part and
     * returns 1.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i].replaceAll("\\D.*", "") : "";
            String sb = i < pb.length ? pb[i].replaceAll("\\D.*", "") : "";
            long x = sa.isEmpty() ? 0 : Long.parseLong(sa);
            long y = sb.isEmpty() ? 0 : Long.parseLong(sb);
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Clears the disc cache of the ImageLoader singleton and reports success as soon as that call
     * returns.
     */
    private void clearCache() {
        if(cacheClearing){
            Toast.makeText(getActivity(), R.string.CACHE_CLEARING, Toast.LENGTH_SHORT).show();
            return ;
        }
        ImageLoader.getInstance().clearDiscCache();
        Toast.makeText(getActivity(), R.string.CACHE_CLEAR_SUCCESS, Toast.LENGTH_SHORT).show();
        cacheClearing =false;

    }


    @Override
    public void onClick(View v) {
        if (!AppUtils.tryAcquireClick()) {
            return;
        }
        Intent it;
        // Each intent case builds a new Intent in the shared variable; ids not listed do nothing.
        switch (v.getId()) {
            // The cast requires the host to be a BaseFragmentActivity.
            case R.id.item_setting_about: {
                ((BaseFragmentActivity) getActivity()).showFragment(AboutFragment.class);
                break;
            }
            case R.id.item_setting_version: {
                checkUpdate();
                break;
            }
            case R.id.tv_setting_logout:
                showLogoutDialog();
                break;

            case R.id.item_setting_app_xieyi:
                it = new Intent(getActivity(), ServiceAgreeActivity.class);
                startActivity(it);
                break;

            case R.id.item_setting_privacy:
                it = new Intent(getActivity(), PrivacyActivity.class);
                startActivity(it);
                break;

            case R.id.item_setting_cache:
                clearCache();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation comes first because setupListeners finds its views in the inflated root.
        inflateView(R.layout.fragment_setting);

        setupListeners();

        return getRootView();
    }
}
