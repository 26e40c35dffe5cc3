package com.zenvarix.lumolift.common;

import timber.log.Timber;

/**
 * The app's screen-side logger. Messages go to Timber under the given tag; the message may be
 * null (callers pass e.getMessage()), which is logged as "null" instead of failing.
 */
public final class UILog {

    private UILog() {
    }

    public static void debug(String tag, String msg) {
        // Timber.tag applies only to the next log call, so it is set right before each call.
        Timber.tag(tag);
        // "%s" stops a message that contains % from being read as a format string.
        Timber.d("%s", msg);
    }

    /**
     * Covers the three forms the screens use: error(tag, msg), error(tag, msg, throwable) and
     * error(tag, msg, detail). A Throwable among the extras is logged with its stack trace; any
     * other extra is appended to the message.
     */
    public static void error(String tag, String msg, Object... extra) {
        Throwable throwable = null;
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        if (extra != null) {
            for (Object o : extra) {
                // Only the first Throwable gets a stack trace; a later one is appended as text. A
                // null extra is appended as "null".
                if (o instanceof Throwable && throwable == null) {
                    throwable = (Throwable) o;
                } else {
                    text.append(" ").append(o);
                }
            }
        }

        Timber.tag(tag);
        if (throwable != null) {
            Timber.e(throwable, "%s", text);
        } else {
            Timber.e("%s", text);
        }
    }
}
