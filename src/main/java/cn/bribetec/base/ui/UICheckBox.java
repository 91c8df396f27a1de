/*
 * Check box sized through UIAttr. The first measure that finds layout params writes the scaled
 * size and margins into them and forces an exact spec. Each measure after the first pass caps the
 * size at the scaled maximum by measuring again.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import cn.bribetec.base.ui.itf.IUIAttr;

public class UICheckBox extends CheckBox implements IUIAttr
{
	private UIAttr uiAttr;

	public UICheckBox(Context context) {
		super(context);
		this.uiAttr = UIAttr.initViewAttrs(context,this,null);
	}
	
	public UICheckBox(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.uiAttr = UIAttr.initViewAttrs(context,this,attrs);
	}

	@Override
	public UIAttr getUIAttr() {
		return uiAttr;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		// Skipped once layout params have been filled, so later measures use the params as laid
		// out.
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
		// A second measure is needed because the first one already stored the oversized result.
		if (changed) {
			super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		}
	}
}
