/*
 * Shows a message with a title and two buttons, each of which closes the dialog and then reports
 * which side was pressed. The setters return this so text and alignment can be chained after
 * construction, and each writes straight into the inflated views.
 */
package cn.bribetec.mby.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.bribetec.mby.R;

/**
 * 提示框
 */
public class TipDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private OnTipButtonListener listener;

    /**
     * The listener may be null; the buttons then only dismiss the dialog.
     */
    public TipDialog(Context context, int theme, OnTipButtonListener listener) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        setContentView(view);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
    }

    /**
     * 提示内容左对齐
     */
    public TipDialog alignLeft() {
        ((TextView) findViewById(R.id.tv_tip)).setGravity(Gravity.LEFT);
        return this;
    }

    /**
     * 设置提示标题
     */
    public TipDialog setTitle(String title) {
        ((TextView) findViewById(R.id.btn_tip_title)).setText(title);
        // This overloads Dialog.setTitle(CharSequence): a String argument lands here and fills
        // btn_tip_title, not the window title.
        return this;
    }

    /**
     * alignLeft and alignCenter set the gravity of the same tv_tip, so whichever runs last decides
     * the alignment.
     */
    public TipDialog alignCenter() {
        ((TextView) findViewById(R.id.tv_tip)).setGravity(Gravity.CENTER);
        return this;
    }

    public TipDialog setMessage(String msg) {
        ((TextView) findViewById(R.id.tv_tip)).setText(msg);
        return this;
    }

    /**
     * 设置左按钮的文字
     */
    public TipDialog setLeftText(String text) {
        ((Button) findViewById(R.id.btn_left)).setText(text);
        return this;
    }

    public TipDialog setRightText(String text) {
        ((Button) findViewById(R.id.btn_right)).setText(text);
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // In both branches the dialog is dismissed before the listener is called.
            case R.id.btn_left:
                dismiss();
                if (listener != null)
                    listener.onLeftClick();
                break;
            case R.id.btn_right:
                dismiss();
                if (listener != null)
                    listener.onRightClick();
                break;
        }
    }

    /**
     * onLeftClick answers btn_left and onRightClick answers btn_right; both arrive after dismiss.
     */
    public interface OnTipButtonListener {
        void onLeftClick();

        void onRightClick();
    }
}
