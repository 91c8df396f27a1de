/*
 * Network error screen that closes itself with result code 8001 once the network is available
 * again. A background thread checks every three seconds, and the reload button checks on demand;
 * both go through the synchronized checkNetworkAndFinish. Its resultSet flag ensures setResult and
 * finish run at most once. Back press and the title's right button call MBYApplication.exit
 * instead of returning to the caller.
 */
package cn.bribetec.mby.frames;

import android.os.Bundle;
import android.view.View;

import cn.bribetec.base.store.SystemInfo;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

public class NetErrorActivity extends UMBaseActivity {

	/**
	 * Volatile so the polling thread sees the false written on the UI thread and leaves its loop.
	 */
	private volatile boolean polling;
	private boolean finishing;
	private boolean resultSet;

	@Override
	public void onBackPressed() {
		finishing = true;
		polling = false;
		MBYApplication.exit();
	}

	private void initViews() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_net_error);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

			@Override
			public void onLeftClick(View v) {
				NetErrorActivity.this.finish();
			}

			@Override
			public void onRightClick(View v, boolean checked) {
				polling = false;
				MBYApplication.exit();
			}
		});

		findViewById(R.id.tv_net_reload).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						checkNetworkAndFinish();
					}
				});
	}

	private void startPolling() {
		resultSet = false;
		polling = true;
		// The thread sleeps before checking, so the first automatic check comes three seconds
		// after onCreate.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (polling) {
					try {
						Thread.sleep(3000L);
						checkNetworkAndFinish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	private synchronized void checkNetworkAndFinish() {
		// Once the screen is finishing or a result was set, later checks from either the thread or
		// the button do nothing.
		if (finishing || resultSet) {
			return;
		}

		if (SystemInfo.isNetworkAvailable()) {
			resultSet = true;
			setResult(8001);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_net_error);
		initViews();
		startPolling();
	}

	@Override
	protected void onDestroy() {
		finishing = true;
		polling = false;
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}
}
