/*
 * Shows a static app agreement layout whose only wired control is the title bar: the left button
 * closes the screen and the right button does nothing. onCreate registers the activity with
 * MBYApplication, and onDestroy removes it again.
 */
package cn.bribetec.mby.frames;

import android.os.Bundle;
import android.view.View;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

public class MyAppAgreementActivity extends UMBaseActivity{
	
	
	private void initViews() {
		
		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_app_agreement);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

			@Override
			public void onLeftClick(View v) {
				MyAppAgreementActivity.this.finish();
			}

			@Override
			public void onRightClick(View v, boolean checked) {
			}
		});
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		// initViews must follow setContentView, because findViewById searches the layout inflated
		// here.
		setContentView(R.layout.activity_my_app_agreement);
		initViews();
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}
}
