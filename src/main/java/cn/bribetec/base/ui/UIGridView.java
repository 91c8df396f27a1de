/*
 * Grid sized through UIAttr. Column width and spacing from its attributes are set at construction.
 * After inflation it applies any UIAttr children's layout values. On measure it forces the scaled
 * size once, then caps the result at the scaled maximum.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import cn.bribetec.base.ui.itf.IUIAttr;

public class UIGridView extends GridView implements IUIAttr
{
	private UIAttr uiAttr;

	public UIGridView(Context context) {
		super(context);
		this.uiAttr = UIAttr.initViewAttrs(context,this,null);
	}
	
	public UIGridView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.uiAttr = UIAttr.initViewAttrs(context,this,attrs);
	}

	@Override
	public UIAttr getUIAttr() {
		return uiAttr;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Applies layout values only to direct children that implement IUIAttr.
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
		// Example: maxHeight unset and maxWidth 500 against a measured 640 gives one more pass at
		// exactly 500 wide.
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
}
