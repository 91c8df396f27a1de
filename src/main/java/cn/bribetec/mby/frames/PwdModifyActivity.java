/*
 * Drives a two-page password reset for a phone number inside a pager that cannot be swiped. The
 * first page requests a verification code and checks the code the user enters. The second page
 * collects and confirms a new password and submits it. Both pages are inflated once in onCreate
 * into listViews, which the adapter reads directly, so they must be added before
 * notifyDataSetChanged runs. The isAlive flag is set at the end of onCreate and cleared in
 * onDestroy, and it stops the password-change callbacks from touching views or finishing the
 * activity after teardown.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIViewPager;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.DataSync;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PwdModifyActivity extends UMBaseActivity {
	private UIViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	private EditText etVerifyCode;
	/**
	 * Shared by reference with the adapter; setupPages appends the verify page at index 0 and the
	 * password page at index 1.
	 */
	private List<View> listViews = new ArrayList<View>();
	/**
	 * Index of the shown page; it is only incremented when the code check passes, so it goes from
	 * 0 to 1.
	 */
	private int curStep = 0;
	/**
	 * Starts as the intent extra, which may be null, and is replaced by the phone field's text on
	 * each next-step tap on the first page.
	 */
	private String phone;
	private String password;
	/**
	 * Reassigned on each get-code tap; onDestroy cancels only the latest one.
	 */
	private CountDownTimer countDownTimer;
	private boolean isAlive;

	// Builds a six-digit code and caches it for the phone number in the background
	private String sendVerifyCode(final String phone) {
		// Each nextInt(90) + 10 is in 10..99, so the three appends always give exactly six digits;
		// for example 23, 47 and 91 give "234791".
		SecureRandom rand = new SecureRandom();
		final StringBuilder sb = new StringBuilder();
		sb.append(rand.nextInt(90) + 10);
		sb.append(rand.nextInt(90) + 10);
		sb.append(rand.nextInt(90) + 10);
		// The cache write runs on a new thread so the caller is not blocked; it stores the same
		// digits that are returned.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				DataSync.putCacheValue(phone, sb.toString());
			}
		});
		thread.start();		
		return sb.toString();
	}

	/**
	 * Submits the phone and password fields set by the two pages; the caller has already disabled
	 * the button, so every callback path makes it clickable again.
	 */
	private void modifyPassword(final View button) {
		String requestUrl = HttpModule.buildAlterPassword(phone, password);
		DataRequester requester = new DataRequester(requestUrl,
				new ApiClient.ApiCallback() {
					@Override
					public void onSuccess(int code, String message, Object result) {
						// Each callback checks isAlive first, because the response can arrive
						// after the activity is destroyed.
						if (isAlive) {
							button.setClickable(true);
							Toast.makeText(PwdModifyActivity.this,
									R.string.PWD_MODIFY_SUCCESS,
									Toast.LENGTH_SHORT).show();
							finish();
						}
					}

					@Override
					public void onFailure(int errorCode) {
						if (isAlive) {
							button.setClickable(true);
							// A network failure opens the net-error screen for a result.
							NavigationHelper.startNetErrorForResult(PwdModifyActivity.this);
						}
					}

					@Override
					public void onDataError(int code, String message) {
						if (isAlive) {
							button.setClickable(true);
							Toast.makeText(PwdModifyActivity.this, message,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		requester.fetchAndLog();
	}

	private void loadPhoneFromIntent() {
		phone = getIntent().getStringExtra("PWD_MODIFY");
	}

	/**
	 * sendVerifyCode is evaluated while the URL is built, so the code is generated and its cache
	 * write started before the request goes out.
	 */
	private void requestVerifyCode(final String phone) {
		String requestUrl = HttpModule.buildMessageValidate(phone,
				getString(R.string.app_name), sendVerifyCode(phone),
				2);
		DataRequester requester = new DataRequester(requestUrl,
				new ApiClient.ApiCallback() {

					// Nothing to do on success; the countdown on the button already started when
					// it was tapped.
					@Override
					public void onSuccess(int code, String message, Object result) {

					}

					@Override
					public void onFailure(int errorCode) {
						NavigationHelper.startNetErrorForResult(PwdModifyActivity.this);
					}

					@Override
					public void onDataError(int code, String message) {
						Toast.makeText(PwdModifyActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
		requester.fetchAndLog();
	}

	private void setupViews() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_pwd_modify);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

			@Override
			public void onLeftClick(View btnLeftMenu) {
				finish();
			}

			@Override
			public void onRightClick(View btnRightMenu, boolean isShowMenu) {
			}

		});
		viewPager = (UIViewPager) findViewById(R.id.vp_pwd_modify);
		// With swiping disabled, the only way to reach the password page is the code check that
		// calls setCurrentItem.
		viewPager.setCanScroll(false); // 禁止滑动
		// The adapter is bound while listViews is still empty; setupPages fills it and notifies
		// afterwards.
		pagerAdapter = new ViewPagerAdapter(listViews);
		viewPager.setAdapter(pagerAdapter);

	}

	private void setupPages() {
		// Order matters: the verify page must be added first so that it is page 0.
		createVerifyPage();
		createPasswordPage();
		pagerAdapter.notifyDataSetChanged();
	}

	private void createVerifyPage() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View item0 = inflater.inflate(R.layout.view_reg_verify, null);
		final EditText etVerifyPhone = (EditText) item0
				.findViewById(R.id.et_verify_phone);
		// Without an intent extra, phone is null and the field keeps the layout's default text.
		if (phone != null) {
			etVerifyPhone.setText(phone);
		}
		etVerifyCode = (EditText) item0.findViewById(R.id.et_verify_code);
		final TextView btnGetCode = (TextView) item0
				.findViewById(R.id.tv_verify_get_code);
		btnGetCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops the tap when AppUtils.tryAcquireClick refuses it; the other click handlers
				// use the same guard.
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				// Uses the number currently typed in the field, not the phone field.
				requestVerifyCode(etVerifyPhone.getText().toString());
				btnGetCode.setTextColor(getResources().getColor(
						R.color.dark_gray));
				// The button stays unclickable for 60 s; onTick shows the remaining whole seconds
				// (59000 ms shows 59), and onFinish restores the text, colour and clickability.
				btnGetCode.setClickable(false);
				try {
					countDownTimer = new CountDownTimer(60 * 1000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							try {
								String waitString = getString(R.string.str_reg_verify_wait);
								btnGetCode.setText(String.format(waitString,
										millisUntilFinished / 1000));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFinish() {
							try {
								btnGetCode.setText(R.string.str_reg_verify_get);
								btnGetCode.setTextColor(getResources()
										.getColor(R.color.nav_orange_color));
								btnGetCode.setClickable(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Shared by both links: the protocol id opens ServiceAgreeActivity, and any other id, here
		// the privacy link, opens PrivacyActivity.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				Intent intent = null;
				if (v.getId() == R.id.tv_reg_protocol) {
					intent = new Intent(PwdModifyActivity.this,
							ServiceAgreeActivity.class);
				} else {
					intent = new Intent(PwdModifyActivity.this,
							PrivacyActivity.class);
				}
				startActivity(intent);
			}
		};
		item0.findViewById(R.id.cb_reg_agree).setVisibility(View.GONE);
		TextView tvProtocol = (TextView) item0
				.findViewById(R.id.tv_reg_protocol);
		tvProtocol.setOnClickListener(listener);
		TextView tvPrivacy = (TextView) item0.findViewById(R.id.tv_reg_privacy);
		tvPrivacy.setOnClickListener(listener);
		final Button btnNextStep = (Button) item0
				.findViewById(R.id.btn_reg_next_step);
		btnNextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				// Overwrites phone, so the later password request uses the number typed on this
				// page rather than the intent extra.
				phone = etVerifyPhone.getText().toString();
				
				String strInputCode = etVerifyCode.getText().toString();
				// An empty or invalid number is rejected before the code is checked; the page only
				// advances when consumeMatchingToken returns true for this number and the entered
				// code.
				if (phone.equals("") || !AppUtils.isValidPhone(phone)) {
					Toast.makeText(PwdModifyActivity.this,
							R.string.MOBILE_INVALID, Toast.LENGTH_SHORT)
							.show();
				} else if (NavigationHelper.consumeMatchingToken(phone, strInputCode)) {
					// 校验成功
					viewPager.setCurrentItem(++curStep);
				} else {
					Toast.makeText(PwdModifyActivity.this,
							R.string.VERIFY_CODE_ERROR, Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
		listViews.add(item0);
	}

	/**
	 * Builds page 1 from its own inflated layout, so its next-step button is a separate view from
	 * the one on page 0 even though the id is the same.
	 */
	private void createPasswordPage() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View item0 = inflater.inflate(R.layout.view_reg_pwd, null);
		final EditText etPwdSet = (EditText) item0
				.findViewById(R.id.et_reg_pwd_set);
		final EditText etPwdConfirm = (EditText) item0
				.findViewById(R.id.et_reg_pwd_confirm);
		final Button btnNextStep = (Button) item0
				.findViewById(R.id.btn_reg_next_step);
		btnNextStep.setText(getString(R.string.str_ok_space));
		btnNextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				// Both fields must be non-empty and equal; only then is password stored and the
				// request sent.
				if (etPwdSet.getText().toString().equals("") || etPwdConfirm.getText().toString().equals("")) {
					Toast.makeText(PwdModifyActivity.this, R.string.str_null_pwd, Toast.LENGTH_SHORT).show();
				} else if (!etPwdSet.getText().toString()
						.equals(etPwdConfirm.getText().toString())) {
					Toast.makeText(PwdModifyActivity.this,
							R.string.str_reg_pwd_wrong, Toast.LENGTH_SHORT)
							.show();
				} else {
					password = etPwdSet.getText().toString();
					// Disabled before the request so repeated taps cannot send duplicates;
					// modifyPassword's callbacks re-enable it.
					btnNextStep.setClickable(false);
					modifyPassword(btnNextStep);

				}

			}
		});
		listViews.add(item0);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		// The content view must be set before setupViews looks up views, and loadPhoneFromIntent
		// must run before setupPages so that the phone field is prefilled.
		setContentView(R.layout.activity_pwd_modify);
		loadPhoneFromIntent();
		setupViews();
		setupPages();
		isAlive = true;
	}

	/**
	 * Pages are created once and kept in the list: instantiateItem attaches the stored view and
	 * returns it as the page key, isViewFromObject compares by identity, and destroyItem only
	 * detaches the view, so typed text survives.
	 */
	private class ViewPagerAdapter extends android.support.v4.view.PagerAdapter  {

		List<View> views;

		public ViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling stops onTick and onFinish from updating the button after the screen is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		isAlive = false;
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

}
