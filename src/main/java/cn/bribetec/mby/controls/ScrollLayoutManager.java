/*
 * Extends VirtualLayoutManager with a flag that gates vertical scrolling; the shorter constructors
 * default to a vertical, non-reversed layout.
 */
package cn.bribetec.mby.controls;

import android.content.Context;

import com.alibaba.android.vlayout.VirtualLayoutManager;

public class ScrollLayoutManager extends VirtualLayoutManager {
    private boolean scrollEnabled = true;

    public ScrollLayoutManager(Context context) {
        this(context, VERTICAL);
    }

    public ScrollLayoutManager(Context context, int orientation) {
        this(context, orientation, false);
    }

    public ScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollVertically() {
        // Vertical scrolling is allowed only while scrollEnabled is true and the base manager also
        // allows it.
        return scrollEnabled && super.canScrollVertically();
    }
}
