package app.scheduler;

import java.util.HashSet;

import schedule.Scheduler;

public final class TaskScheduler implements Scheduler {

    /**
     * Holds every task that has been scheduled but has not yet run or been cancelled. DelayedTask
     * removes itself from this set.
     */
    public final HashSet pendingTasks = new HashSet();

    /**
     * Schedules the task to run on the main thread after the given delay.
     *
     * @param delay The time delay in milliseconds before task is to be executed
     * @param run The task to be executed
     * @return The pending task
     */
    @Override
    public final DelayedTask schedule(final int delay, final Runnable run) {
        // The constructor already posts the task, so it is counting down before it is added here.
        final DelayedTask task = new DelayedTask(this, delay, run);
        pendingTasks.add(task);
        return task;
    }
}
