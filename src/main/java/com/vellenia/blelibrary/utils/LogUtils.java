/*
 * Wraps android.util.Log behind four static switches, one per level, and a call logs only when the
 * flag for its level is true. Only DEBUG starts on, so info, warn and error calls print nothing
 * until INFO, WARN or ERROR is set.
 */
package com.vellenia.blelibrary.utils;

import android.util.Log;

public class LogUtils {
    public static boolean WARN;
    public static boolean ERROR;
    public static boolean DEBUG = true;
    public static boolean INFO;

    public static void debug(String TAG, String Message) {
        if (DEBUG)
            Log.d(TAG, Message);
    }

    public static void info(String TAG, String Message) {
        if (INFO)
            Log.i(TAG, Message);
    }

    public static void warn(String TAG, String Message, Throwable tr) {
        if (WARN)
            Log.w(TAG, Message, tr);
    }

    public static void error(String TAG, String Message, Throwable tr) {
        if (ERROR)
            Log.e(TAG, Message, tr);
    }

    /**
     * Uses the class's fully qualified name as the tag, for example
     * com.vellenia.blelibrary.utils.LogUtils.
     */
    public static void debug( Class cl, String Message) {
        if (DEBUG)
            Log.d(cl.getName(), Message);
    }

    public static void info(Class cl, String Message) {
        if (INFO)
            Log.i(cl.getName(), Message);
    }

    public static void warn(Class cl, String Message, Throwable tr) {
        if (WARN)
            Log.w(cl.getName(), Message, tr);
    }

    public static void error(Class cl, String Message, Throwable tr) {
        if (ERROR)
            Log.e(cl.getName(), Message, tr);
    }
}
