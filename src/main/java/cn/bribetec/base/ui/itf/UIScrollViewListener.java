/*
 * Callback that receives a scrolled view along with its new and previous scroll offsets.
 */
package cn.bribetec.base.ui.itf;

import android.view.View;

public interface UIScrollViewListener {

	void onScrollChanged(View scrollView, int x, int y, int oldX, int oldY);

}
