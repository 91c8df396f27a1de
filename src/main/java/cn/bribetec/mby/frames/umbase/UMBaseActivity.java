package cn.bribetec.mby.frames.umbase;

import cn.bribetec.base.frames.BaseActivity;
import cn.bribetec.mby.dialog.UpdateDialog;

/**
 * Base of the app's plain activities: BaseActivity as the analytics-tracked screen.
 */
public class UMBaseActivity extends BaseActivity {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UpdateDialog.onPermissionResult(requestCode, grantResults);
    }
}
