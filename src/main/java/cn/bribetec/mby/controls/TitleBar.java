/*
 * Builds a title bar from the title_bar layout and configures its title, left button and right
 * toggle button from custom XML attributes. On KitKat and later, a spacer the height of the system
 * status bar sits above it. With attributes, initView must run before parseAttributes, because
 * parsing finds the title and buttons inside the inflated layout by id. Clicks on either button
 * pass through onClick to one TitleBarClickListener, which also receives the toggle's checked
 * state for the right button. The public setters change the same child views after construction.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;

public class TitleBar extends UIRelativeLayout implements View.OnClickListener {

    /**
     * Receives the bar's button clicks. For the right button, isOn is the toggle's checked state
     * after the tap.
     */
    public interface TitleBarClickListener {
        public void onLeftClick(View view);
        public void onRightClick(View view, boolean isOn);
    }

    private View titleBarView;
    private View statusBarView;
    private TextView titleView;
    private Button leftButton;
    private ToggleButton rightButton;

    private TitleBarClickListener clickListener;

    //定义一个Map数组保存Visibility枚举值
    private final static int visibilityMap[] = {View.VISIBLE, View.INVISIBLE, View.GONE};

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        parseAttributes(attrs);
    }

    public TitleBar(Context context) {
        super(context);
    }

    /**
     * Expects 0, 1 or 2 as an index into visibilityMap. For example, the attribute default 0 maps
     * to VISIBLE.
     */
    private void applyVisibility(View view, int visibility){
        switch (visibilityMap[visibility]) {
            case View.VISIBLE:
                view.setVisibility(View.VISIBLE);
                break;
            case View.INVISIBLE:
                view.setVisibility(View.INVISIBLE);
                break;
            case View.GONE:
                view.setVisibility(View.GONE);
                break;
        }
    }

    private void parseAttributes(AttributeSet attrs) {
        titleView = findViewById(R.id.tv_tb_title);
        int resId;
        // getAttributeValue returns the raw attribute string, and a resource reference comes back
        // as '@' followed by the numeric id. Stripping '@' and parsing therefore gives the id to
        // set; any other value is used as literal text.
        String value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "tbTitle");
        if (value != null) {
            if (value.startsWith("@")) {
                resId = Integer.parseInt(value.replace("@", ""));
                titleView.setText(resId);
            } else {
                titleView.setText(value);
            }
        }

        leftButton = findViewById(R.id.btn_tb_left);
        value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "tblBackground");
        if (value != null) {
            // The background attribute is always treated as a reference: only '@' is stripped
            // before parsing.
            resId = Integer.parseInt(value.replace("@", ""));
            leftButton.setBackgroundResource(resId);
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "tblText");
        if (value != null) {
            if (value.startsWith("@")) {
                resId = Integer.parseInt(value.replace("@", ""));
                leftButton.setText(resId);
            } else {
                leftButton.setText(value);
            }
        }

        int visibility;
        // A missing attribute yields 0, so the left button stays visible.
        visibility = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "tblVisibility", 0);
        applyVisibility(leftButton, visibility);

        rightButton = findViewById(R.id.tbtn_tb_right);
        value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "tbrBackground");
        if (value != null) {
            resId = Integer.parseInt(value.replace("@", ""));
            rightButton.setBackgroundResource(resId);
        }

        String value2;
        // tbrText1 is the initial label and the off text, and tbrText2 is the on text. Without
        // tbrText2, both states show tbrText1. Without tbrText1, no text is set and tbrText2 is
        // ignored.
        value2 = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "tbrText1");
        value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "tbrText2");
        if (value2 != null) {
            if (value2.startsWith("@")) {
                resId = Integer.parseInt(value2.replace("@", ""));
                value2 = getResources().getString(resId);
            }
            rightButton.setText(value2);
            rightButton.setTextOff(value2);

            if (value != null) {
                if (value.startsWith("@")) {
                    resId = Integer.parseInt(value.replace("@", ""));
                    value = getResources().getString(resId);
                }
                rightButton.setTextOn(value);
            } else {
                rightButton.setTextOn(value2);
            }
        }
        visibility = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "tbrVisibility", 0);
        applyVisibility(rightButton, visibility);

        //添加onClick EventListener
        leftButton.setOnClickListener(this);
        // Listeners are attached only after both buttons have been found, and both route into
        // onClick, which tells them apart by view id.
        rightButton.setOnClickListener(this);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with this view as parent but not attached, so it gets RelativeLayout layout
        // params, which the BELOW rule below casts to.
        final View view = inflater.inflate(R.layout.title_bar, this, false);
        view.setId(R.id.id_title_bar);
        titleBarView = view;

        // The spacer is added before the title layout and linked to it through id_status_bar.
        // Below KitKat, statusBarView stays null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            View sbView = new View(context);
            statusBarView = sbView;

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(context));
            sbView.setBackgroundColor(getResources().getColor(R.color.white));
            sbView.setId(R.id.id_status_bar);
            addView(sbView, lp);

            ((RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_status_bar);
        }

        addView(view);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension. If no such resource is found, the
        // id is 0 and the method returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public View getLeftView() {
        return leftButton;
    }

    public View getRightView() {
        return rightButton;
    }

    /**
     * Finds the inflated layout by the id set in initView, so this is the same view as
     * titleBarView.
     */
    public View getTitleBar(){
        return findViewById(R.id.id_title_bar);
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    public void onClick(View view) {
        // Returns without notifying the listener when AppUtils.tryAcquireClick() returns false.
        if(!AppUtils.tryAcquireClick())
            return;

        switch (view.getId()) {
            case R.id.btn_tb_left:
                if (clickListener != null)
                    clickListener.onLeftClick(view);
                break;
            case R.id.tbtn_tb_right:
                if (clickListener != null) {
                    // A ToggleButton flips its checked state before its click listener runs, so
                    // this is the state after the tap.
                    boolean isOn = ((ToggleButton) view).isChecked();
                    clickListener.onRightClick(view, isOn);
                }
                break;
        }
    }

    public void setBackDrawable(int resId) {
        this.titleBarView.setBackgroundResource(resId);
    }

    /**
     * Clears the text so only the drawable shows on the left button.
     */
    public void setLeftDrawable(int resId) {
        leftButton.setBackgroundResource(resId);
        leftButton.setText("");
    }

    public void setLeftText(int resId) {
        leftButton.setText(resId);
    }

    public void setLeftVisibility(int visibility) {
        leftButton.setVisibility(visibility);
    }

    public void setOnTitleBarClickListener(TitleBarClickListener l) {
        clickListener = l;
    }

    /**
     * Clears all three texts, because a ToggleButton replaces its text with textOn or textOff
     * whenever its checked state changes.
     */
    public void setRightDrawable(int resId) {
        rightButton.setBackgroundResource(resId);
        rightButton.setText("");
        rightButton.setTextOff("");
        rightButton.setTextOn("");
    }

    /**
     * Sets one string for both states so the label stays the same when the button is toggled.
     */
    public void setRightText(int resId) {
        rightButton.setText(resId);
        rightButton.setTextOff(getResources().getString(resId));
        rightButton.setTextOn(getResources().getString(resId));
    }

    public void setRightVisibility(int visibility) {
        rightButton.setVisibility(visibility);
    }

    /**
     * Uses the same version check as initView, the only place statusBarView is created.
     */
    public void setStatusBarDrawable(int resId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarView.setBackgroundResource(resId);
        }
    }

    public void setTitle(int resId) {
        this.titleView.setText(resId);
    }

    public void setTitle(CharSequence title) {
        this.titleView.setText(title);
    }
}
