/*
 * Runs tasks one at a time in the order they are submitted. The list `tasks` holds the running
 * task at its head, followed by the waiting ones. `submit` starts a task only when the queue was
 * empty. Each task must report back through `completed`, which removes it, notifies its observer
 * and then starts the new head. A task stays in `tasks` while it runs, so `isQueued` also matches
 * the current task.
 */
package com.zenvarix.devicelibrary;

import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class LBExecutor {

    public interface Task {

        void start();

        void cancel();

        interface Observer {

            void taskCompleted();

        }

        Observer getExecutorTaskObserver();

        void setExecutorTaskObserver(Observer observer);
    }

    CopyOnWriteArrayList<Task> tasks = new CopyOnWriteArrayList<Task>();

    Task currentTask;

    LBExecutor() {}

    public Task getCurrentTask() {
        return this.currentTask;
    }

    /**
     * Uses `isAssignableFrom`, so a running subclass of `cls` also counts as started.
     */
    public <C> boolean isStarted(Class<C> cls) {
        Task task = this.getCurrentTask();

        return task != null && cls.isAssignableFrom(task.getClass());
    }

    public <C> boolean isQueued(Class<C> cls) {
        for (Task task : tasks) {
            if (cls.isAssignableFrom(task.getClass())) {
                return true;
            }
        }

        return false;
    }

    public void submit(Task task) {
        this.tasks.add(task);

        // A size of 1 after the add means nothing was running; otherwise the task waits until
        // `completed` reaches it.
        if (this.tasks.size() == 1) {
            this.currentTask = task;

            task.start();
        }
    }

    /**
     * A task that is not current is just dropped from the queue, and the running task keeps going.
     * The observer is called before the next task starts.
     */
    public void completed(Task task) {
        if (task == this.currentTask) {
            this.currentTask = null;
        }

        this.tasks.remove(task);

        LBExecutor.Task.Observer observer = task.getExecutorTaskObserver();
        if (observer != null) {
            observer.taskCompleted();
        }

        if (this.currentTask == null && !this.tasks.isEmpty()) {
            Task nextTask = this.tasks.get(0);

            this.currentTask = nextTask;

            nextTask.start();
        }
    }

    public void cancelAll() {
        // Cancelled from the last task back, so the running task goes last and completed() finds
        // no queued task left to start.
        while (!this.tasks.isEmpty()) {
            Task task = this.tasks.get(this.tasks.size() - 1);

            if (task == this.currentTask) {
                this.currentTask = null;
            }

            task.cancel();

            // If `cancel` did not lead to `completed` for this task, it is removed here so the
            // loop still advances.
            if (this.tasks.contains(task)) {
                Timber.e("Task was cancelled but is still in queue - removing");
                this.tasks.remove(task);
            }
        }
    }
}
