/*
 * Holds the application context in a static field; get returns null before init.
 */
package com.quabevik.libmarsview.utils;

import android.content.Context;

/** The application context, kept from MarsConfig.init. */
public class AppContext {
    private static Context context;

    public static void init(Context appContext) {
        // The application context, not the caller's, is kept so the static field never holds an
        // Activity.
        context = appContext.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
