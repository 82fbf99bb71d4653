/*
 * Base class for app-level Robolectric tests. Before each test it starts a fresh StubServer,
 * points the iblink.server property at it, and wraps the application in a Host. After the test it
 * stops the server again. The helpers let tests sign in, launch the app and drive Main screens by
 * the text of their rows.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.miteto.iblink.MyApplication;
import com.miteto.iblink.R;
import com.miteto.iblink.activity.Main;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Host;
import stubserver.Screens;
import stubserver.StubServer;

/** The app as the manifest builds it, against the stand-in server, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected MyApplication app;
    protected Host host;

    @Before
    public void startApp() throws Exception {
        // Stub.start sets iblink.server, so the app sends its requests to this server.
        server = Stub.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Host gives tests access to the app's bound services, as MainTest does for the player and
        // chat client.
        host = new Host(app);
    }

    @After
    public void stopServer() {
        // Also clears iblink.server so the next test cannot reach a stopped server.
        Stub.stop(server);
    }

    protected void signIn() {
        AtomicBoolean done = new AtomicBoolean();
        // Signs in with the credentials the server accepts. A failed sign-in raises an
        // AssertionError from the error callback.
        app.getApiClient().login("listener", "open-sesame", ok -> done.set(true), error -> {
            throw new AssertionError(error);
        });
        // Login answers asynchronously, so this polls until the success callback has run.
        Screens.await(done::get);
    }

    /** Launches the app and returns the first page shown. */
    protected Main start() {
        // The launch Intent first opens a loader screen, which forwards to the real first page.
        Main loader = Screens.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return Screens.follow(loader);
    }

    protected static ListView list(Main main) {
        return main.findViewById(R.id.mainView);
    }

    protected static List<String> rows(Main main) {
        return Screens.rows(list(main));
    }

    /** Taps a row and returns what the screen started. */
    protected static Intent tap(Main main, String row) {
        // Screens.tap looks the row up by its text.
        Screens.tap(list(main), row);
        return Screens.started(main);
    }

    protected static void assertRows(Main main, String... expected) {
        List<String> rows = rows(main);
        for (String row : expected) {
            // Checks presence only; order and any other rows are ignored, and the message lists
            // the rows actually shown.
            assertTrue(row + " not in " + rows, rows.contains(row));
        }
    }

    protected static void idle() {
        // Runs everything already posted to the main looper, such as work that a dialog button
        // queued.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
