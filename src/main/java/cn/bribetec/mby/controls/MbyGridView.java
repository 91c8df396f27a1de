/*
 * A GridView that measures its height to fit every row, instead of a bounded, scrolling viewport.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MbyGridView extends GridView {

    public MbyGridView(Context context) {
        super(context);
    }

    public MbyGridView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
    }

    public MbyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold beside its two mode
        // bits. AT_MOST with that size lets the grid report its full content height, while the
        // width spec passes through unchanged.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
