package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stand-in server for a test and points the app at it; waits on the main looper. */
public final class Stub {
    private Stub() {
    }

    public static StubServer start() throws Exception {
        StubServer server = new StubServer().start();
        System.setProperty("iblink.server", server.url());
        return server;
    }

    public static void stop(StubServer server) {
        System.clearProperty("iblink.server");
        server.stop();
    }

    /** Runs the main looper until the condition holds (background work may post to it). */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
