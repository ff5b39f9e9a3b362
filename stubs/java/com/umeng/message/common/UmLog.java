/*
 * Stand-in for the Umeng UmLog class (com.umeng.message.common.UmLog), which is absent from the
 * served Umeng push 6.0.1. Forwards to android.util.Log; a null message is accepted.
 */
package com.umeng.message.common;

import android.util.Log;

public class UmLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
