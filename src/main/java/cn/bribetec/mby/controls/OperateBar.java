/*
 * A bottom operation bar inflated from operate_bar with a select-all checkbox and two pairs of
 * views whose visibility toggleVisibility swaps. status alternates between 0 and 1 on each toggle
 * and decides which pair is shown; callers read it with getStatus. Clicks on the checkbox are
 * forwarded to an OnSelectedAllListener, with the bar itself as the view and the checkbox's new
 * checked state.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;

public class OperateBar extends UIRelativeLayout {

    public CheckBox selectAllBox;
    public View define1View;
    public TextView define1Text;
    public TextView rightFirstView;
    public TextView define2Button;
    public TextView rightSecondView;

    private int status = 0;
    private OnSelectedAllListener selectedAllListener = null;

    public interface OnSelectedAllListener {
        void onSelectedAllChanged(View view, boolean checked);
    }

    public OperateBar(Context context) {
        super(context);
        initView(context);
    }

    public OperateBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.operate_bar, this, true);

        selectAllBox = (CheckBox) findViewById(R.id.cb_all_selected);
        define1View = findViewById(R.id.view_opb_define1);
        define1Text = (TextView) findViewById(R.id.tv_opb_define1_up);
        rightFirstView = (TextView) findViewById(R.id.tv_opb_right_1st);
        define2Button = (TextView) findViewById(R.id.btn_opb_define2);
        rightSecondView = (TextView) findViewById(R.id.tv_opb_right_2nd);

        // An OnClickListener rather than an OnCheckedChangeListener, so setAllSelectChecked
        // updates the box without notifying the listener; only user clicks notify it.
        selectAllBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != selectedAllListener) {
                    // By the time onClick runs the box has already toggled, so isChecked gives the
                    // new state.
                    if (selectAllBox.isChecked()) {
                        selectedAllListener.onSelectedAllChanged(OperateBar.this, true);
                    } else {
                        selectedAllListener.onSelectedAllChanged(OperateBar.this, false);
                    }
                }
            }
        });


        // 扩展点击区域
        AppUtils.expandTouchArea(selectAllBox, new Rect(50, 100, 100, 50));
    }

    /**
     * 切换可视状态
     * @param isDefine1Vis 是否同时切换define1组件
     * @param isDefine2Vis 是否同时切换define2组件
     */
    public void toggleVisibility(boolean isDefine1Vis, boolean isDefine2Vis) {
        status = (status + 1) % 2;
        // 0 and 4 are View.VISIBLE and View.INVISIBLE. Status 1, reached on the first call, hides
        // rightFirstView and shows rightSecondView, and status 0 does the reverse; INVISIBLE keeps
        // their space in the layout.
        int define1Vis = 0, define2Vis = status == 0 ? 4 : 0;
        if (status != 0) {
            define1Vis = 4;
        }

        // rightFirstView and rightSecondView always follow status, but define1View and
        // define2Button change only when their flag is true and otherwise keep their last
        // visibility.
        if (isDefine1Vis) {
            define1View.setVisibility(define1Vis);
        }
        rightFirstView.setVisibility(define1Vis);
        if (isDefine2Vis) {
            define2Button.setVisibility(define2Vis);
        }
        rightSecondView.setVisibility(define2Vis);
    }

    public int getStatus() {
        return status;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setAllSelectChecked(boolean check) {
        selectAllBox.setChecked(check);
    }

    public void setOnSelectedAllListener(OnSelectedAllListener listener) {
        selectedAllListener = listener;
    }
}
