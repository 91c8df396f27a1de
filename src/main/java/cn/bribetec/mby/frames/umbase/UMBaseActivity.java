package cn.bribetec.mby.frames.umbase;

import cn.bribetec.base.frames.BaseActivity;

/**
 * Base of the app's plain activities: BaseActivity as the analytics-tracked screen.
 */
public class UMBaseActivity extends BaseActivity {
}
