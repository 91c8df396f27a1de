/*
 * Singleton that requests only the runtime permissions the app does not yet hold and interprets
 * the results. hasPermission combines checkSelfPermission with an AppOps check for contacts and
 * phone state on MIUI. The request methods use it to drop permissions already held before calling
 * ActivityCompat or a support Fragment. The host forwards its result to
 * onRequestPermissionsResult, which for some request codes may send the user to the app's settings
 * screen and then notifies PermissionCallback.
 */
package com.quabevik.libmarsview.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.quabevik.libmarsview.ResourceIds;
import com.quabevik.libmarsview.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionHelper {
    /**
     * The only instance lives in InstanceHolder and is created on the first getInstance call;
     * class initialization makes that thread-safe.
     */
    private PermissionHelper() {
    }

    public static PermissionHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The positive button opens this app's system details screen through a package: URI; if that
     * activity cannot start, the error is printed and ignored. The negative button has no
     * listener.
     */
    private void showSettingsDialog(Activity activity) {
        CustomDialog customDialog = new CustomDialog.Builder(activity)
                .setMessage(ResourceIds.StringIds.permission_context)
                .setNegativeButton(ResourceIds.StringIds.cancel, null)
                .setPositiveButton(ResourceIds.StringIds.permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + activity.getPackageName());
                            intent.setData(uri);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).create();
        customDialog.show();
    }

    /**
     * Checks only the listed permissions, in order. At the first one judged denied while the
     * system would not show a rationale, it opens the settings dialog and returns true, so a call
     * shows at most one dialog. Returns false otherwise.
     */
    private boolean shouldShowSettings(Activity activity, @NonNull String permissions[], @NonNull int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            switch (permission) {
                case Manifest.permission.GET_ACCOUNTS:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_PHONE_STATE:
                case Manifest.permission.READ_CONTACTS:
                case Manifest.permission.WRITE_CONTACTS:
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:

                    // After a denial, a false rationale usually means the user chose not to be
                    // asked again; b serves both the MIUI test and the general test.
                    boolean b = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                    // On MIUI, an AppOps mode other than MODE_ALLOWED counts as denied even
                    // when the runtime result says granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "sys_miui".equals(DeviceUtils.getRomType())) {
                        //小米手机特殊处理
                        AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
                        if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                            int checkOp1 = appOpsManager.checkOp(AppOpsManager.OPSTR_READ_CONTACTS, Process.myUid(), activity.getPackageName());
                            if (checkOp1 != AppOpsManager.MODE_ALLOWED && !b) {
                                showSettingsDialog(activity);
                                return true;
                            }
                        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                            int checkOp1 = appOpsManager.checkOp(AppOpsManager.OPSTR_READ_PHONE_STATE, Process.myUid(), activity.getPackageName());
                            if (checkOp1 != AppOpsManager.MODE_ALLOWED && !b) {
                                showSettingsDialog(activity);
                                return true;
                            }
                        }
                    }


                    // The length check guards result arrays shorter than permissions, such as the
                    // empty array of an interrupted request. Example: permissions [READ_CONTACTS,
                    // CAMERA], results [DENIED, GRANTED], no rationale: the dialog opens for
                    // READ_CONTACTS, and CAMERA is not in the list.
                    if (grantResults.length > i && grantResults[i] != PackageManager.PERMISSION_GRANTED && !b) {
                        showSettingsDialog(activity);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * The host calls this from its own permission result callback. Only request codes 43681 and
     * 43690 can lead to the settings dialog. The callback runs whenever the first result is
     * granted, for any code and whether or not a dialog opened, so a later denial in the same
     * result does not stop it.
     */
    public void onRequestPermissionsResult(Activity activity,
                                           int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults,
                                           PermissionCallback callback) {
        if ((requestCode == 43681 ||
                requestCode == 43682 ||
                requestCode == 43683 ||
                requestCode == 43690) && grantResults.length > 0) {
            int firstResult = grantResults[0];
        }
        if (requestCode == 43681 || requestCode == 43690) {
            shouldShowSettings(activity, permissions, grantResults);
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted(requestCode);
        }
    }

    /**
     * Requests the permissions that are not yet granted to this application.
     *
     * @param activity    The {@link Activity} to which the result will be returned.
     * @param permissions The permissions to be requested.
     * @param requestCode Application specific request code to match with a result
     *                    reported to {@link android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])}.
     * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(Activity activity, List<String> permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions are not requested below M
            return;
        }
        // Removes already-held permissions from the caller's list, so that list must allow
        // removal; an Arrays.asList or unmodifiable list throws once something is removed.
        List<String> tem = new ArrayList<>();
        for (String permission : permissions) {
            if (hasPermission(activity, permission)) {
                tem.add(permission);
            }
        }
        if (permissions.size() > 0) {
            permissions.removeAll(tem);
        }
        if (permissions.size() > 0) {
            // When every permission is already held, nothing is requested and no result callback
            // arrives for this request code.
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
        }
    }

    /**
     * A null or empty array returns at once; otherwise the array is copied into a new ArrayList,
     * so the caller's array stays unchanged.
     */
    public void requestPermissions(Activity activity, String[] permissions, final int requestCode) {
        if (permissions == null || permissions.length <= 0) {
            return;
        }
        List listString = new ArrayList<String>();
        Collections.addAll(listString, permissions);
        requestPermissions(activity, listString, requestCode);
    }

    /**
     * Filters against the fragment's activity, and results go to the fragment's own
     * onRequestPermissionsResult. With no activity, hasPermission returns false, so every
     * permission is requested.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(Fragment fragment, List<String> permissions, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions are not requested below M
            return;
        }
        List<String> tem = new ArrayList<>();
        for (String permission : permissions) {
            if (hasPermission(fragment.getActivity(), permission)) {
                tem.add(permission);
            }
        }
        if (tem.size() > 0) {
            permissions.removeAll(tem);
        }
        if (permissions.size() > 0) {
            fragment.requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
        }

    }

    public void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        if (permissions == null || permissions.length <= 0) {
            return;
        }
        List listString = new ArrayList<String>();
        Collections.addAll(listString, permissions);
        requestPermissions(fragment, listString, requestCode);
    }

    /**
     * Starts at true and only ever lowers it, so below M it returns true. On M and later it is
     * false when the app targets M or later and the runtime check fails. On MIUI it is also false
     * when the AppOps mode for READ_CONTACTS or READ_PHONE_STATE is not MODE_ALLOWED, even if the
     * runtime check passed. A null context returns false.
     */
    public boolean hasPermission(@NonNull Context context, @NonNull String perm) {
        if (context == null) {
            return false;
        }
        boolean has = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (DeviceUtils.getTargetSdkVersion(context) >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                has = false;
            }
            // getRomType reads build.prop again on each call, so every check on M or later does
            // file I/O.
            if ("sys_miui".equals(DeviceUtils.getRomType())) {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (Manifest.permission.READ_CONTACTS.equals(perm)) {
                    int checkOp1 = appOpsManager.checkOp(AppOpsManager.OPSTR_READ_CONTACTS, android.os.Process.myUid(), context.getPackageName());
                    if (checkOp1 != AppOpsManager.MODE_ALLOWED) {
                        has = false;
                    }
                } else if (Manifest.permission.READ_PHONE_STATE.equals(perm)) {
                    int checkOp1 = appOpsManager.checkOp(AppOpsManager.OPSTR_READ_PHONE_STATE, Process.myUid(), context.getPackageName());
                    if (checkOp1 != AppOpsManager.MODE_ALLOWED) {
                        has = false;
                    }
                }
            }
        }
        return has;
    }

    private static class InstanceHolder {
        static PermissionHelper instance = new PermissionHelper();
    }
}
