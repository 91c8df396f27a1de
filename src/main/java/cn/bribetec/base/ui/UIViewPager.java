/*
 * A ViewPager that takes size overrides and caps from a UIAttr, like the other UI widgets in this
 * package. Dragging between pages can be switched off, and short taps are reported as page clicks.
 * On touch down it records the time and position. On release, a quick tap with little movement
 * reports the current item modulo showPageCount. While scrolling is disabled, touches are neither
 * intercepted from children nor passed to ViewPager's paging.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.bribetec.base.ui.itf.IUIAttr;

public class UIViewPager extends ViewPager implements IUIAttr {
	/**
	 * Defaults to 1, so every click reports position 0 until setShowPageCount is called.
	 */
	private int showPageCount = 1;//每页显示的页数
	private boolean scrollEnabled = true;
	/**
	 * Set on ACTION_DOWN and read on ACTION_UP to decide whether the gesture was a tap.
	 */
	private long touchDownTime;
	private float touchDownX,touchDownY;
	private OnPageClickedListener pageClickedListener = null;
	private UIAttr uiAttr;

	public UIViewPager(Context context) {
		super(context);
		uiAttr = UIAttr.initViewAttrs(context, this, null);
	}

	public UIViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		uiAttr = UIAttr.initViewAttrs(context, this, attrs);
	}

	/**是否可以滚动*/
	public boolean canScroll(){
		return scrollEnabled;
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
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false while disabled lets child views keep the touch instead of the pager
		// starting a drag.
		if(scrollEnabled){
			return super.onInterceptTouchEvent(event);
		}else{
			return false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// As in the other widgets, UIAttr's fixed size applies only until layoutInited() reports
		// true. A positive maximum below the measured size then forces an exact second pass.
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
	public boolean onTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN and ACTION_UP are examined. The tap check runs whether or not scrolling
		// is enabled.
		switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				touchDownTime = System.currentTimeMillis();
				touchDownX = ev.getX();
				touchDownY = ev.getY();
				break;
			case MotionEvent.ACTION_UP: {
				long nowTime = System.currentTimeMillis();
				// A tap needs less than 1000 ms between down and up and less than 25 px of travel.
				// For example, moving 15 px across and 20 px down is exactly 25, so no click is
				// reported.
				if(nowTime - touchDownTime < 1000){//点击事件
					float touchUpX = ev.getX();
					float touchUpY = ev.getY();
					if(Math.sqrt(Math.pow(touchUpX - touchDownX, 2) + Math.pow(touchUpY - touchDownY, 2)) < 25){
						if(pageClickedListener != null){
							// For example, with showPageCount 3, current item 7 is reported as
							// position 1.
							pageClickedListener.onPageClicked(getCurrentItem() % showPageCount);
						}
					}
				}
				break;
			}
		}
		if(scrollEnabled){
			return super.onTouchEvent(ev);
		}else{
			// Consuming the event while disabled keeps it from reaching ViewPager, so the page
			// cannot be dragged.
			return true;
		}
	}

	/**设置是否可滚动*/
	public void setCanScroll(boolean scroll){
		scrollEnabled = scroll;
	}

	/**设置点击监听*/
	public void setOnPageClickedListener(OnPageClickedListener listener){
		pageClickedListener = listener;
	}

	/**设置需要显示的Page数量
	 * @param count 每1页显示内容需要的Page数*/
	public void setShowPageCount(int count){
		// The count must be at least 1, because the clicked position is computed modulo this
		// value.
		showPageCount = count;
	}

	/**点击监听*/
	public interface OnPageClickedListener{
		public void onPageClicked(int position);
	}
}
