/*
 * A TextView that sizes itself from a UIAttr built from its constructor attributes. When
 * measuring, it may first apply a fixed width or height from UIAttr. TextView then measures, and
 * the view is measured again with an exact cap if it comes out larger than UIAttr's maximum.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.bribetec.base.ui.itf.IUIAttr;

public class UITextView extends TextView implements IUIAttr {
	private UIAttr uiAttr;

	public UITextView(Context context) {
		super(context);
		uiAttr = UIAttr.initViewAttrs(context, this, null);
	}

	public UITextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		uiAttr = UIAttr.initViewAttrs(context, this, attrs);
	}

	public UIAttr getUIAttr() {
		return uiAttr;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The fixed size is applied only while UIAttr has not marked its layout as initialised.
		// After that, the parent's specs pass through unchanged.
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
		// A long text can measure wider than maxWidth. For example, maxWidth 200 against a
		// measured 350 causes a second pass at EXACTLY 200. A maximum of 0 leaves the width
		// uncapped.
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
