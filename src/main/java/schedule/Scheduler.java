package schedule;

import task.Cancellable;

/** Runs a task once on the main thread after a delay. */
public interface Scheduler {
    Cancellable schedule(int delay, Runnable task);
}
