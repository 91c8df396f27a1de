/*
 * Finds the first view of a given class, checking the parent itself before searching its
 * descendants depth-first.
 */
package com.syrovia.view;

import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.Logger;

/**
 * 用于查找指定类型的控件的帮助类。
 */
public abstract class ViewFinder {

    static final Logger TAG = Logger.getLogger("DzView");

    static {
        new ViewFinderSupport();
        new Object();
    }

    /**
     * 在指定的View下查找指定类型的控件。
     *
     * @param parent
     *		要在此控件下递归查找。
     * @param cls
     *		要查找的控件的类型。一般指定一个我们自定义的控件类型。如果想要找TextView，可以直接用findViewById。
     *
     * @return
     *		返回找到的第一个指定类型的控件。
     */
    public static <V extends View> V findView(View parent, Class<V> cls) {
        // Matching uses isAssignableFrom, so subclasses of cls also match; a matching parent is
        // returned without searching its children.
        if (parent == null || cls == null) return null;
        else if (cls.isAssignableFrom(parent.getClass())) {
            return (V) parent;
        }

        return findViewRecursive(parent, cls, true);
    }

    /**
     * Pre-order, depth-first search. For example, with children [TextView, FrameLayout[MyView]]
     * and cls MyView, the TextView fails, the FrameLayout fails, and the recursion into the
     * FrameLayout returns MyView. A non-ViewGroup parent yields null.
     */
    private static <V extends View> V findViewRecursive(View parent, Class<V> cls, boolean recursive) {
        if (parent == null || cls == null) return null;
        else if (!(parent instanceof ViewGroup)) return null;

        ViewGroup viewGroup = (ViewGroup) parent;
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            // Null children are skipped rather than ending the search.
            if (view == null) continue;
            else if (cls.isAssignableFrom(view.getClass())) {
                return (V) view;
            }
            else if (recursive) {
                // 深度优先，在该子控件的下级控件中查找
                V ret = findViewRecursive(view, cls, true);
                if (ret != null) return ret;
            }
        }

        return null;
    }
}
