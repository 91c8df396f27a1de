// Stand-in for UMeng's analytics agent MobclickAgent. The served com.umeng.umsdk:common 9.8.9
// aar is not used: its classes.jar (class version 51) has no stack map frames, so the JVM refuses it (VerifyError) unless
// bytecode verification is turned off. Own code written from the app's callers; it sends nothing and only keeps the flags.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    static boolean debugMode, catchUncaughtExceptions;
    static String lastError;

    /** Debug mode on or off. */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Whether uncaught exceptions would be caught. */
    public static void setCatchUncaughtExceptions(boolean catchUncaught) {
        catchUncaughtExceptions = catchUncaught;
    }

    /** Report an error text (kept, not sent). */
    public static void reportError(Context context, String error) {
        lastError = error;
    }

    /** Called before the process is killed. */
    public static void onKillProcess(Context context) {
    }
}
