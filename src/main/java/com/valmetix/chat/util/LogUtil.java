/*
 * Static pass-throughs to android.util.Log at the verbose, debug and info levels; debug and info
 * are second names that route through d and i.
 */
package com.valmetix.chat.util;

import android.util.Log;

/**
 * The app's log calls, over android.util.Log.
 */
public class LogUtil {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }
}
