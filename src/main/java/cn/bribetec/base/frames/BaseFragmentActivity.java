package cn.bribetec.base.frames;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 类   名：BaseFragmentActivity
 */

public abstract class BaseFragmentActivity extends FragmentActivity {

    private int containerId = 0;
    private View contentView;
    private BaseFragment currentFragment = null;
    private Class currentFragmentClass = null;
    /**
     * False when onCreate receives saved state. initFragments is then skipped and onResume
     * re-shows the restored fragments instead.
     */
    private boolean freshStart = true;

    public void setLayout(int layoutResID, int containerId) {
        setLayoutAndInit(layoutResID, containerId, true);
    }

    public void setLayoutAndInit(int layoutResID, int containerId, boolean init) {
        setViewAndInit(
                getLayoutInflater().inflate(layoutResID, null), containerId, init);
    }

    public void setView(View view, int containerId) {
        setViewAndInit(view, containerId, true);
    }

    /**
     * containerId is assigned before initIfNeeded, so any switchFragment calls inside
     * initFragments add into this container.
     */
    public void setViewAndInit(View view, int containerId, boolean init) {
        this.contentView = view;
        setContentView(contentView);

        this.containerId = containerId;
        if (init) {
            initIfNeeded();
        }
    }

    public void showFragment(Class fragmentClass) {
        switchFragment(fragmentClass, null, false);
    }

    public void showFragmentWithData(Class fragmentClass, Object data) {
        switchFragment(fragmentClass, data, false);
    }

    /**
     * Fragments are tagged and found by simple class name, so two classes with the same simple
     * name share one tag.
     */
    public void switchFragment(Class fragmentClass, Object data, boolean replace) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        String name = fragmentClass.getSimpleName();
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        // isInstance also matches subclasses. Asking for the current fragment's class or one of
        // its superclasses does nothing.
        if (currentFragment != null && fragmentClass.isInstance(currentFragment)) {
            return;
        }
        if (fragment == null) {
            try {
                // Needs a public no-arg constructor. A new instance gets the activity intent's
                // extras as its arguments, and on failure nothing changes.
                fragment = (Fragment) fragmentClass.newInstance();
                if (getIntent() != null) {
                    fragment.setArguments(getIntent().getExtras());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        if (currentFragment != null) {
            // When replace or the outgoing fragment's discardOnLeave is set, the outgoing fragment
            // is removed. Otherwise it is only hidden, keeping its state and tag for a later show.
            if (replace || currentFragment.isDiscardOnLeave()) {
                ft.remove(currentFragment);
            } else {
                ft.hide(currentFragment);
                currentFragment.setShowing(false);
            }
        }

        // Only this branch commits. A target that is not a BaseFragment leaves the screen
        // unchanged.
        if (fragment instanceof BaseFragment) {
            BaseFragment frag = (BaseFragment) fragment;
            frag.setData(data);

            if (!frag.isAdded()) {
                // A fragment's own containerId wins when it is above 0. Otherwise the activity's
                // container is used.
                int fragmentContainID = frag.getContainerId() > 0 ? frag.getContainerId() : this.containerId;
                ft.add(fragmentContainID, frag, name);
            }
            frag.setShowing(true);
            ft.show(frag);
            ft.commit();

            BaseFragment lastFragment = currentFragment;
            currentFragment = frag;
            // Remembers the class of the previously shown fragment, or the new one if there was none
            currentFragmentClass = (lastFragment == null ? currentFragment : lastFragment).getClass();
        }
    }

    public void showFragmentReplace(Class fragmentClass, boolean replace) {
        switchFragment(fragmentClass, null, replace);
    }


    public void onData(Object obj) {
    }

    /**
     * Runs initFragments only on a fresh start, never after restoring from saved state.
     */
    public void initIfNeeded() {
        if (freshStart) {
            initFragments();
        }
    }

    public abstract void initFragments();

    public void sendDataToFragment(Class toClazz, Object data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String name = toClazz.getSimpleName();
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        // No-op when no fragment carries that simple-name tag or when it is not a BaseFragment.
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onReceiveData(data);
        }
    }

    public View getContentView() {
        return contentView;
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    public void fixFragmentActivities() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getFragments() != null) {
            for (Fragment f : fm.getFragments()) {
                if (f != null && f.getActivity() == null) {
                    // Reattach fragments that lost their activity reference after recreation
                    try {
                        Field activityField = Fragment.class.getDeclaredField("mActivity");
                        activityField.setAccessible(true);
                        activityField.set(f, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void showVisibleFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.getFragments() != null) {
            for (Fragment f : fm.getFragments()) {
                if (f instanceof BaseFragment) {
                    BaseFragment bf = (BaseFragment) f;
                    if (bf.isShowing()) {
                        Log.v("TAG", "showing Fragment -> " + bf);
                        // Among showing fragments, the one with the lowest priority becomes
                        // current, and a tie keeps the earlier one. A current fragment already set
                        // also takes part.
                        currentFragment = (currentFragment == null || bf.getPriority() < currentFragment.getPriority())
                                ? bf : currentFragment;
                        ft.show(bf);
                    } else {
                        ft.hide(bf);
                    }
                }
            }

            // One commit applies all the show and hide changes together.
            ft.commit();
        }
    }


    /************************* Activity通信 ********************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every added BaseFragment receives every result, not only the one that started the
        // request. For example, 0x10001 arrives as 1.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isAdded()) {
                    if (fragment instanceof BaseFragment) {
                        // Keep only the lower 16 bits, the fragment's own request code
                        ((BaseFragment) fragment).onFragmentResult(0xFFFF & requestCode,
                                resultCode, data);
                    }
                }
            }
        }
    }


    /************************* BaseFragmentActivity 生命周期 *********************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start. Anything else means recreation, where fragments come
        // back from the FragmentManager.
        this.freshStart = (savedInstanceState == null);
        // Runs on every create, before any fragment is shown.
        fixFragmentActivities();
    }

    @Override
    protected void onDestroy() {
        // Drops the reference so the destroyed fragment is not held past this activity.
        currentFragment = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!freshStart) {
            showVisibleFragments();
        }
    }

}
