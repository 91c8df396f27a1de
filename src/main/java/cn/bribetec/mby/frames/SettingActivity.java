package cn.bribetec.mby.frames;

import android.os.Bundle;
import android.widget.FrameLayout;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.frames.fragments.SettingFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

public class SettingActivity extends UMBaseFragmentActivity{

	@Override
	public void initFragments() {
		showFragment(SettingFragment.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		
		final FrameLayout fl = new FrameLayout(this);
		fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The container is built in code, not from a layout. It gets the fl_setting_content id so
		// that it matches the id handed to setView.
		fl.setId(R.id.fl_setting_content);
		setView(fl, R.id.fl_setting_content);			
	}
	
	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}
}
