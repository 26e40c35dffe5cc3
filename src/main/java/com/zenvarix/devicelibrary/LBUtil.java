package com.zenvarix.devicelibrary;

import android.os.Handler;
import android.os.Looper;

/**
 * Threading and formatting helpers shared by the library and its callers.
 */
public class LBUtil {

    private static Handler mainHandler;

    // throws unless called on the main (UI) thread, where all the library's state lives
    public static void assertRunningOnUIThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("not running on the UI thread");
        }
    }

    // queues a runnable on the main looper; it never runs inline, even from the main thread
    public static void post(Runnable runnable) {
        synchronized (LBUtil.class) {
            // The handler is built once under the class lock and rebuilt only if it is not on the
            // main looper.
            if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }

    public static String byteArrayToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xFF keeps each byte to two digits: (byte) -1 prints ff, not ffffffff.
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
