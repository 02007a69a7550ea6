package com.valleno.core.utils;

import android.util.Log;

/**
 * Debug log of the app (logcat, tag "LogUtils").
 */
public class LogUtils {

    public static void i(String msg) {
        Log.i("LogUtils", msg);
    }
}
