package cn.bribetec.mby.frames.umbase;

import cn.bribetec.base.frames.BaseFragment;

/**
 * Base of the app's fragments: BaseFragment as the analytics-tracked page.
 */
public class UMBaseFragment extends BaseFragment {

    /**
     * True for the fragment's whole life in its activity (onAttach to onDetach), also before its
     * view is created, so answers to requests sent from onCreateView are handled.
     */
    public boolean isAlive() {
        return isAdded();
    }
}
