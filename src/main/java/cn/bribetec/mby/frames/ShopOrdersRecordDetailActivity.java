/*
 * Shows the detail fragment for one shop order record that arrives as a serializable intent extra.
 * onCreate registers the activity with MBYApplication, lifts StrictMode thread checks on newer
 * devices, reads the record, then builds a full-screen FrameLayout and passes it with its id to
 * setView. initFragments shows ShopOrdersRecordDetailFragment only when a record was read, and
 * onDestroy unregisters the activity.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.FrameLayout;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.data.ShopOrdersRecordData;
import cn.bribetec.mby.frames.fragments.ShopOrdersRecordDetailFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import java.io.Serializable;

public class ShopOrdersRecordDetailActivity extends UMBaseFragmentActivity {

    private ShopOrdersRecordData recordData;

    @Override
    public void initFragments() {
        // With no record in the extras, no fragment is shown at all.
        if (recordData != null) {
            showFragmentWithData(ShopOrdersRecordDetailFragment.class, recordData);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        // Above Gingerbread, permitAll turns off every StrictMode check for this thread, so disk
        // or network access on the main thread is not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        loadRecordData();
        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // This id must match the one passed to setView.
        layout.setId(R.id.fl_shop_orders_record_detail_content);
        setView(layout, R.id.fl_shop_orders_record_detail_content);
    }

    @Override
    protected void onDestroy() {
        // Undoes the addActivity call made in onCreate before the base class tears down.
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    private void loadRecordData() {
        Bundle bundle = getIntent().getExtras();
        // The key must match the one the caller put into the intent; a missing value leaves
        // recordData null.
        Serializable data = bundle.getSerializable("BD_SHOP_ORDER_RECORD_DATA");
        if (data != null) {
            recordData = (ShopOrdersRecordData) data;
        }
    }

}
