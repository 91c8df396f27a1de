/*
 * A ListView that sizes itself from a UIAttr created in its constructor. After inflation, UIAttr
 * is given the view to update its children's layout attributes. When measuring, UIAttr can first
 * force an exact width or height. ListView then measures. If the result goes over UIAttr's maximum
 * size, it measures again with an exact cap.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import cn.bribetec.base.ui.itf.IUIAttr;

public class UIListView extends ListView implements IUIAttr {
	private UIAttr uiAttr;

	public UIListView(Context context) {
		super(context);
		uiAttr = UIAttr.initViewAttrs(context, this, null);
	}

	public UIListView(Context context, AttributeSet attrs) {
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
		// The fixed size from UIAttr replaces the parent's specs only while layoutInited() reports
		// false. After that, the specs passed in are used as they are.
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
		// A maximum of zero or less means no cap. For example, maxWidth 300 with a measured width
		// of 420 forces a second pass with EXACTLY 300. A measured width of 250 keeps the first
		// result.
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
