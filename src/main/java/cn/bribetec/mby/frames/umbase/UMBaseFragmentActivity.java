package cn.bribetec.mby.frames.umbase;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.mby.dialog.UpdateDialog;

/**
 * Base of the app's fragment-hosting activities: BaseFragmentActivity as the analytics-tracked screen.
 */
public abstract class UMBaseFragmentActivity extends BaseFragmentActivity {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UpdateDialog.onPermissionResult(requestCode, grantResults);
    }
}
