/*
 * Writes debug and info messages to the Android log under one fixed tag.
 */
package cn.sy233;

import android.util.Log;

public class Logger {
    private static final String TAG = "sy233";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
