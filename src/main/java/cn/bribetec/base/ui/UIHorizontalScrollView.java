/*
 * Horizontal scroll container sized through UIAttr that also tracks whether it has reached the
 * right end. Each scroll change recomputes that flag before the optional listener is called, so a
 * listener calling isScrollEnd sees the current state. After inflation it writes direct UIAttr
 * children's layout values. Its measure forces the scaled size on the first pass that has layout
 * params and caps the result at the scaled maximum.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import cn.bribetec.base.ui.itf.IUIAttr;
import cn.bribetec.base.ui.itf.UIScrollViewListener;

public class UIHorizontalScrollView extends HorizontalScrollView implements IUIAttr
{
	/**
	 * False until the first scroll change, even if the content already fits.
	 */
	private boolean scrollEnd;
	private UIAttr uiAttr;
	private UIScrollViewListener scrollListener;

	public UIHorizontalScrollView(Context context) {
		super(context);
		this.uiAttr = UIAttr.initViewAttrs(context,this,null);
	}
	
	public UIHorizontalScrollView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.uiAttr = UIAttr.initViewAttrs(context,this,attrs);
	}

	@Override
	public UIAttr getUIAttr() {
		return uiAttr;
	}
	
	public boolean isScrollEnd() {
		return scrollEnd;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children are attached by now, so their UIAttr can fill in their layout params.
		uiAttr.updateChildrenLayoutAttrs(this);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		if (!uiAttr.layoutInited()) {
			uiAttr.updateViewLayoutAttrs(this);
			if (uiAttr.getWidth() > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(uiAttr.getWidth(),MeasureSpec.EXACTLY);
			}
			if (uiAttr.getHeight() > 0) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(uiAttr.getHeight(),MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		int maxWidth = uiAttr.getMaxWidth();
		int maxHeight = uiAttr.getMaxHeight();
		boolean changed = false;
		if (maxWidth > 0 && maxWidth < getMeasuredWidth()) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,MeasureSpec.EXACTLY);
			changed = true;
		}
		if (maxHeight > 0 && maxHeight < getMeasuredHeight()) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,MeasureSpec.EXACTLY);
			changed = true;
		}
		if (changed) {
			super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		}
	}
	
	@Override
	protected void onScrollChanged(int left,int top,int oldLeft,int oldTop) {
		super.onScrollChanged(left,top,oldLeft,oldTop);
		// The visible width plus the left offset reaching the total scroll range means the right
		// edge is shown: a 400 px wide view with a range of 1000 reaches the end at left 600.
		scrollEnd = getWidth() + left >= computeHorizontalScrollRange();
		if (scrollListener != null) {
			scrollListener.onScrollChanged(this,left,top,oldLeft,oldTop);
		}
	}
	
	/**
	 * Replaces any earlier listener; null stops notifications.
	 */
	public void setScrollListener(UIScrollViewListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	
}
