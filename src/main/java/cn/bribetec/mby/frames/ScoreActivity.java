/*
 * Shows the score screen from its layout, keeps the activity registered with the application until
 * onDestroy, and closes when the title bar's left button is pressed, while the right button does
 * nothing.
 */
package cn.bribetec.mby.frames;

import android.os.Bundle;
import android.view.View;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

// 我的积分界面
public class ScoreActivity extends UMBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		
		setContentView(R.layout.activity_score);
		
		initTitleBar();
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		
		super.onDestroy();
	}	
	
	// 初始化标题界面
	private void initTitleBar(){
		final TitleBar tb = (TitleBar)findViewById(R.id.tb_score);
		tb.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			
			@Override
			public void onRightClick(View v, boolean rightBtn) {	
			}
			
			@Override
			public void onLeftClick(View v) {
				finish();
			}
		});
	}	
}
