package testsupport;

import java.util.function.BooleanSupplier;

import stubserver.Screens;
import stubserver.StubServer;

/** Starts the stand-in server for a test and points the app at it. */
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

    public static void await(BooleanSupplier condition) {
        Screens.await(condition);
    }
}
