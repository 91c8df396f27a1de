package cn.bribetec.base.frames;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

public class BaseFragment extends Fragment {

    /**
     * Bundle keys used to keep priority and showing across recreation.
     */
    private final String priorityKey = "BASE_PRIORITY";
    private final String showingKey = "BASE_SHOWING";

    /**
     * A lower value wins when BaseFragmentActivity.showVisibleFragments picks the current fragment
     * after a restore.
     */
    private int priority = 0;
    private boolean showing = false;
    private boolean viewCreated = false;

    private Object data;
    private boolean discardOnLeave;
    private int containerId;
    private View rootView;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }


    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    public void sendToActivity(Object msg) {
        BaseFragmentActivity activity = getBaseActivity();
        if (activity != null) {
            activity.onData(msg);
        }
    }

    public void setShowing(boolean isShowing) {
        this.showing = isShowing;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setDiscardOnLeave(boolean discardOnLeave) {
        this.discardOnLeave = discardOnLeave;
    }

    public boolean isShowing() {
        return showing;
    }

    public void inflateView(int layoutId) {
        // Inflates without a parent. findChildView searches only this view and returns null until
        // this has run.
        this.rootView = LayoutInflater.from(getActivity()).inflate(layoutId, null);
    }

    public void onReceiveData(Object obj) {
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    public View findChildView(int id) {
        View view = null;
        if (rootView != null) {
            view = rootView.findViewById(id);
        }
        return view;
    }

    public boolean isDiscardOnLeave() {
        return discardOnLeave;
    }

    public int getContainerId() {
        return containerId;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Null when detached or when hosted by an activity that is not a BaseFragmentActivity.
     */
    public BaseFragmentActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseFragmentActivity) {
            return (BaseFragmentActivity) getActivity();
        }
        return null;
    }

    public Object getData() {
        return this.data;
    }

    @Override
    public void onDestroyView() {
        // viewCreated stays true only between onViewCreated and onDestroyView.
        this.viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only priority and showing are saved. data, discardOnLeave, containerId and rootView are lost
        // on recreation.
        outState.putInt(priorityKey, priority);
        outState.putBoolean(showingKey, showing);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // Falls back to 100 when the key is absent, which ranks such a fragment after any with
            // a smaller priority.
            priority = savedInstanceState.getInt(priorityKey, 100);
            showing = savedInstanceState.getBoolean(showingKey, false);
        }

        this.viewCreated = true;
    }

}
