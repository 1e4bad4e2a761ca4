/*
 * Thin static wrappers that pass the tag and message straight to android.util.Log at verbose,
 * debug, info and error level; the error form can also take a Throwable.
 */
package com.beldanix.amsip;

import android.util.Log;

/**
 * Library logging, written to android.util.Log.
 */
public class AmsipLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
