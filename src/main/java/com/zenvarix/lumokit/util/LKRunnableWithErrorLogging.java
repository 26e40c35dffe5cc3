package com.zenvarix.lumokit.util;

/**
 * Convenience wrapper for {@link Runnable}s that logs any uncaught
 * {@link Throwable}s in the events they happen inside {@link #runAndLogErrors()}.
 */
public abstract class LKRunnableWithErrorLogging implements Runnable {
    /**
     * Logs the throwable and then rethrows it, so the executor still sees the failure.
     */
    @Override
    public final void run() {
        try {
            runAndLogErrors();
        }
        catch (Throwable t) {
            LKUtil.loge(this, "got error in runAndLogErrors()", t);

            throw t;
        }
    }

    public abstract void runAndLogErrors();
}
