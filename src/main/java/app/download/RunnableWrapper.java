/*
 * Runnable that forwards to a wrapped runnable and skips the call when it is null.
 */
package app.download;

public final class RunnableWrapper implements Runnable {
    public final Runnable wrapped;

    public RunnableWrapper(Runnable runnable) {
        wrapped = runnable;
    }

    @Override
    public final void run() {
        if(wrapped != null) {
            wrapped.run();
        }

    }
}
