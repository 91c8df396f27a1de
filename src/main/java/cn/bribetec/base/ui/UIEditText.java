/*
 * Text field sized through UIAttr, with the scaled text size applied at construction. On the first
 * measure that finds layout params, it writes the scaled size and margins into them and measures
 * exactly. It remeasures whenever the result exceeds the scaled maximum.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.bribetec.base.ui.itf.IUIAttr;

public class UIEditText extends EditText implements IUIAttr
{
	private UIAttr uiAttr;

	public UIEditText(Context context) {
		super(context);
		this.uiAttr = UIAttr.initViewAttrs(context,this,null);
	}
	
	public UIEditText(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.uiAttr = UIAttr.initViewAttrs(context,this,attrs);
	}

	@Override
	public UIAttr getUIAttr() {
		return uiAttr;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		if (!uiAttr.layoutInited()) {
			// If the view has no layout params yet, this does nothing and the check repeats on the
			// next measure.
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
		// A maximum of 0 means none was given, so no cap applies.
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
