/*
 * Shows the address-management fragment inside a full-screen FrameLayout built in code, and
 * finishes itself when a child screen returns result code 102. It registers with MBYApplication in
 * onCreate and unregisters in onDestroy.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.frames.fragments.AddrMgrFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

public class AddressActivity extends UMBaseFragmentActivity {

	@Override
	public void initFragments() {

		showFragment(AddrMgrFragment.class);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 102){
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);

		// The container is built in code and given the fl_address_content id, so setView can
		// attach it and place the fragment into it.
		FrameLayout content = new FrameLayout(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		content.setLayoutParams(lp);
		content.setId(R.id.fl_address_content);

		setView(content, R.id.fl_address_content);



	}



	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}
}
