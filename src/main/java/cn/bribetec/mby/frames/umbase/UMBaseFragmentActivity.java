package cn.bribetec.mby.frames.umbase;

import cn.bribetec.base.frames.BaseFragmentActivity;

/**
 * Base of the app's fragment-hosting activities: BaseFragmentActivity as the analytics-tracked screen.
 */
public abstract class UMBaseFragmentActivity extends BaseFragmentActivity {
}
