/*
 * Chooses which store fragment to show from the delivery address selected in DeliveryCityData.
 * When an address id is set, it requests that delivery address through DataRequester and shows
 * StoreAddrFragment with the returned JSON array, or without data on either error callback.
 * Otherwise it shows StoreCityFragment straight away. onCreate registers the activity and gives
 * setView a full-screen FrameLayout container, and onDestroy unregisters it.
 */
package cn.bribetec.mby.frames;

import android.os.Bundle;
import android.widget.FrameLayout;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.data.DeliveryCityData;
import cn.bribetec.mby.frames.fragments.StoreAddrFragment;
import cn.bribetec.mby.frames.fragments.StoreCityFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import org.json.JSONArray;

public class StoreListActivity extends UMBaseFragmentActivity {

    @Override
    public void initFragments() {
        final long addrId = DeliveryCityData.getInstance().getSelectedAddressId();
        // An id of zero or less counts as no selected address, so the city list is shown instead.
        if (addrId > 0) {
            DataRequester requester = new DataRequester(HttpModule.buildDeliverAddress(addrId),
                    new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(int code, String message, Object data) {
                    JSONArray dataArray = (JSONArray) data;
                    // An empty array is passed on as null, so the fragment receives the same value
                    // for no addresses as for a null result.
                    if (dataArray == null || dataArray.length() <= 0) {
                        dataArray = null;
                    }
                    showFragmentWithData(StoreAddrFragment.class, dataArray);
                }

                @Override
                public void onDataError(int code, String errorMessage) {
                    // Data errors and network failures both fall back to the address fragment with
                    // no data instead of leaving the screen empty.
                    showFragment(StoreAddrFragment.class);
                }

                @Override
                public void onFailure(int errorCode) {
                    showFragment(StoreAddrFragment.class);
                }
            });
            requester.fetchAndLog();
        } else {
            showFragment(StoreCityFragment.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // This id must match the one passed to setView.
        layout.setId(R.id.fl_store_content);
        setView(layout, R.id.fl_store_content);
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

}
