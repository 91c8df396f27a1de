package cn.bribetec.mby.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import cn.bribetec.mby.R;

/**
 * Sort/filter bar item: its text with an arrow on the right. setState(1) (popup open) shows the
 * orange up arrow, setState(2) (popup closed) the gray down arrow.
 */
public class ItemChoice extends TextView {

    public ItemChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setCompoundDrawablePadding((int) (4 * getResources().getDisplayMetrics().density));
    }

    public void setState(int state) {
        setCompoundDrawablesWithIntrinsicBounds(0, 0,
                state == 1 ? R.drawable.up_arrow_orange : R.drawable.down_arrow_gray, 0);
    }
}
