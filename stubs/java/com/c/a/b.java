// Stand-in for the analytics agent the code names com.c.a.b (UMeng MobclickAgent). The served com.umeng.umsdk:common 9.8.9
// aar is not used: its classes.jar (class version 51) has no stack map frames, so the JVM refuses it (VerifyError) unless
// bytecode verification is turned off. Own code written from the app's callers; it sends nothing and only keeps the flags.
package com.c.a;

import android.content.Context;

public class b {
    static boolean debugMode, catchUncaughtExceptions;
    static String lastError;

    /** Debug mode on or off. */
    public static void b(boolean debug) {
        debugMode = debug;
    }

    /** Whether uncaught exceptions would be caught. */
    public static void a(boolean catchUncaught) {
        catchUncaughtExceptions = catchUncaught;
    }

    /** Report an error text (kept, not sent). */
    public static void a(Context context, String error) {
        lastError = error;
    }

    /** Called before the process is killed. */
    public static void c(Context context) {
    }
}
