/*
 * Runs a four-step sign-up flow inside a view pager that cannot be swiped: phone check with an SMS
 * code, password entry, personal and company details with product and major category choices, and
 * a finish page. onCreateView sets up the pager and the step bar and starts a category request.
 * Only when that request succeeds are the four pages inflated and appended to the list the adapter
 * shares. currentStep is the shown page index; each step's button moves it forward through
 * goToNextStep, and the info step moves forward only after the registration request succeeds.
 * Phone and password are kept in fields between steps and sent together at submission.
 */
package cn.bribetec.mby.frames.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.base.ui.UIView;
import cn.bribetec.base.ui.UIViewPager;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.DataSync;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.AddressPicker;
import cn.bribetec.mby.controls.CustomCheckBox;
import cn.bribetec.mby.frames.PrivacyActivity;
import cn.bribetec.mby.frames.ServiceAgreeActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends UMBaseFragment {

    /**
     * Index of the page shown in viewPager, from 0 up to 3. It is also the index into stepTitles
     * and stepIcons, so page order and step-bar order must match.
     */
    private int currentStep;    // 用来标识当前页面

    private UITextView[] stepTitles;
    private UIView stepBackground;
    private UIViewPager viewPager;

    /**
     * Replaced in initStepBar by a fixed-size list read from resources. Its size bounds the loop
     * in updateStepHighlight.
     */
    private List<String> stepNames = new ArrayList<>(); // view pager的标签名称
    private List<Integer> stepIcons = new ArrayList<>();
    /**
     * The same list object is handed to ViewPagerAdapter, so pages appended by buildPages reach
     * the pager once notifyDataSetChanged is called.
     */
    private List<View> pages = new ArrayList<>();
    private ViewPagerAdapter pagerAdapter;

    /**
     * Category names parsed from the category response. They are cleared before each parse and
     * then shown as check boxes on the info page.
     */
    private List<String> productCategories = new ArrayList<>();
    private List<String> majorCategories = new ArrayList<>();
    /**
     * Reassigned in addInfoPage to the lists returned by the check-box controls. The submit
     * handler reads these fields when it is clicked.
     */
    private List<String> selectedProducts = new ArrayList<>();
    private List<String> selectedMajors = new ArrayList<>();

    /**
     * Set when the verify step's next button is pressed and read later by the password step and by
     * submitRegistration.
     */
    private String phone;
    /**
     * Set only after both password fields match, just before moving to the info step.
     */
    private String password;

    private EditText codeInput;
    /**
     * Created on each code-button press. It is cancelled in onDestroyView and also cancelled and
     * finished early when the code request fails.
     */
    private CountDownTimer countDownTimer;

    /**
     * 产生固定长度验证码
     */
    private String generateAndSendCode(final String key) {
        // Builds six digits from three random values. nextInt(90) gives 0..89, and adding 10 gives
        // 10..99, so each pair has a non-zero first digit. For example, 27, 0 and 89 become "37",
        // "10" and "99", giving "371099".
        SecureRandom random = new SecureRandom();
        final StringBuilder sb = new StringBuilder();
        sb.append(random.nextInt(90) + 10);// 随机取出两个字符
        sb.append(random.nextInt(90) + 10);// 随机取出两个字符
        sb.append(random.nextInt(90) + 10);// 随机取出两个字符
        // The cache write runs on a background thread, so the code is returned at once and may be
        // returned before it is stored under the key.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSync.putCacheValue(key, sb.toString());
            }
        }).start();
        return sb.toString();
    }

    /***
     * 显示一个提示框
     *
     * @param title
     * @param content
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showTipDialog(String title, String content) {
        // The message is shown in a custom TextView rather than through setMessage, so padding,
        // the scaled text size and the colour can be set.
        TextView textView = new TextView(getActivity());
        textView.setText(content);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        int padding = getResources().getDimensionPixelOffset(R.dimen.normal_padding);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string
                .small_text_size)));
        textView.setTextColor(getResources().getColor(R.color.black));
        // AlertDialog.Builder.setOnDismissListener exists only from API 17, which is why the
        // method carries the TargetApi annotation. A null positive-button listener just dismisses
        // the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(textView)
                .setPositiveButton(R.string.str_ok_space, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                })
                .create()
                .show();

    }


    /**
     * Sends the name, contact number, company and address together with the phone and password
     * fields gathered in earlier steps. Those fields must already be set before this is called.
     */
    private void submitRegistration(String owner, String tel, String companyName, String
            companyAddress, List<String> products, List<String> majors) {
        String request = HttpModule.buildRegister(phone, password, owner, companyName,
                companyAddress, tel, products, majors);
        new DataRequester(request, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                // Each callback first checks isViewCreated, so a response that arrives after the
                // view is gone touches no UI.
                if (!isViewCreated()) {
                    return;
                }
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int errorCode, String message) {
                if (!isViewCreated()) {
                    return;
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                if (!isViewCreated()) {
                    return;
                }
                // On success it does the same thing as goToNextStep and moves from the info page
                // to the finish page.
                currentStep++;
                viewPager.setCurrentItem(currentStep);
                updateStepHighlight(currentStep);
            }
        }).fetchAndLog();
    }

    /**
     * 获取短信验证码
     *
     * @param phone
     */
    private void requestVerifyCode(String phone) {
        // The generated code is stored under the phone number as key and also passed into the
        // request built by buildMessageValidate.
        String request = HttpModule.buildMessageValidate(phone, getString(R.string
                .app_name), generateAndSendCode(phone), 1);
        new DataRequester(request, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                if (!isViewCreated()) {
                    return;
                }
                NavigationHelper.startNetErrorForResult(getActivity());
                // Cancelling and then calling onFinish directly restores the code button at once
                // instead of waiting out the 60-second countdown.
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }

            @Override
            public void onDataError(int code, String message) {
                if (!isViewCreated()) {
                    return;
                }
                countDownTimer.cancel();
                countDownTimer.onFinish();
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            // On success nothing is done, and the countdown keeps the button disabled until it
            // ends.
            @Override
            public void onSuccess(int code, String message, Object data) {

            }
        }).fetchAndLog();
    }

    /**
     * Every title at or before stepNum gets the highlight colour and the rest turn gray. The
     * background image for that step is then set. For example, stepNum 2 highlights titles 0, 1
     * and 2, greys title 3, and shows the third step icon. stepNum must be below the four entries
     * of stepIcons.
     */
    private void updateStepHighlight(int stepNum) {
        for (int i = 0; i < stepNames.size(); i++)
            if (i <= stepNum)
                stepTitles[i].setTextColor(getResources().getColor(R.color.semibold_color));
            else
                stepTitles[i].setTextColor(getResources().getColor(R.color.ca_gray_color));
        stepBackground.setBackground(getResources().getDrawable(stepIcons.get(stepNum)));
    }

    /**
     * The pager has no pages until this request succeeds. On failure or a data error no pages are
     * built.
     */
    private void loadCategories() {
        new DataRequester(HttpModule.buildCustomerCategory(), new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                if (!isViewCreated()) {
                    return;
                }
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int code, String message) {
                // AppUtils.showDialogForCode gets the first chance to handle the error code. If it
                // returns true, no toast is shown. This check runs before the isViewCreated check.
                if (AppUtils.showDialogForCode(getActivity(), code, message))
                    return;

                if (!isViewCreated()) {
                    return;
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                if (!isViewCreated()) {
                    return;
                }
                JSONObject jb = (JSONObject) data;
                try {
                    // Clearing first keeps a repeated response from appending duplicate
                    // categories.
                    productCategories.clear();
                    majorCategories.clear();
                    JSONArray product = jb.getJSONArray("ProductCategory");
                    JSONArray major = jb.getJSONArray("MajorCategory");
                    int i = 0;
                    while (i < product.length()) {
                        productCategories.add(product.getString(i));
                        i++;
                    }
                    i = 0;
                    while (i < major.length()) {
                        majorCategories.add(major.getString(i));
                        i++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs after the catch block, so the pages are built even if parsing fails.
                // In that case they use whatever categories were added before the exception.
                buildPages();
            }
        }).fetchAndLog();

    }

    /**
     * 初始化view pager
     */
    private void initViewPager() {
        // The back icon swaps this fragment for LoginFragment through showFragmentReplace with
        // true.
        UIImageView backIcon = (UIImageView) findChildView(R.id.iv_register_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseFragmentActivity) getActivity()).showFragmentReplace(LoginFragment.class,
                        true);
            }
        });

        viewPager = (UIViewPager) findChildView(R.id.vp_reg);
        // Swiping is turned off, so pages change only through setCurrentItem calls in goToNextStep
        // and the registration success callback.
        viewPager.setCanScroll(false);
        pagerAdapter = new ViewPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);

    }


    /**
     * Page order must match step order: 0 verify, 1 password, 2 info, 3 finish. The password step
     * relies on this when it looks up the info page with pages.get(currentStep).
     */
    private void buildPages() {
        addVerifyPage();

        addPasswordPage();

        addInfoPage();

        addFinishPage();
        pagerAdapter.notifyDataSetChanged();
    }

    private void addVerifyPage() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_reg_verify,
                null);

        final EditText phoneInput = (EditText) view.findViewById(R.id.et_verify_phone);
        // Kept as a field, while the phone input stays a local captured by the listeners.
        codeInput = (EditText) view.findViewById(R.id.et_verify_code);
        final TextView codeButton = (TextView) view.findViewById(R.id.tv_verify_get_code);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like every click handler here, it does nothing unless AppUtils.tryAcquireClick
                // returns true.
                if (!AppUtils.tryAcquireClick())
                    return;

                // The typed phone is sent as it is; format checks happen only on the next-step
                // button.
                requestVerifyCode(phoneInput.getText().toString());

                codeButton.setTextColor(getResources().getColor(R.color.dark_gray));
                codeButton.setClickable(false);
                try {
                    // Counts down 60000 ms in 1000 ms ticks. For example, a tick with 59400 ms
                    // left shows 59 in the wait text, because integer division drops the
                    // remainder.
                    countDownTimer = new CountDownTimer(60000, 1000) {
                        /**
                         * 当计时完成时调用的回调方法
                         */
                        @Override
                        public void onFinish() {
                            // Fragment getString and getResources throw IllegalStateException when
                            // the fragment is detached. The catch keeps a late timer callback from
                            // crashing.
                            try {
                                codeButton.setText(R.string.str_reg_verify_get);
                                codeButton.setTextColor(getResources().getColor(R.color
                                        .nav_orange_color));
                                codeButton.setClickable(true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        /**
                         * 计时中，每次当计时间隔时间到后调用的回调方法
                         *
                         * @param millisUntilFinished 剩余的时钟时间
                         */
                        @Override
                        public void onTick(long millisUntilFinished) {
                            try {
                                String content = getString(R.string.str_reg_verify_wait);
                                codeButton.setText(String.format(content, millisUntilFinished /
                                        1000));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        final Button button = (Button) view.findViewById(R.id.btn_reg_next_step);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//下一步
                if (!AppUtils.tryAcquireClick())
                    return;

                // The phone field is stored before it is checked. Later steps use this value only
                // after the check below has passed.
                phone = phoneInput.getText().toString();
                String code = codeInput.getText().toString();
                if (phone.equals("") || !AppUtils.isValidPhone(phone)) {
                    Toast.makeText(getActivity(), R.string.MOBILE_INVALID, Toast
                            .LENGTH_SHORT).show();
                    return;
                }
                // The step advances only when NavigationHelper.consumeMatchingToken returns true
                // for the phone and the typed code.
                if (NavigationHelper.consumeMatchingToken(phone, code))
                    goToNextStep();
                else
                    Toast.makeText(getActivity(), R.string.VERIFY_CODE_ERROR, Toast.LENGTH_SHORT)
                            .show();
            }
        });

        //注册协议
        TextView protocol = (TextView) view.findViewById(R.id.tv_reg_protocol);
        protocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick())
                    return;

                Intent registerRule = new Intent(getActivity(), ServiceAgreeActivity.class);
                startActivity(registerRule);
            }
        });
        //隐私条款
        TextView privacy = (TextView) view.findViewById(R.id.tv_reg_privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick())
                    return;

                Intent privacyRule = new Intent(getActivity(), PrivacyActivity.class);
                startActivity(privacyRule);
            }
        });
        //是否同意 协议和隐私
        CheckBox agree = (CheckBox) view.findViewById(R.id.cb_reg_agree);
        // The next-step button is enabled only while the agreement box is checked.
        agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }
        });


        pages.add(view);
    }

    private void addPasswordPage() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_reg_pwd,
                null);
        final EditText pwd = (EditText) view.findViewById(R.id.et_reg_pwd_set);
        final EditText confirm = (EditText) view.findViewById(R.id.et_reg_pwd_confirm);
        Button button = (Button) view.findViewById(R.id.btn_reg_next_step);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick())
                    return;

                // Both fields must be filled and equal before the password is stored. An empty
                // field or a mismatch each shows its own toast and stays on this page.
                if (pwd.getText().toString().equals("") || confirm.getText().toString().equals
                        ("")) {
                    Toast.makeText(getActivity(), R.string.str_null_pwd, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                if (!pwd.getText().toString().equals(confirm.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.str_reg_pwd_wrong, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                password = pwd.getText().toString();
                // goToNextStep must run before the lookup below, so that currentStep points at the
                // info page and its phone field is filled with the verified number.
                goToNextStep();
                EditText tel = (EditText) pages.get(currentStep).findViewById(R.id.et_reg_info_phone);
                tel.setText(phone);
                showTipDialog(getResources().getString(R.string.str_warm_tip), getResources()
                        .getString(R.string.REGISTER_TIP));
            }
        });
        pages.add(view);
    }


    private void addInfoPage() {
        // 个人/企业信息
        final View infoView = LayoutInflater.from(getActivity()).inflate(R.layout.view_reg_info,
                null);

        final TextView areaView = (TextView) infoView.findViewById(R.id.tv_reg_info_company_area);

        //注册，填写完成信息后点击提交
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick())
                    return;
                switch (v.getId()) {
                    case R.id.btn_reg_submit:// 提交信息
                        EditText name = (EditText) infoView.findViewById(R.id.et_reg_info_name);
                        EditText company = (EditText) infoView.findViewById(R.id
                                .et_reg_info_company);
                        EditText mainBusiness = (EditText) infoView.findViewById(R.id
                                .et_reg_info_company_detail);
                        EditText tel = (EditText) infoView.findViewById(R.id.et_reg_info_phone);

                        String nameString = name.getText().toString();
                        String companyString = company.getText().toString();
                        String areaString = areaView.getText().toString();
                        String mainBusinessString = mainBusiness.getText().toString();
                        String telString = tel.getText().toString();

                        // All five text fields must be non-empty, and then at least one product
                        // and one major must be selected. Each failed check shows a toast and
                        // breaks out without sending.
                        if (nameString.equals("") || companyString.equals("") || areaString
                                .equals("") || mainBusinessString.equals("") || telString.equals
                                ("")) {
                            Toast.makeText(getActivity(), R.string.PERSON_INFO_LIMIT, Toast
                                    .LENGTH_SHORT).show();
                            break;
                        }

                        if (selectedProducts.size() == 0) {
                            Toast.makeText(getActivity(), R.string.SURVEY_TIP1, Toast
                                    .LENGTH_SHORT).show();
                            break;
                        }
                        if (selectedMajors.size() == 0) {
                            Toast.makeText(getActivity(), R.string.SURVEY_TIP2, Toast
                                    .LENGTH_SHORT).show();
                            break;
                        }

                        // 注册成功后在回调中进入下一步
                        submitRegistration(nameString, telString, companyString, areaString + " "
                                + mainBusinessString, selectedProducts, selectedMajors);
                        break;

                    case R.id.tv_reg_info_company_area:
                        new AddressPicker(getActivity(), (TextView) v).build().showPopup();
                        break;
                }

            }
        };

        areaView.setOnClickListener(onClickListener);
        // The picker also opens when the area field gains focus, not only when it is clicked.
        areaView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    new AddressPicker(getActivity(), (TextView) v).build().showPopup();
            }
        });

        View submit = infoView.findViewById(R.id.btn_reg_submit);
        submit.setOnClickListener(onClickListener);
        pages.add(infoView);

        ViewGroup rl_products_content = (ViewGroup) infoView.findViewById(R.id
                .rl_survey_products_content);
        ViewGroup rl_major_content = (ViewGroup) infoView.findViewById(R.id
                .rl_survey_major_content);
        // Builds check-box controls from the category lists loaded earlier. This is why buildPages
        // has to wait for the category response.
        CustomCheckBox cb = new CustomCheckBox(getContext());
        cb.setCheckBoxs(productCategories);
        selectedProducts = cb.getSelectedBoxContents();
        rl_products_content.addView(cb);
        CustomCheckBox cb1 = new CustomCheckBox(getContext());
        cb1.setCheckBoxs(majorCategories);
        selectedMajors = cb1.getSelectedBoxContents();
        rl_major_content.addView(cb1);
    }


    private void addFinishPage() {
        // 注册完成页面
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_reg_finish,
                null);

        // A tap anywhere on the finish page shows LoginFragment through showFragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick())
                    return;

                ((BaseFragmentActivity) getActivity()).showFragment(LoginFragment.class);
            }
        });
        pages.add(view);
    }

    /**
     * 进入下一步
     */
    private void goToNextStep() {
        // Moves the pager to the next page and refreshes the step bar. The caller must not go past
        // the last page, because stepIcons has only four entries.
        currentStep++;
        viewPager.setCurrentItem(currentStep);
        updateStepHighlight(currentStep);
    }

    /**
     * 初始化view pager 的标题
     */
    private void initStepBar() {
        // Both lists come from Arrays.asList, so they are fixed size.
        stepNames = Arrays.asList(getResources().getStringArray(R.array.str_reg_step));
        stepIcons = Arrays
                .asList(R.mipmap.icon_register_step_one, R.mipmap.icon_register_step_two,
                        R.mipmap.icon_register_step_three, R.mipmap.icon_register_step_four);
        stepTitles = new UITextView[stepNames.size()];
        UILinearLayout linearLayout = (UILinearLayout) findChildView(R.id.ll_register_step_title);

        // Builds four equal-weight titles across the row. Only the first one starts highlighted,
        // to match step 0.
        for (int i = 0; i < 4; i++) {
            UITextView stepTitle = new UITextView(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams
                            .WRAP_CONTENT);
            layoutParams.weight = 1f;
            stepTitle.setLayoutParams(layoutParams);

            stepTitle.setText(stepNames.get(i));
            stepTitle.setTextColor(getResources().getColor(i == 0 ? R.color.semibold_color : R
                    .color.ca_gray_color));
            stepTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale("x28"));
            stepTitle.setGravity(Gravity.CENTER);
            linearLayout.addView(stepTitle);
            stepTitles[i] = stepTitle;
        }

        stepBackground = (UIView) findChildView(R.id.iv_register_step_bg);
        // Starts on the first step icon, in line with currentStep being 0.
        stepBackground.setBackground(getResources().getDrawable(R.mipmap.icon_register_step_one));

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // inflateView must run first, because initViewPager and initStepBar look up child views in
        // the root it creates. buildPages, run later from the category callback, needs the
        // viewPager and pagerAdapter set by initViewPager.
        inflateView(R.layout.fragment_register);
        loadCategories();
        initViewPager();
        initStepBar();
        return getRootView();
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops ticks from updating a view that has been destroyed.
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Uses each page view itself as the item key. instantiateItem adds the stored view and returns
     * it, isViewFromObject compares by identity, and destroyItem removes the view.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        List<View> pages;

        public ViewPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public int getCount() {
            // Returns 0 until buildPages has appended the pages.
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
