// Bug-reporting SDK stand-in: survey settings (short name as the SDK's callers import it; mind that
// com.instabug.survey.a, .b and .c are packages, so no class may take those names). Holds the time
// of the last survey fetch, in epoch ms, in memory.
package com.instabug.survey.b;

public class c {
    private static volatile long lastFetchTime;

    /** The time of the last survey fetch in epoch ms (0 before the first). */
    public static long d() {
        return lastFetchTime;
    }

    /** Stores the time of the last survey fetch in epoch ms. */
    public static void a(long time) {
        lastFetchTime = time;
    }
}
