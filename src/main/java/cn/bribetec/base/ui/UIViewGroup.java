/*
 * An abstract ViewGroup base that sizes itself from a UIAttr and leaves the placement of children
 * to subclasses. After inflation, UIAttr updates the layout attributes of the inflated children.
 * Measuring may first force a fixed width or height from UIAttr. It then measures, and measures
 * again with an exact cap when a dimension goes over UIAttr's maximum.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import cn.bribetec.base.ui.itf.IUIAttr;

public abstract class UIViewGroup extends ViewGroup implements IUIAttr {
	private UIAttr uiAttr;

	public UIViewGroup(Context context) {
		super(context);
		uiAttr = UIAttr.initViewAttrs(context, this, null);
	}

	public UIViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		uiAttr = UIAttr.initViewAttrs(context, this, attrs);
	}

	public UIAttr getUIAttr() {
		return uiAttr;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		//更新子View的布局attr
		uiAttr.updateChildrenLayoutAttrs(this);
	}

	/**
	 * Declared abstract again so that each concrete subclass must place its own children.
	 */
	@Override
	protected abstract void onLayout(boolean changed, int l, int t, int r,int b);

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The fixed width or height from UIAttr replaces the parent's spec only while
		// layoutInited() is false.
		if(!uiAttr.layoutInited()){
			uiAttr.updateViewLayoutAttrs(this);
			if(uiAttr.getWidth() > 0){//具体宽度值
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(uiAttr.getWidth(),MeasureSpec.EXACTLY);
			}
			if(uiAttr.getHeight() > 0){//具体高度值
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(uiAttr.getHeight(),MeasureSpec.EXACTLY);
			}
		}
		// Subclasses that override onMeasure and skip this method also lose the fixed-size and
		// maximum-size handling.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//若父容器(ViewGroup)未能对子View定义正确的MeasureSpec，则重新尝试子View的MeasureSpec
		boolean remeasure = false;
		int maxWidth = uiAttr.getMaxWidth();//最大宽度
		int maxHeight = uiAttr.getMaxHeight();//最大高度
		// For example, maxWidth 320 with a measured width of 480 triggers one more pass at EXACTLY
		// 320. A maximum of zero or less means no cap.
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
