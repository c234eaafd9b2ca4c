package org.telegram.messenger;

import android.util.Log;

/**
 * Stand-in for the messenger host's file logger: writes to android.util.Log.
 */
public class FileLog {

    private static final String TAG = "tmessages";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void e(Throwable e) {
        Log.e(TAG, "error", e);
    }
}
