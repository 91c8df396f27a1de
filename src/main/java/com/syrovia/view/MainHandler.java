/*
 * Creates one Handler bound to the main Looper on first use and returns it to every caller;
 * synchronized so concurrent first calls still create only one.
 */
package com.syrovia.view;

import android.os.Handler;
import android.os.Looper;

/**
 * 获取运行在主线程Looper上的Handler
 */
public abstract class MainHandler {

    private static Handler handler = null;

    public synchronized static Handler getHandler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }
}
