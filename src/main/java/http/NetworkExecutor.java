/*
 * Hands every command to a fixed pool of four daemon threads, all named "network", shared by all
 * callers; commands beyond four wait in the pool's queue, and the daemon flag keeps these threads
 * from holding the process open at exit.
 */
package http;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs network requests on a small pool of background threads. */
public final class NetworkExecutor implements Executor {
    public final ExecutorService threads = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "network");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(Runnable command) {
        threads.execute(command);
    }
}
