/*
 * Hosts the bottom tab bar and swaps the main content between tab fragments. Each of five buttons
 * carries a class simple name as its tag. showTabContent highlights the chosen button and, when
 * forced, dispatches on that tag to show a fragment or, for the category tab, start
 * ClassifyFragmentActivity. The orders-tagged and More tabs need a login: pendingButton remembers
 * the tab while login runs, and onActivityResult opens it on result 101. onResume re-highlights
 * the button matching the current fragment, the back key asks before leaving, and a HOME_TARGET
 * extra jumps to a tab.
 */
package cn.bribetec.mby.frames;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.ImageTextButton;
import cn.bribetec.mby.dialog.TipDialog;
import cn.bribetec.mby.frames.fragments.HomeFragment;
import cn.bribetec.mby.frames.fragments.MoreFragment;
import cn.bribetec.mby.frames.fragments.CartFragment;
import cn.bribetec.mby.frames.fragments.TabOrdersFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;
import cn.bribetec.mby.services.ChinaAddressService;

import java.util.ArrayList;

public class MainActivity extends UMBaseFragmentActivity {

    private ArrayList<ImageTextButton> tabButtons = new ArrayList<ImageTextButton>();
    /**
     * selectedButton is only a handoff into showTabContent, which clears it. pendingButton
     * survives until the login result returns or a later tab shows content.
     */
    private ImageTextButton selectedButton, pendingButton;
    private TipDialog exitDialog;

    /**
     * This overload always forces the content switch.
     */
    private void selectTab(ImageTextButton button) {
        selectedButton = button;
        showTabContent(true);
    }

    private void selectTab(ImageTextButton button, boolean force) {
        selectedButton = button;
        showTabContent(force);
    }

    /**
     * Each button is selected or deselected by comparing it with selectedButton, so only the
     * chosen one stays highlighted.
     */
    private void showTabContent(boolean force) {
        for (int i = 0; i < tabButtons.size(); i++) {
            ImageTextButton button = tabButtons.get(i);
            if (selectedButton == button)
                button.select();
            else
                button.deselect();
        }
        // Without force only the highlight changes, which restoreTab uses to sync the bar without
        // reloading content. Each forced branch records a click event with its own number, 4 to 8,
        // before switching.
        if (force) {
            String tag = (String) selectedButton.getTag();
            if (tag.equals(HomeFragment.class.getSimpleName())) {
                AppUtils.recordClickEvent(4);
                showFragment(HomeFragment.class);
            } else if (tag.equals(ClassifyFragmentActivity.class.getSimpleName())) {
                AppUtils.recordClickEvent(5);
                // The category tab opens a separate activity instead of a fragment, so the current
                // fragment stays in place underneath.
                startActivity(new Intent(this, ClassifyFragmentActivity.class));
            } else if (tag.equals(CartFragment.class.getSimpleName())) {
                AppUtils.recordClickEvent(6);
                showFragment(CartFragment.class);
            } else if (tag.equals(TabOrdersFragment.class.getSimpleName())) {
                AppUtils.recordClickEvent(7);
                showFragment(TabOrdersFragment.class);
            } else if (tag.equals(MoreFragment.class.getSimpleName())) {
                AppUtils.recordClickEvent(8);
                showFragment(MoreFragment.class);
            }
        }
        // Both are cleared after every call, including the one that consumes pendingButton.
        selectedButton = null;
        pendingButton = null;
    }

    private void onTabClicked(ImageTextButton button) {
        selectedButton = button;
        // Index 3 is the button built from the tab_bottom_btn_cart row, which carries the
        // TabOrdersFragment tag; index 4 is More. When logged out only the redirect happens, and
        // pendingButton waits for the login result.
        if (button.getTag().equals(TabOrdersFragment.class.getSimpleName())) {
            pendingButton = tabButtons.get(3);
            if (LoginManager.isLoggedIn(this)) {
                selectTab(pendingButton);
                pendingButton = null;
            } else
                LoginManager.redirectToLogin(this);
        } else if (button.getTag().equals(MoreFragment.class.getSimpleName())) {
            pendingButton = tabButtons.get(4);
            if (LoginManager.isLoggedIn(this)) {
                selectTab(pendingButton);
                pendingButton = null;
            } else
                LoginManager.redirectToLogin(this);
        } else
            showTabContent(true);
    }

    private void initTabs() {
        // Row order fixes the indexes used elsewhere: 0 home, 1 category, 2 CartFragment, 3
        // TabOrdersFragment, 4 More. The tab_bottom_btn_order id carries the CartFragment tag and
        // tab_bottom_btn_cart the TabOrdersFragment tag.
        Object[][] tabData = new Object[][]{
                {R.id.tab_bottom_btn_home, HomeFragment.class.getSimpleName()},
                {R.id.tab_bottom_btn_category, ClassifyFragmentActivity.class.getSimpleName()},
                {R.id.tab_bottom_btn_order, CartFragment.class.getSimpleName()},
                {R.id.tab_bottom_btn_cart, TabOrdersFragment.class.getSimpleName()},
                {R.id.tab_bottom_btn_more, MoreFragment.class.getSimpleName()},
        };
        for (int i = 0; i < tabData.length; i++) {
            ImageTextButton b = (ImageTextButton) findViewById((Integer) tabData[i][0]);
            b.setTag(tabData[i][1]);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Rapid repeated taps are dropped here by tryAcquireClick.
                    if(!AppUtils.tryAcquireClick()){
                        return;
                    }

                    onTabClicked((ImageTextButton) view);
                }

            });
            tabButtons.add(b);
        }
    }

    /**
     * Maps the current fragment's tag to the button at the matching index and highlights it
     * without forcing. With no fragment or an unmatched tag, nothing changes.
     */
    private void restoreTab() {
        Fragment f = getCurrentFragment();
        ImageTextButton button = null;
        if (f != null) {
            String tag = f.getTag();
            if (tag.equals(HomeFragment.class.getSimpleName()))
                button = tabButtons.get(0);
            else if (tag.equals(ClassifyFragmentActivity.class.getSimpleName()))
                button = tabButtons.get(1);
            else if (tag.equals(CartFragment.class.getSimpleName()))
                button = tabButtons.get(2);
            else if (tag.equals(TabOrdersFragment.class.getSimpleName()))
                button = tabButtons.get(3);
            else if (tag.equals(MoreFragment.class.getSimpleName()))
                button = tabButtons.get(4);
            if (button != null) {
                selectTab(button, false);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 opens the tab that was waiting on login; 102 sends the user back to Home if the
        // orders fragment is showing.
        switch (resultCode) {
            case 101:
                if (pendingButton != null) {
                    selectTab(pendingButton);
                    pendingButton = null;
                }
                break;
            case 102: {
                Fragment f = getCurrentFragment();
                if (f.getTag().equals(TabOrdersFragment.class.getSimpleName())) {
                    selectTab(tabButtons.get(0));
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setLayoutAndInit(R.layout.activity_main, R.id.fl_main_content, false);
        initTabs();

        // The callback calls initIfNeeded when checkLoginAndRun reports authorization.
        NavigationHelper.checkLoginAndRun(this,
                new NavigationHelper.AuthCallback() {
                    @Override
                    public void onAuthorized() {
                        initIfNeeded();
                    }
                });
    }

    @Override
    public void initFragments() {
        // Starts ChinaAddressService, then forces the Home tab.
        startService(new Intent(this, ChinaAddressService.class));
        selectTab(tabButtons.get(0));
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The null check makes repeated back presses show a single dialog. The left button,
            // the right button and dismissal all clear the field, so the next press builds a new
            // dialog. Returning true consumes the key, so back never leaves directly.
            synchronized (this) {
                if (exitDialog == null) {
                    exitDialog = new TipDialog(this, R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
                        @Override
                        public void onLeftClick() {
                            exitDialog = null;
                        }

                        @Override
                        public void onRightClick() {
                            // The stored click arrays under the two keys are uploaded only when
                            // isClickTimeExpired is true; onBackPressed then performs the actual
                            // exit.
                            if (AppUtils.isClickTimeExpired()) {
                                AppUtils.uploadClickData(AppUtils.loadClickArray(MainActivity.this, "clickArrayEventKey"),
                                        AppUtils.loadClickArray(MainActivity.this, "clickArrayLinkKey"));
                            }
                            exitDialog = null;
                            onBackPressed();
                        }
                    })
                            .setMessage(getString(R.string.str_exit_confirm))
                            .setLeftText(getString(R.string.str_cancel_space))
                            .setRightText(getString(R.string.str_ok_space));
                    exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            exitDialog = null;
                        }
                    });
                    exitDialog.show();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An extra that matches no tag is ignored; a match forces that tab.
        String s = intent.getStringExtra("HOME_TARGET");
        if (s != null) {
            for (ImageTextButton b : tabButtons) {
                if (b.getTag().equals(s)) {
                    selectTab(b);
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Exceptions from restoreTab, such as a fragment with a null tag, are printed and ignored
        // so resume continues.
        try {
            restoreTab();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
