/*
 * Adapts a Runnable to an error callback: any error runs the runnable and discards the event, and
 * a null runnable does nothing.
 */
package app.download;

import app.http.AsyncCallbacks;
import app.http.ErrorEvent;

public final class RunnableErrorCallback implements AsyncCallbacks.ResultErrorCallback {
    public final Runnable callback;

    public RunnableErrorCallback(final Runnable runnable) {
        this.callback = runnable;
    }

    @Override
    public final void onError(ErrorEvent errorEvent) {
        if(this.callback != null) {
            this.callback.run();
        }

    }
}
