package cancellation;

import task.Cancellable;

/**
 * A load made of steps: the running step is task, a load started from it is inner. Cancelling
 * marks the load cancelled and cancels both.
 */
public final class CancellableRequest implements Cancellable {
    public Cancellable task;
    public boolean cancelled;
    public CancellableRequest inner;

    @Override
    public void cancel() {
        cancelled = true;
        if (task != null) {
            task.cancel();
        }
        if (inner != null) {
            inner.cancel();
        }
    }
}
