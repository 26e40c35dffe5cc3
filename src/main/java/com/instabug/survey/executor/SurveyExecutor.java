/*
 * A static facade that forwards calls about the enabled flag and the task queue to the TaskManager
 * singleton, and calls about the timeout to the TimeoutManager singleton.
 */
package com.instabug.survey.executor;

public class SurveyExecutor {
    /**
     * This is ten seconds in milliseconds. The timeout accessors below go through TimeoutManager
     * and never read or write this field.
     */
    public static long timeoutMillis = 10000;

    public static void setEnabled(boolean enabled) {
        TaskManager.getInstance().setEnabled(enabled);
    }

    public static boolean isEnabled() {
        return TaskManager.getInstance().isEnabled();
    }

    public static void setTask(Runnable task) {
        TaskManager.getInstance().setTask(task);
    }

    public static Runnable getTask() {
        return TaskManager.getInstance().getTask();
    }

    /**
     * remove a specified runnable task from submission queue
     *
     * @param task runnable task
     */
    public static void removeTask(Runnable task) {
        TaskManager.getInstance().removeTask(task);
    }

    public static Runnable getNextTask() {
        return TaskManager.getInstance().getNextTask();
    }

    public static void setTimeout(long millis) {
        TimeoutManager.getInstance().setTimeout(millis);
    }

    public static long getTimeout() {
        return TimeoutManager.getInstance().getTimeout();
    }
}
