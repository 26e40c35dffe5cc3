// Bug-reporting SDK stand-in: the survey tasks queue shared by all callers, in the order they were
// set, with an enabled flag. getTask looks at the head; getNextTask takes it off.
package com.instabug.survey.executor;

import java.util.ArrayDeque;

public class TaskManager {
    private static final TaskManager INSTANCE = new TaskManager();
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private volatile boolean enabled = true;

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void setTask(Runnable task) {
        tasks.addLast(task);
    }

    /** The task at the head of the queue, left in it; null when empty. */
    public synchronized Runnable getTask() {
        return tasks.peekFirst();
    }

    public synchronized void removeTask(Runnable task) {
        tasks.remove(task);
    }

    /** Takes the task at the head off the queue and returns it; null when empty. */
    public synchronized Runnable getNextTask() {
        return tasks.pollFirst();
    }
}
