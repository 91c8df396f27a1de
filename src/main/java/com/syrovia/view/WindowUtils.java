/*
 * Reads the app's window roots from the framework's hidden window manager through reflection and
 * wraps each one in a ViewInfo. getWindowManager tries WindowManagerGlobal.getInstance and falls
 * back to WindowManagerImpl.getDefault when that class is absent. getViewInfos reads the manager's
 * mRoots field, which may be an Iterable or an array. The top and bottom lookups scan that list
 * from opposite ends for a root backed by an Activity, and finishOtherActivities finishes Activity
 * roots after the first one. Lookup failures are logged and reported as null or 0.
 */
package com.syrovia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.Logger;
import com.syrovia.common.ReflectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取当前APP的ViewInfos和ActivityInfos。
 */

@SuppressLint("DefaultLocale")
public abstract class WindowUtils {

    public final static Logger TAG = Logger.getLogger("DzWindow");

    /**
     * 通过反射获取WindowManager实例，失败时返回null。
     */
    public static Object getWindowManager() {
        Object ret = null;

        Class<?> clsWindowManagerGlobal = null;
        try {
            // Whether this class loads decides which of the two reflection paths below is used.
            clsWindowManagerGlobal = Class.forName("android.view.WindowManagerGlobal");
            TAG.info("DzWindow.getWindowManager() with android.view.WindowManagerGlobal");
        } catch (ClassNotFoundException e) {
            TAG.info("DzWindow.getWindowManager() without android.view.WindowManagerGlobal");
        }

        if (clsWindowManagerGlobal != null) {
            Method funcGetInstance = ReflectUtils.getMethod(clsWindowManagerGlobal, "getInstance", null);
            if (funcGetInstance == null) {
                TAG.error("DzWindow.getWindowManager() failed for getInstance failed.");
                return null;
            }
            try {
                // getInstance is static, so it is invoked with a null receiver; the same applies
                // to getDefault below.
                ret = funcGetInstance.invoke(null);
            } catch (IllegalArgumentException e) {
                TAG.error("DzWindow.getWindowManager() failed for getInstance failed for IllegalArgumentException.");
                return null;
            } catch (IllegalAccessException e) {
                TAG.error("DzWindow.getWindowManager() failed for getInstance failed for IllegalAccessException.");
                return null;
            } catch (InvocationTargetException e) {
                TAG.error("DzWindow.getWindowManager() failed for getInstance failed for InvocationTargetException.");
                return null;
            }
        } else {
            Class<?> clsWindowManagerImpl = null;
            try {
                clsWindowManagerImpl = Class.forName("android.view.WindowManagerImpl");
            } catch (ClassNotFoundException e) {
                TAG.error("DzWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
                // ret is still null here.
                return ret;
            }

            Method funcGetDefault = ReflectUtils.getMethod(clsWindowManagerImpl, "getDefault", null);
            if (funcGetDefault == null) {
                TAG.error("DzWindow.getWindowManager() failed for getDefault failed.");
                return null;
            }
            try {
                ret = funcGetDefault.invoke(null);
            } catch (IllegalArgumentException e) {
                TAG.error("DzWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
                return null;
            } catch (IllegalAccessException e) {
                TAG.error("DzWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
                return null;
            } catch (InvocationTargetException e) {
                TAG.error("DzWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
                return null;
            }
        }

        if (ret == null) TAG.error("DzWindow.getWindowManager() failed for return value is null.");
        return ret;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<ViewInfo> getViewInfos() {
        // Null when no window manager is found or reading fails; an empty list when mRoots is
        // null.
        Object objWindowManager = getWindowManager();
        if (objWindowManager == null) return null;

        ArrayList<ViewInfo> ret = new ArrayList<>();

        try {
            Object mRoots = ReflectUtils.getFieldValue(objWindowManager, "mRoots");
            if (mRoots != null) {
                // mRoots is handled as an Iterable or else as an array; anything else throws
                // ClassCastException, which is caught below and gives null.
                if (mRoots instanceof Iterable<?>) {
                    for (Object root : ((Iterable<Object>) mRoots)) {
                        try {
                            // A root that ViewInfo cannot wrap is logged and skipped, so the
                            // remaining roots are still listed.
                            ViewInfo viewInfo = new ViewInfo(root);
                            ret.add(viewInfo);
                        } catch (Throwable e) {
                            TAG.info("DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                        }
                    }
                } else {
                    for (Object root : ((Object[]) mRoots)) {
                        try {
                            ViewInfo viewInfo = new ViewInfo(root);
                            ret.add(viewInfo);
                        } catch (Throwable e) {
                            TAG.info("DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                        }
                    }
                }
            }
            return ret;
        } catch (ClassCastException e) {
            TAG.warn("DzWindow.getViewInfos() failed for %s", e.toString());
        } catch (Throwable e) {
            TAG.warn("DzWindow.getViewInfos() failed for %s", e.toString());
        }

        return null;
    }

    /**
     * 获取当前有UI显示的Activity对应的顶层ViewInfo。
     */
    public static ViewInfo getTopViewInfo() {
        List<ViewInfo> vis = getViewInfos();
        if (vis == null || vis.size() <= 0) return null;

        // Scans from the end and returns the last root with an Activity; for roots [A, B, popup
        // without Activity] it returns B.
        for (int i = vis.size() - 1; i >= 0; --i) {
            ViewInfo vi = vis.get(i);
            if (vi.activity != null) return vi;
        }
        return null;
    }

    /**
     * 获取当前有UI显示的顶层Activity。
     */
    public static Activity getTopActivity() {
        ViewInfo vi = getTopViewInfo();
        return vi != null ? vi.activity : null;
    }

    /**
     * 获取当前有UI显示的Activity对应的底层ViewInfo。
     */
    public static ViewInfo getBottomViewInfo() {
        List<ViewInfo> vis = getViewInfos();
        if (vis == null || vis.size() <= 0) return null;

        // Scans from the start; for roots [popup without Activity, A, B] it returns A.
        for (int i = 0; i < vis.size(); ++i) {
            ViewInfo vi = vis.get(i);
            if (vi.activity != null) return vi;
        }
        return null;
    }

    /**
     * 获取当前有UI显示的底层Activity。
     */
    public static Activity getBottomActivity() {
        ViewInfo vi = getBottomViewInfo();
        return vi != null ? vi.activity : null;
    }

    /**
     * 结束底层Activity之上的其它Activity，返回结束的数量。
     */
    public static int finishOtherActivities() {
        List<ViewInfo> vis = getViewInfos();
        if (vis == null || vis.size() <= 0) return 0;

        int top = 0;
        // top ends as the index of the first root with an Activity; that root is kept open.
        for (top = 0; top < vis.size(); ++top) {
            ViewInfo vi = vis.get(top);
            if (vi.activity != null) break;
        }
        // No root has an Activity, so nothing is finished.
        if (top >= vis.size()) return 0;

        int ret = 0;
        // Walks down to, but not including, top. With roots [popup, A, toast, B, C], top is 1: C
        // and B are finished, the toast is skipped, and the result is 2.
        for (int i = vis.size()-1; i > top; --i) {
            ViewInfo vi = vis.get(i);
            if (vi.activity != null) {
                try {
                    vi.activity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Counted even when finish throws; roots are counted, so an Activity owning two
                // roots counts twice.
                ++ret;
            }
        }

        return ret;
    }

    /**
     * Snapshot of one window root, with every field fixed when it is built.
     */
    public static class ViewInfo {
        public final Object rootObject;
        public final boolean appVisible;
        public final View rootView;
        public final Context context;
        public final Activity activity;
        public final CharSequence title;    // 如果对应的是Activity，就返回它的标题，否则返回null

        public ViewInfo(Object rootObject) {
            super();
            this.rootObject = rootObject;
            // Both values are read by reflection from the root object's fields.
            appVisible = ReflectUtils.getBooleanField(this.rootObject, "mAppVisible");
            rootView = (View) ReflectUtils.getFieldValue(this.rootObject, "mView");

            // 取第一个子控件的Context，没有子控件时取rootView的Context。
            View contentView = (rootView instanceof ViewGroup) ? ((ViewGroup)rootView).getChildAt(0) : null;
            // A null rootView throws NullPointerException here, and getViewInfos catches it and
            // skips the root.
            context = (contentView != null ? contentView : rootView).getContext();
            // Only a context that is itself an Activity counts; any other context leaves activity
            // and title null.
            activity = (context instanceof Activity) ? (Activity) context : null;
            title = (activity != null) ? activity.getTitle() : null;
        }

        /**
         * 返回对应的Activity的任务Id。
         */
        public int getTaskId() {
            // 0 when the root has no Activity.
            return activity != null ? activity.getTaskId() : 0;
        }

        @Override
        public String toString() {
            // Produces text such as "ViewInfo.MainActivity [TaskId=12, mTitle=Home,
            // mAppVisible=true]".
            return String.format("ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]"
                    , context != null ? context.getClass().getSimpleName() : null
                    , getTaskId()
                    , title
                    , appVisible
            );
        }

    }
}
