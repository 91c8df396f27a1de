/*
 * Shows an app update prompt, downloads an APK from a given URL into the app's external files
 * directory and starts the system installer. The update button runs startDownload, which puts the
 * dialog into a progress state. On success it writes the file, then either calls the supplied
 * DownloadCallback or goes on to installWhenPermitted. On failure it shows an error with only the
 * OK button. When the storage permission has to be requested, the dialog waits in a static field
 * until the screen passes the answer to onPermissionResult, which then calls installApk.
 */
package cn.bribetec.mby.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NumberUtils;

import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.Header;

public class UpdateDialog extends Dialog {

    private TextView tvTitle, tvTip1, tvTip2;
    private ImageView ivUpdating;
    private View btnOk, btnUpdate, btnCancel;
    private View lineOne, lineTwo;

    private DownloadCallback listener;
    /**
     * Holds at most one dialog waiting for a permission answer. A new request replaces any earlier
     * one, and the static reference keeps that dialog and its context alive until a result with
     * code 1002 arrives.
     */
    private static UpdateDialog awaitingPermission;
    private Context context;
    private String url;
    private String title;
    /**
     * The file name is fixed, so each download replaces the previous APK at the same path that
     * installApk looks for.
     */
    private final String apkName = "mby.apk";
    /**
     * Used both as the only accepted content type for the download and as the data type of the
     * installer intent.
     */
    private final String mimeType = "application/vnd.android.package-archive";

    public UpdateDialog(Context context, int theme, String url, DownloadCallback listener) {
        super(context, theme);
        this.listener = listener;
        this.context = context;
        this.url = url;
        initViews();
    }

    /**
     * Leaves listener null, so after a download this dialog installs on its own through
     * installWhenPermitted.
     */
    public UpdateDialog(Context context, int theme, String url, String updateTitle) {
        super(context, theme);

        this.context = context;
        this.url = url;
        this.title = updateTitle;
        initViews();
    }

    private void initViews() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        contentView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvTitle = (TextView) contentView.findViewById(R.id.tv_new_ver_title);
        // title is read here, so it must be set before initViews runs. The constructor that takes
        // a DownloadCallback never sets it, so the layout's default text stays.
        if (!TextUtils.isEmpty(title)) tvTitle.setText(title);
        tvTip1 = (TextView) contentView.findViewById(R.id.tv_new_ver_tip1);
        tvTip2 = (TextView) contentView.findViewById(R.id.tv_new_ver_tip2);
        ivUpdating = (ImageView) contentView.findViewById(R.id.iv_new_ver_updating);

        btnOk = contentView.findViewById(R.id.btn_new_ver_ok);
        btnUpdate = contentView.findViewById(R.id.btn_new_ver_update);
        btnCancel = contentView.findViewById(R.id.btn_new_ver_cancel);

        lineOne = contentView.findViewById(R.id.line_new_verison1);
        lineTwo = contentView.findViewById(R.id.line_new_verison2);

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks for which AppUtils.tryAcquireClick returns false are dropped before any
                // button is handled.
                if (!AppUtils.tryAcquireClick()) return;
                switch (view.getId()) {
                    case R.id.btn_new_ver_ok:
                    case R.id.btn_new_ver_cancel:
                        dismiss();
                        break;
                    case R.id.btn_new_ver_update:
                        startDownload();
                        break;
                }
            }
        };
        btnOk.setOnClickListener(l);
        btnUpdate.setOnClickListener(l);
        btnCancel.setOnClickListener(l);

        setContentView(contentView);
        // The back key does not close the dialog; only the buttons or the end of the download do.
        setCancelable(false);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = NumberUtils.roundToInt(UIAttr.getUIScale("x550"));
        dialogWindow.setAttributes(lp);
    }

    public void startDownload() {

        // In the progress state, tip1 and every button and divider are hidden, so the request
        // cannot be cancelled from the dialog while it runs.
        tvTip1.setVisibility(View.GONE);
        ivUpdating.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
        ivUpdating.startAnimation(anim);

        tvTip2.setVisibility(View.VISIBLE);

        lineOne.setVisibility(View.GONE);
        btnOk.setVisibility(View.GONE);
        btnUpdate.setVisibility(View.GONE);

        lineTwo.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        // The handler is built with only the APK MIME type as an allowed content type, so a
        // response of any other type goes to onFailure, like a network error.
        HttpModule.getInstance().getBinary(url, new BinaryHttpResponseHandler(new String[]{mimeType}) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                File rootPath = getContext().getExternalFilesDir(null);
                File dataPath = new File(rootPath, getContext().getPackageName());
                // mkdir creates only this last folder level; the external files root must already
                // exist.
                if (!dataPath.isDirectory()) dataPath.mkdir();
                File apkPath = new File(dataPath, apkName);
                if (apkPath.exists()) apkPath.delete();
                try {
                    FileOutputStream fout = new FileOutputStream(apkPath);
                    try {
                        fout.write(bytes);
                        fout.flush();
                    } finally {
                        fout.close();
                    }
                    // With a callback, installing is left to the caller; without one, the dialog
                    // runs the permission check and install itself.
                    if (listener != null) listener.onDownloaded();
                    else installWhenPermitted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs after the write whether it succeeded or threw. A write error is only
                // printed, and the dialog closes either way.
                dismiss();

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure the dialog stays open, showing the error text and the OK button. The
                // update and cancel buttons stay hidden, so the download cannot be started again
                // from this dialog.
                tvTip1.setText(R.string.str_new_ver_error);
                tvTip1.setVisibility(View.VISIBLE);

                ivUpdating.clearAnimation();
                ivUpdating.setVisibility(View.GONE);

                tvTip2.setVisibility(View.GONE);

                lineOne.setVisibility(View.VISIBLE);
                btnOk.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                String tip = getContext().getString(R.string.str_new_ver_tip2);
                // Sizes are shown in whole kilobytes using integer division. For example, 1536000
                // bytes written out of 3072000 shows 1500 and 3000.
                tip = String.format(tip, bytesWritten / 1024, totalSize / 1024);
                tvTip2.setText(tip);
            }
        });
    }

    public void installApk() {
        File rootPath = getContext().getExternalFilesDir(null);
        File dataPath = new File(rootPath, getContext().getPackageName());
        // Returns without any notice if the folder or the APK is missing, for example when the
        // download was never written.
        if (!dataPath.isDirectory()) return;
        File apkPath = new File(dataPath, apkName);
        if (!apkPath.exists()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName = getContext().getPackageName();
            uri = FileProvider.getUriForFile(getContext(), packageName + ".fileprovider", apkPath);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(apkPath);
        }
        intent.setDataAndType(uri, mimeType);
        getContext().startActivity(intent);
    }

    /**
     * The step after the download (Welcome's and Settings' callbacks, and a dialog built without
     * one): installs when write access to storage is held (or before API 23), else asks for it
     * with code 1002 and onPermissionResult installs on the grant.
     */
    public void installWhenPermitted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The dialog is stored before the request is made, so the static callback can find it
            // when the answer arrives.
            awaitingPermission = this;
            // The cast requires context to be an Activity whenever the permission is missing.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        } else {
            installApk();
        }
    }

    /**
     * Called by the app's base screens with every permission answer; acts only on the request
     * installWhenPermitted made.
     */
    public static void onPermissionResult(int requestCode, int[] grantResults) {
        UpdateDialog dialog = awaitingPermission;
        // Ignores answers to other request codes, and answers that come when no dialog is waiting.
        if (requestCode != 1002 || dialog == null) return;
        // Cleared before acting, so a repeated result for the same code finds no dialog and does
        // nothing.
        awaitingPermission = null;
        // An empty grantResults array, which Android delivers when the request is interrupted, is
        // treated as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            dialog.installApk();
        } else {
            Toast.makeText(dialog.context, "请同意读写SD卡内容的权限", Toast.LENGTH_SHORT).show();
        }
    }

    public interface DownloadCallback {
        void onDownloaded();
    }
}
