/*
 * Turns sizes written on a fixed design canvas into device pixels and applies them to views.
 * initViewAttrs reads the widget's styled attributes and scales each part by the ratio of screen
 * size to design size, then rounds it. It applies padding, text size and grid or list spacing at
 * once. Width, height and margins are kept until updateViewLayoutAttrs writes them into the view's
 * layout params. The scale is computed once from the static context and design size, so designWH
 * or init must run before the first view is built.
 */
package cn.bribetec.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.bribetec.base.ResourceIds;
import cn.bribetec.base.ui.itf.IUIAttr;

public class UIAttr
{
	private static Context appContext;
	/**
	 * Design canvas the screen is measured against; changing it after the first getDeviceScale
	 * call has no effect because the scale is cached.
	 */
	private static int designWidth = 720,designHeight = 1280;
	private int width = 0,height = 0,maxWidth = 0,maxHeight = 0;
	/**
	 * -1 marks a margin or padding side as unset, so 0 is a real value here, unlike width and
	 * height where only values above 0 are applied.
	 */
	private int marginLeft = -1,marginTop = -1,marginRight = -1,marginBottom = -1;
	private int paddingLeft = -1,paddingTop = -1,paddingRight = -1,paddingBottom = -1;
	private float textSize = 0;
	private int horizontalSpacing = -1,verticalSpacing = -1,columnWidth = 0,itemHeight = 0;
	private static float[] deviceScale;
	/**
	 * Set once layout params have been written, so the widgets' onMeasure applies them only on the
	 * first measure that finds params.
	 */
	private boolean layoutInitialized = false;
	
	/**
	 * Positive values round half up, and any positive value below 0.5 is lifted to 1 so a tiny
	 * size never vanishes: 2.6 gives 3 and 0.3 gives 1. Negative values are truncated, so -1 stays
	 * -1 and still reads as unset.
	 */
	private static int roundToPixels(float value) {
		if (value < 0) {
			return (int)value;
		}
		final int res = (int)(0.5f+value);
		if (res != 0) {
			return res;
		}
		return value == 0 ? 0 : (value > 0 ? 1 : 0);
	}
	
	public static void designWH(Context context,int w,int h) {
		appContext = context;
		designWidth = w;
		designHeight = h;
	}
	
	public static float[] getDeviceScale() {
		// Computed on first use from the application's display metrics and cached for the process;
		// appContext must already be set here.
		if (deviceScale == null) {
			DisplayMetrics dm = appContext.getApplicationContext().getResources().getDisplayMetrics();
			// Example: a 1080x1920 screen against the default 720x1280 design gives {1.5, 1.5}.
			deviceScale = new float[] {(float)dm.widthPixels/designWidth,(float)dm.heightPixels/designHeight};
		}
		return deviceScale;
	}
	
	// "x<n>" scales by width, "y<n>" by height, a plain number by the smaller of both
	public static float getUIScale(String size) {
		float[] scale = getDeviceScale();
		float value = 1;
		try {
			// -1 lets an empty part, as in "10||5", leave that side unset after rounding.
			if (size.equals("")) {
				return -1;
			}
			if (size.startsWith("x")) {
				value = scale[0] * Integer.parseInt(size.substring(1));
			} else if (size.startsWith("y")) {
				value = scale[1] * Integer.parseInt(size.substring(1));
			} else {
				// Example on a 1080x1800 screen with the default design: the scales are 1.5 and
				// 1.40625, so "100" gives 140.625, "x100" gives 150 and "y100" gives 140.625.
				value = Math.min(scale[0],scale[1]) * Integer.parseInt(size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static void init(Context context) {
		appContext = context;
	}

	public static UIAttr initViewAttrs(Context context,View view,AttributeSet attrs) {
		// Without attributes nothing is read or applied, and the result keeps every default, so
		// the view's own XML or code values stay in force.
		if (view == null || attrs == null) {
			return new UIAttr();
		}
		
		TypedArray a = context.obtainStyledAttributes(attrs,ResourceIds.StyleableIds.appwidget);
		float[] size = {0,0};
		String data = a.getString(ResourceIds.StyleableIds.appwidget_uiSize);
		if (data != null) {
			// Parts are split on "|" and fill the array in order: width|height for sizes, and
			// left|top|right|bottom for margin and padding. Parts left out keep their defaults.
			String[] ds = data.split("\\|");
			for (int i = 0;i < ds.length;i++) {
				size[i] = getUIScale(ds[i]);
			}
		}
		float[] size2 = {0,0};
		data = a.getString(ResourceIds.StyleableIds.appwidget_uiMaxSize);
		if (data != null) {
			String[] ds = data.split("\\|");
			for (int i = 0;i < ds.length;i++) {
				size2[i] = getUIScale(ds[i]);
			}
		}
		float[] margin = {-1,-1,-1,-1};
		data = a.getString(ResourceIds.StyleableIds.appwidget_uiMargin);
		if (data != null) {
			String[] ds = data.split("\\|");
			for (int i = 0;i < ds.length;i++) {
				margin[i] = getUIScale(ds[i]);
			}
		}
		float[] padding = {-1,-1,-1,-1};
		data = a.getString(ResourceIds.StyleableIds.appwidget_uiPadding);
		if (data != null) {
			String[] ds = data.split("\\|");
			for (int i = 0;i < ds.length;i++) {
				padding[i] = getUIScale(ds[i]);
			}
		}
		// Text size stays a float and is not rounded, since it is applied in raw pixels.
		float textSize = 0;
		data = a.getString(ResourceIds.StyleableIds.appwidget_uiTextSize);
		if (data != null) {
			textSize = getUIScale(data);
		}
		float[] gridViewSpace = {0,0};
		data = a.getString(ResourceIds.StyleableIds.appwidget_uiSpace);
		if (data != null) {
			String[] ds = data.split("\\|");
			for (int i = 0;i < ds.length;i++) {
				gridViewSpace[i] = getUIScale(ds[i]);
			}
		}
		float[] gridViewItem = {0,0};
		data = a.getString(ResourceIds.StyleableIds.appwidget_uiItemSize);
		if (data != null) {
			String[] ds = data.split("\\|");
			for (int i = 0;i < ds.length;i++) {
				gridViewItem[i] = getUIScale(ds[i]);
			}
		}
		a.recycle();
		UIAttr uiAttr = new UIAttr();
		uiAttr.width = roundToPixels(size[0]);
		uiAttr.height = roundToPixels(size[1]);
		uiAttr.maxWidth = roundToPixels(size2[0]);
		uiAttr.maxHeight = roundToPixels(size2[1]);
		uiAttr.marginLeft = roundToPixels(margin[0]);
		uiAttr.marginTop = roundToPixels(margin[1]);
		uiAttr.marginRight = roundToPixels(margin[2]);
		uiAttr.marginBottom = roundToPixels(margin[3]);
		uiAttr.paddingLeft = roundToPixels(padding[0]);
		uiAttr.paddingTop = roundToPixels(padding[1]);
		uiAttr.paddingRight = roundToPixels(padding[2]);
		uiAttr.paddingBottom = roundToPixels(padding[3]);
		uiAttr.textSize = textSize;
		uiAttr.horizontalSpacing = roundToPixels(gridViewSpace[0]);
		uiAttr.verticalSpacing = roundToPixels(gridViewSpace[1]);
		uiAttr.columnWidth = roundToPixels(gridViewItem[0]);
		uiAttr.itemHeight = roundToPixels(gridViewItem[1]);
		
		// Padding, text size and spacing go onto the view now. Width, height and margins need
		// layout params, which the view may not have yet, so they wait for updateViewLayoutAttrs.
		updateViewAttrs(view,uiAttr);
		return uiAttr;
	}
	
	public static void updateViewAttrs(View view,UIAttr uiAttr) {
		// A negative side takes the view's current padding, so setPadding keeps it instead of
		// writing -1.
		if (uiAttr.paddingLeft < 0) {
			uiAttr.paddingLeft = view.getPaddingLeft();
		}
		if (uiAttr.paddingTop < 0) {
			uiAttr.paddingTop = view.getPaddingTop();
		}
		if (uiAttr.paddingRight < 0) {
			uiAttr.paddingRight = view.getPaddingRight();
		}
		if (uiAttr.paddingBottom < 0) {
			uiAttr.paddingBottom = view.getPaddingBottom();
		}
		view.setPadding(uiAttr.paddingLeft,uiAttr.paddingTop,uiAttr.paddingRight,uiAttr.paddingBottom);
		if (uiAttr.textSize > 0 && view instanceof TextView) {
			((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX,uiAttr.textSize);
		}
		if (view instanceof GridView) {
			if (uiAttr.columnWidth > 0) {
				((GridView)view).setColumnWidth(uiAttr.columnWidth);
			}
			if (uiAttr.horizontalSpacing >= 0) {
				((GridView)view).setHorizontalSpacing(uiAttr.horizontalSpacing);
			}
			if (uiAttr.verticalSpacing >= 0) {
				((GridView)view).setVerticalSpacing(uiAttr.verticalSpacing);
			}
		}
		// For a list, the vertical spacing becomes the divider height.
		if (view instanceof ListView) {
			if (uiAttr.verticalSpacing >= 0) {
				((ListView)view).setDividerHeight(uiAttr.verticalSpacing);
			}
		}
	}

	public UIAttr() {
	}
	
	public int getHeight() {
		return height;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getWidth() {
		return width;
	}
	
	public boolean layoutInited() {
		return layoutInitialized;
	}

	public void setHeight(int value) {
		height = value;
	}
	
	public void setWidth(int value) {
		width = value;
	}
	
	/**
	 * Only direct children that carry a UIAttr are updated; deeper levels are reached when each
	 * container does the same for its own children.
	 */
	public void updateChildrenLayoutAttrs(ViewGroup viewGroup) {
		int count = viewGroup.getChildCount();
		for (int i = 0;i < count;i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof IUIAttr) {
				((IUIAttr)view).getUIAttr().updateViewLayoutAttrs(view);
			}
		}
	}

	/**
	 * Max width and height are not written here; the widgets enforce them while measuring.
	 */
	public void updateViewLayoutAttrs(View view) {
		ViewGroup.LayoutParams param = view.getLayoutParams();
		if (param != null) {
			if (width > 0) {
				param.width = width;
			}
			if (height > 0) {
				param.height = height;
			}
			if (param instanceof ViewGroup.MarginLayoutParams) {
				if (marginLeft >= 0) {
					((ViewGroup.MarginLayoutParams)param).leftMargin = marginLeft;
				}
				if (marginTop >= 0) {
					((ViewGroup.MarginLayoutParams)param).topMargin = marginTop;
				}
				if (marginRight >= 0) {
					((ViewGroup.MarginLayoutParams)param).rightMargin = marginRight;
				}
				if (marginBottom >= 0) {
					((ViewGroup.MarginLayoutParams)param).bottomMargin = marginBottom;
				}
			}
			// Stays false when the view has no layout params yet, so the next measure tries again.
			layoutInitialized = true;
		}
	}
}
