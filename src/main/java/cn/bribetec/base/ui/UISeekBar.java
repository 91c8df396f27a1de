/*
 * A SeekBar whose size comes from a UIAttr built in its constructor. When measuring, UIAttr can
 * first force an exact width or height. SeekBar then measures, and a second pass caps any
 * dimension that goes over UIAttr's maximum.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import cn.bribetec.base.ui.itf.IUIAttr;

public class UISeekBar extends SeekBar implements IUIAttr {
	private UIAttr uiAttr;
	public UISeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		uiAttr = UIAttr.initViewAttrs(context, this, attrs);
	}
	public UISeekBar(Context context) {
		super(context);
		uiAttr = UIAttr.initViewAttrs(context, this, null);
	}
	public UIAttr getUIAttr() {
		return uiAttr;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// UIAttr's fixed size overrides the parent's spec only until layoutInited() reports true.
		if(!uiAttr.layoutInited()){
			uiAttr.updateViewLayoutAttrs(this);
			if(uiAttr.getWidth() > 0){//具体宽度值
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(uiAttr.getWidth(),MeasureSpec.EXACTLY);
			}
			if(uiAttr.getHeight() > 0){//具体高度值
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(uiAttr.getHeight(),MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//若父容器(ViewGroup)未能对子View定义正确的MeasureSpec，则重新尝试子View的MeasureSpec
		boolean remeasure = false;
		int maxWidth = uiAttr.getMaxWidth();//最大宽度
		int maxHeight = uiAttr.getMaxHeight();//最大高度
		// Only a positive maximum caps the size. For example, maxWidth 400 against a measured 520
		// remeasures at EXACTLY 400. A dimension within its maximum keeps the spec it already had.
		if(maxWidth > 0 && maxWidth < getMeasuredWidth()){
			remeasure = true;
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,MeasureSpec.EXACTLY);
		}
		if(maxHeight > 0 && maxHeight < getMeasuredHeight()){
			remeasure = true;
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
		}
		if(remeasure){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
