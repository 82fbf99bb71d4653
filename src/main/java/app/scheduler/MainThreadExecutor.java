/*
 * Runs each submitted Runnable later on the main thread by posting it to a Handler bound to the
 * main Looper.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import runtime.Checks;

public final class MainThreadExecutor implements Executor {

    public final Handler handler;

    public MainThreadExecutor() {
        super();
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void execute(final Runnable r) {
        Checks.checkNotNullParameter(r, "r");
        // post only queues r and returns at once, so execute never runs the task inline on the
        // caller's thread.
        handler.post(r);
    }
}
