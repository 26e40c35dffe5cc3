// Bug-reporting SDK stand-in: the SDK's debug log. Lines go to logcat and the last 200 are kept;
// a bug's State carries them as its instabug log.
package com.instabug.library.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayDeque;

public class InstabugSDKLogger {
    private static final int KEPT = 200;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    /** tag: the calling object, or a String. */
    public static void d(Object tag, String msg) {
        String name = tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
        Log.d("Instabug", name + ": " + msg);
        synchronized (lines) {
            lines.addLast(name + ": " + msg);
            if (lines.size() > KEPT) lines.removeFirst();
        }
    }

    public static String getLog() {
        synchronized (lines) {
            return TextUtils.join("\n", lines);
        }
    }
}
