package com.zenvarix.lumokit.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runnable object that re-tries a task using a ScheduledThreadPoolExecutor object for
 * a max number of times; the delay before re-try n is the initial retry interval
 * raised to the power n.
 */
public abstract class LKRunnableWithFixedRetries implements Runnable
{
    /**
     * Example: with initial 2 secs, the retry delays are 2, 4, 8... With 1 the delay is always 1,
     * and with 0 it is always 0.
     */
    private final int maxRetries; // max number of retries to perform

    private int currTryCount; // retry count so far

    private final ScheduledThreadPoolExecutor retryQueue; // worker queue to submit re-try to

    private final int initialRetrySecs; // initial retry interval

    private long currRetrySecs; // current re-try delay for the upcoming re-try

    private final String tag;
    /**
     * Constructs the task for exp. re-tries
     * @param maxRetries max number of retries to perform
     * @param retryQueue worker queue to submit re-try to
     * @param retrySecs initial re-try interval (in seconds)
     * @param tag to be used in any logged output
     * @param runFirstTryRightAway whether to skip the initial retry delay
     */
    public LKRunnableWithFixedRetries(
            int maxRetries,
            ScheduledThreadPoolExecutor retryQueue,
            int retrySecs,
            String tag,
            boolean runFirstTryRightAway) {
        this.maxRetries = maxRetries;
        currTryCount = 0;

        this.retryQueue = retryQueue;
        initialRetrySecs = retrySecs;
        // The first run uses this delay; retries then use powers of the initial interval.
        if (runFirstTryRightAway) currRetrySecs = 0;
        else currRetrySecs = retrySecs;

        this.tag=tag;
    }

    /**
     * Only an Exception triggers a retry; an Error is logged and rethrown without a retry.
     */
    @Override
    public final synchronized void run()
    {
        try {
            runAndLogErrors();
        }
        catch (Exception e) {
            LKUtil.loge(this, "ex", e);

            // set re-try delay
            if (currTryCount < maxRetries) {
                ++currTryCount;

                final double newInterval=Math.pow(initialRetrySecs, currTryCount);

                // handle overflow
                if (newInterval > Long.MAX_VALUE) {
                    currRetrySecs =Long.MAX_VALUE;
                } else {
                    currRetrySecs =(long)newInterval;
                }

                // Reschedules this same object, so the try count carries across attempts.
                schedule();
            }
            else {
                LKUtil.loge(this, LKUtil.format("exceeded max retries, task=%s", this));
            }
        }
        catch (Throwable t) {
            LKUtil.loge(this, "got error in runAndLogErrors()", t);

            throw t;
        }
    }

    /**
     * Also used for the first submission, which uses the constructor's delay.
     */
    public final synchronized void schedule() {
        LKUtil.logd(this, LKUtil.format("scheduling task=%s", this));
        retryQueue.schedule(this,
                currRetrySecs,
                TimeUnit.SECONDS);
    }

    public abstract void runAndLogErrors();

    @Override
    public String toString() {
        return "LKRunnableWithFixedRetries{" +
            "maxRetries=" + maxRetries +
            ", currTryCount=" + currTryCount +
            ", retryQueue=" + retryQueue +
            ", initialRetrySecs=" + initialRetrySecs +
            ", currRetrySecs=" + currRetrySecs +
            ", tag='" + tag + '\'' +
            '}';
    }
}
