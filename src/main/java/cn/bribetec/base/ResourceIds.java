/*
 * Copies the app R's appwidget styleable array and its attribute indexes into constants under
 * cn.bribetec.base. The index fields are positions into that array, used when reading values from
 * the TypedArray it yields.
 */
package cn.bribetec.base;

import cn.bribetec.mby.R;

/** Holds the R values that the base UI classes read (UIAttr). */
public final class ResourceIds {
    public static final class StyleableIds {
        public static final int[] appwidget = R.styleable.appwidget;
        public static final int appwidget_uiSize = R.styleable.appwidget_uiSize;
        public static final int appwidget_uiMaxSize = R.styleable.appwidget_uiMaxSize;
        public static final int appwidget_uiMargin = R.styleable.appwidget_uiMargin;
        public static final int appwidget_uiPadding = R.styleable.appwidget_uiPadding;
        public static final int appwidget_uiTextSize = R.styleable.appwidget_uiTextSize;
        public static final int appwidget_uiSpace = R.styleable.appwidget_uiSpace;
        public static final int appwidget_uiItemSize = R.styleable.appwidget_uiItemSize;
    }
}
