// Bug-reporting SDK stand-in: the survey tasks' timeout in ms, 10 s until set.
package com.instabug.survey.executor;

public class TimeoutManager {
    private static final TimeoutManager INSTANCE = new TimeoutManager();
    private volatile long timeout = 10000;

    public static TimeoutManager getInstance() {
        return INSTANCE;
    }

    public void setTimeout(long millis) {
        timeout = millis;
    }

    public long getTimeout() {
        return timeout;
    }
}
