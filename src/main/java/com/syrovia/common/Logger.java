/*
 * A wrapper over android.util.Log bound to one tag; getLogger makes a new instance on each call.
 */
package com.syrovia.common;

import android.util.Log;

/**
 * 按标签输出日志，消息可带 printf 格式的参数。
 */
public final class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    private static String format(String msg, Object... args) {
        // Formats only when arguments are given: info("%d%%", 5) logs "5%", while info("100%") is
        // logged as is rather than failing in String.format.
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    public void info(String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public void warn(String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    /**
     * Takes no arguments, so the message is logged unformatted.
     */
    public void error(String msg) {
        Log.e(tag, msg);
    }
}
