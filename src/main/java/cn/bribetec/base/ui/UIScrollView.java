/*
 * A ScrollView that sizes itself from a UIAttr, the same way as the other UI widgets in this
 * package. It also tracks whether its content is scrolled to the bottom. Each scroll change first
 * recomputes that flag and then calls the optional listener, so the listener can read
 * isScrollEnd() for the new position.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.bribetec.base.ui.itf.IUIAttr;
import cn.bribetec.base.ui.itf.UIScrollViewListener;

public class UIScrollView extends ScrollView implements IUIAttr {
    private UIAttr uiAttr;
    private UIScrollViewListener scrollListener;
    /**
     * Stays false until the first scroll change, because only onScrollChanged sets it.
     */
    private boolean scrollEnd;
    
    public UIScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        uiAttr = UIAttr.initViewAttrs(context, this, attrs);
    }

    public UIScrollView(Context context) {
        super(context);
        uiAttr = UIAttr.initViewAttrs(context, this, null);
    }

    public UIAttr getUIAttr() {
		return uiAttr;
	}

    /** 滚动到底部 */
    public boolean isScrollEnd(){
        return scrollEnd;
    }

	@Override
	protected void onFinishInflate() {
		// Runs after the child is inflated, so UIAttr can update the layout attributes of that
		// content.
		super.onFinishInflate();
		//更新子View的布局attr
		uiAttr.updateChildrenLayoutAttrs(this);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed width or height from UIAttr replaces the incoming spec only while layoutInited()
        // is false.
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
        // A positive maximum smaller than the measured size triggers one more measure pass with
        // that maximum as an exact size. For example, maxHeight 600 against a measured 900 gives
        // EXACTLY 600.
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

    
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // True once the visible bottom reaches the scroll range. For example, height 800 at y 1200
        // with a range of 2000 gives 2000 >= 2000.
        scrollEnd = (this.getHeight() + y >= this.computeVerticalScrollRange());
        if(scrollListener != null){
            scrollListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    /** 设置滚动监听 */
	public void setScrollListener(UIScrollViewListener listener){
		// Only one listener is kept. A later call replaces it, and null stops the notifications.
		scrollListener = listener;
	}
}
