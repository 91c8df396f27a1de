/*
 * Shows the about screen: a title bar whose left button returns to the settings fragment, and a
 * version label made of a string resource followed by the installed package's version name. All
 * wiring happens once, from onCreateView through initViews.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

/**
 * 关于我们
 */
public class AboutFragment extends UMBaseFragment {

    /**
     * The content layout must be set before initViews, because findChildView looks up views inside it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(R.layout.fragment_about);
        initViews();
        return getRootView();
    }

    /**
     * 载入所有控件
     */
    private void initViews() {
        TitleBar tbAbout = (TitleBar) findChildView(R.id.tb_about);
        // Only the left button acts here; the right-button callback has an empty body, so tapping
        // it does nothing on this screen.
        tbAbout.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                ((BaseFragmentActivity)getActivity()).showFragment(SettingFragment.class);
            }

            @Override
            public void onRightClick(View view, boolean SomeInfoIsRead) {
            }
        });

        TextView tvVersion = (TextView) findChildView(R.id.tv_about_version);
        String version = getString(R.string.app_version);

        PackageManager pm = getActivity().getPackageManager();
        PackageInfo pi = null;
        // If the package lookup throws, the exception is only printed and the label keeps just the
        // resource prefix, so the screen still opens.
        try {
            pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            version += pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        tvVersion.setText(version);
    }

}
