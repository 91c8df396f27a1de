/*
 * Opens the customer-service screen. It sets up the title bar, whose right button calls
 * NavigationHelper.callCustomerService and whose left button closes the screen. onCreate then
 * starts the Unicorn SDK with default notification and power options and an image loader that
 * returns no images, and calls the service. onResume opens the Unicorn chat window only when the
 * intent carries that SDK's notification extra.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.SavePowerConfig;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.qiyukf.unicorn.api.YSFOptions;

/**
 * 客服
 */
public class CustomerServiceActivity extends UMBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_customerservice);
		// 初始化顶部title景象
		((TitleBar) findViewById(R.id.tb_custserv)).setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			@Override
			public void onRightClick(View rightView, boolean left) {
				NavigationHelper.callCustomerService(CustomerServiceActivity.this);
			}

			@Override
			public void onLeftClick(View leftView) {
				finish();
			}
		});
		initViews();
		// The SDK is started before the customer-service call that follows, and before onResume
		// can open its chat window.
		initUnicorn();
		NavigationHelper.callCustomerService(CustomerServiceActivity.this);
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		ConsultSource consultSource = new ConsultSource("ybtest", "yb", "custom information string");
		if (intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN")) {
			Unicorn.openServiceActivity(CustomerServiceActivity.this, "聊天窗口", consultSource);
			// Replacing the intent with an empty one stops later resumes from opening the chat
			// window again.
			setIntent(new Intent());
		}
	}


	private void initViews() {
	}


	private void initUnicorn() {
		Unicorn.init(CustomerServiceActivity.this, "YOUR_QIYU_APP_KEY", createOptions(), new UnicornImageLoader() {
			@Override
			public Bitmap loadImageSync(String uri, int width, int height) {
				// 不提供同步加载
				return null;
			}
			@Override
			public void loadImage(String uri, int width, int height, ImageLoaderListener listener) {
			}
		});
	}

	private YSFOptions createOptions() {
		YSFOptions options = new YSFOptions();
		options.statusBarNotificationConfig = new StatusBarNotificationConfig();
		options.savePowerConfig = new SavePowerConfig();
		return options;
	}

	@Override
	public void onClick(View v) {
	}
}
