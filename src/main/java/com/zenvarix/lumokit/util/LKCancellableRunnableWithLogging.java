package com.zenvarix.lumokit.util;

/**
 * {@link LKRunnableWithErrorLogging} that can be cancelled; once cancelled,
 * {@link #runIfNotCancelled()} is no longer invoked.
 */
public abstract class LKCancellableRunnableWithLogging extends LKRunnableWithErrorLogging {
    /**
     * Guarded by this object's lock, shared with runAndLogErrors.
     */
    private boolean isCancelled = false;

    public synchronized boolean isCancelled() {
        return isCancelled;
    }

    public synchronized void setCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    /**
     * Synchronized, so setCancelled from another thread waits until a running task finishes; a
     * cancel made mid-run only affects later runs.
     */
    @Override
    public synchronized void runAndLogErrors() {
        if (!isCancelled) runIfNotCancelled();
        else LKUtil.logd(this, "task already cancelled");
    }

    public abstract void runIfNotCancelled();
}
