package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import task.Cancellable;
import runtime.Checks;

/**
 * Runs the task once on the main thread after the delay. A non-null handler means pending, and the
 * owner lists the task until it runs or is cancelled.
 */
public final class DelayedTask implements Cancellable, Runnable {

    public final TaskScheduler owner;
    public Runnable task;
    public Handler handler;

    /**
     * Initializes a new instance of this class to run the specified
     * task after the specified delay.
     *
     * @param scheduler The {@link TaskScheduler} which will own this instance
     * @param delayMillis The time delay in milliseconds
     * @param task The task to be performed
     */
    public DelayedTask(final TaskScheduler scheduler, final int delayMillis, final Runnable task) {
        super();
        Checks.checkNotNullParameter(scheduler, "scheduler");
        this.owner = scheduler;
        this.task = task;
        // The main looper makes the task run on the main thread, whatever thread builds this
        // object.
        Handler handler = new Handler(Looper.getMainLooper());
        this.handler = handler;
        handler.postDelayed(this, delayMillis);
    }

    public final boolean isPending() {
        return handler != null;
    }

    @Override
    public final void cancel() {
        if (!isPending()) {
            return;
        }
        Handler handler = this.handler;
        Checks.checkNotNull(handler);
        // This handler belongs to this instance alone, so clearing all its callbacks drops only
        // this task.
        handler.removeCallbacksAndMessages(null);
        this.handler = null;
        this.task = null;
        TaskScheduler owner = this.owner;
        owner.getClass();
        owner.pendingTasks.remove(this);
    }

    @Override
    public final void run() {
        if (!isPending()) {
            return;
        }
        // The handler is cleared before the task runs, so isPending is false inside the task and a
        // cancel from within it does nothing.
        this.handler = null;
        TaskScheduler owner = this.owner;
        owner.getClass();
        owner.pendingTasks.remove(this);
        Runnable task = this.task;
        Checks.checkNotNull(task);
        task.run();
        // The task is dropped after it runs, so the object no longer keeps it alive.
        this.task = null;
    }
}
