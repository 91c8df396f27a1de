/*
 * Button sized through UIAttr. On its first measure after it has layout params, it pushes the
 * scaled width, height and margins into them and measures at exactly that size. Every measure then
 * caps the result at the scaled maximum by measuring a second time.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import cn.bribetec.base.ui.itf.IUIAttr;

public class UIButton extends Button implements IUIAttr
{
	private UIAttr uiAttr;

	public UIButton(Context context) {
		super(context);
		this.uiAttr = UIAttr.initViewAttrs(context,this,null);
	}
	
	public UIButton(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.uiAttr = UIAttr.initViewAttrs(context,this,attrs);
	}

	@Override
	public UIAttr getUIAttr() {
		return uiAttr;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		// Runs only once, since the layout params hold the values after that.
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
		// Example: maxWidth 300 with a measured width of 400 triggers a second pass at exactly
		// 300, while a measured 250 is left alone.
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
