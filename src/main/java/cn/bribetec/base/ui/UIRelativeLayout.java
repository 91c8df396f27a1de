/*
 * A RelativeLayout whose size is driven by a UIAttr built from its constructor attributes.
 * UIAttr.updateChildrenLayoutAttrs runs once inflation has added the children. Measuring may
 * replace the parent's specs with a fixed size from UIAttr. It then lets RelativeLayout measure,
 * and measures again with an exact spec when a dimension goes over UIAttr's maximum.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.bribetec.base.ui.itf.IUIAttr;

public class UIRelativeLayout extends RelativeLayout implements IUIAttr {
	private UIAttr uiAttr;

	public UIRelativeLayout(Context context) {
		super(context);
		uiAttr = UIAttr.initViewAttrs(context, this, null);
	}

	public UIRelativeLayout(Context context, AttributeSet attrs) {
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

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The fixed-size override applies only until UIAttr reports its layout as initialised.
		// Later passes measure with the parent's specs.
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
		// Each dimension is capped on its own. If only the height is over its maximum, the second
		// pass reuses the width spec from the first pass. For example, maxHeight 500 against a
		// measured 640 remeasures at EXACTLY 500.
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
