/*
 * Shows a wallet screen with two fragment pages under a tab indicator. When a wallet id is passed
 * in, it also fetches that wallet's details and shows them in a dialog. onCreate calls initViews
 * to find the pager and indicator, then setupPager starts the fetch, builds the fragment list and
 * binds the adapter and indicator. The fragments list is shared by the adapter and the page
 * listener. Selecting the second page asks WalletWithdrawFragment to load data, passing the
 * needsRefresh flag and then clearing it.
 */
package cn.bribetec.mby.frames;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.bribetec.base.frames.BaseFragment;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.controls.ViewPagerIndicator;
import cn.bribetec.mby.dialog.WalletDialog;
import cn.bribetec.mby.frames.fragments.WalletNoWithdrawFragment;
import cn.bribetec.mby.frames.fragments.WalletWithdrawFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyWalletActivity extends UMBaseFragmentActivity {

	private ViewPager viewPager;
	private ViewPagerIndicator tabIndicator;
	/**
	 * Read from the STR_WALLET_ID extra; Bundle.getLong gives 0 when the key is absent.
	 */
	private long walletId;

	/**
	 * Indexed by page position; instantiateItem overwrites each slot with the fragment the
	 * FragmentManager actually attached, so later casts reach the live instance.
	 */
	private List<BaseFragment> fragments = new ArrayList<>();

	/**
	 * Passed to loadData when page 1 is selected and set back to false right after each such call.
	 */
	private boolean needsRefresh = false;

	private void initViews() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_my_wallet);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

			@Override
			public void onLeftClick(View v) {
				MyWalletActivity.this.finish();
			}

			@Override
			public void onRightClick(View v, boolean checked) {

			}
		});

		viewPager = (ViewPager) findViewById(R.id.vp_wallet);
		tabIndicator = (ViewPagerIndicator) findViewById(R.id.wallet_indicator);
	}

	private void setupPager() {
		final Bundle data = getIntent().getExtras();
		// With no extras no wallet request is sent and walletId stays 0.
		if (data != null) {
			walletId = data.getLong("STR_WALLET_ID");
			loadWallet(MyWalletActivity.this, walletId);
		}

		List<String> titles = Arrays.asList(getResources()
				.getStringArray(R.array.str_wallet_all_array));
		WalletNoWithdrawFragment walletNoWithdrawFragment = new WalletNoWithdrawFragment();
		// Fragment order fixes page positions: 0 is WalletNoWithdrawFragment and 1 is
		// WalletWithdrawFragment. onPageSelected relies on position 1 being the latter.
		fragments.add(walletNoWithdrawFragment);

		WalletWithdrawFragment walletWithdrawFragment = new WalletWithdrawFragment();
		fragments.add(walletWithdrawFragment);

		FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return (Fragment) fragments.get(position);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// FragmentPagerAdapter can hand back a fragment the manager already holds, for
				// example after the activity is recreated, without calling getItem; storing it
				// keeps the list in step with what is on screen.
				Object item = super.instantiateItem(container, position);
				fragments.set(position, (BaseFragment) item);
				return item;
			}
		};

		tabIndicator.setTabItemTitles(titles);
		viewPager.setAdapter(pagerAdapter);
		// Opens on page 0, so WalletWithdrawFragment.loadData first runs only when the user
		// selects page 1.
		tabIndicator.setupWithViewPager(viewPager, 0);
		tabIndicator.setOnPageChangeListener(new ViewPagerIndicator.TabPageListener() {

			@Override
			public void onPageSelected(int position) {
				// Only position 1 triggers a load; page 0 gets no call from this listener.
				switch (position) {
				case 1:
					((WalletWithdrawFragment) fragments.get(position))
							.loadData(MyWalletActivity.this, needsRefresh);
					needsRefresh = false;
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public void initFragments() {

	}

	public void loadWallet(final Context c, final long walletId) {
		// The request URL is built by HttpModule.buildRedPacketDetail from the wallet id.
		String url = HttpModule.buildRedPacketDetail(walletId);
		new DataRequester(url, new ApiClient.SimpleApiCallback() {
			@Override
			public void onAuthFailed() {
			}

			@Override
			public void onFailure(int resultCode) {
				// A request failure opens the network error screen for a result.
				NavigationHelper.startNetErrorForResult(MyWalletActivity.this);
			}

			@Override
			public void onDataError(int errNo, String errMsg) {
				Toast.makeText(c, errMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String msg, Object object) {
				// The response can arrive after the activity has begun finishing; showing a dialog
				// on a finishing activity's window can throw, so the dialog is skipped.
				if (MyWalletActivity.this.isFinishing()) {
					return;
				}
				WalletDialog walletDialog = new WalletDialog(
						MyWalletActivity.this, R.style.AppDialogStyle);
				// The raw response object is handed to bindData before show.
				walletDialog.bindData(object);
				walletDialog.show();
			}
		}).fetchAndLog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_my_wallet);
		initViews();
		// setupPager uses viewPager and tabIndicator, so it must run after initViews has found
		// them.
		setupPager();
	}

}
