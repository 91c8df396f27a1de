package cn.bribetec.mby.frames;

import android.os.Bundle;
import android.widget.FrameLayout;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.frames.fragments.LoginFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

/**
 * Hosts LoginFragment in a full-screen FrameLayout built in code. Its id is set before
 * setView so the container can be found by fl_login_content.
 */
public class LoginActivity extends UMBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.setId(R.id.fl_login_content);
        setView(frameLayout, R.id.fl_login_content);
	}
	
	@Override
	public void initFragments() {
		showFragment(LoginFragment.class);
	}
	
	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}
}
