package cn.bribetec.mby.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import cn.bribetec.mby.R;

/**
 * Bottom tab button: the icon (android:drawableTop) above the text (android:text). The selected
 * state reaches state-list drawables; the text colour follows ItemSort's highlight colours.
 */
public class ImageTextButton extends TextView {

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    /** 选中状态 */
    public void select() {
        setSelected(true);
        setTextColor(getResources().getColor(R.color.theme_color1));
    }

    /** 未选中状态 */
    public void deselect() {
        setSelected(false);
        setTextColor(getResources().getColor(R.color.dark_gray));
    }
}
