package cn.bribetec.mby.frames.umbase;

import cn.bribetec.base.frames.BaseFragment;

/**
 * Base of the app's fragments: BaseFragment as the analytics-tracked page.
 */
public class UMBaseFragment extends BaseFragment {
}
