/*
 * Checks LoginManager against the stub server. A password sign-in must store the token, and later
 * requests must carry it as a Bearer header along with the configured User-Agent. A wrong password
 * must deliver an error and store nothing. Logout must run its listeners before the token is
 * removed, and a cancelled request must never deliver. JSON error bodies must map to
 * DetourResponse, ActionResponse or a plain ErrorEvent.
 */
package auth.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.auth.OAuthTokenStore;
import app.http.AsyncCallbacks;
import app.http.ErrorEvent;
import app.scheduler.MainThreadExecutor;
import com.miteto.iblink.R;
import http.NetworkExecutor;
import net.HttpStack;
import task.Cancellable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import testsupport.Stub;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginManagerTest {
    private StubServer server;
    private LoginManager login;
    /**
     * Collects successes and errors alike, in arrival order, because post() passes delivered::add
     * for both callbacks.
     */
    private final List<Object> delivered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Stub.start();
        Application app = RuntimeEnvironment.getApplication();
        // Built as MyApplication builds its apiClient.
        login = new LoginManager(new HttpStack(new NetworkExecutor(), new MainThreadExecutor()),
                "Sero/1.0 Android/15 VoiceMessageRecorder", new OAuthTokenStore(app),
                app.getString(R.string.oauth_client_id), null);
    }

    @After
    public void tearDown() {
        Stub.stop(server);
    }

    private VoidRequest post(String path) {
        // Builds a request to the stub host; its answer, good or bad, ends up in delivered.
        return new VoidRequest("https://secure.portal.example" + path,
                delivered::add, delivered::add);
    }

    @Test
    public void signInStoresTokenAndSendsItWithTheNextRequest() {
        AtomicReference<Object> done = new AtomicReference<>();
        login.login("listener", "open-sesame", ok -> done.set("ok"), done::set);
        Stub.await(() -> done.get() != null);

        assertEquals("ok", done.get());
        assertTrue(login.isLoggedIn());
        // The stub's last token request must be a form post with grant_type "password".
        assertEquals("password", StubServer.form(server.last("/oauth/token/").bodyText()).get("grant_type"));

        login.enqueue(post("/history/add"));
        Stub.await(() -> delivered.size() == 1);
        StubServer.Received next = server.last("/history/add");
        // The header must hold the exact token the store kept after sign-in.
        assertEquals("Bearer " + login.tokenStore.get(), next.header("Authorization"));
        assertEquals("Sero/1.0 Android/15 VoiceMessageRecorder", next.header("User-Agent"));
    }

    @Test
    public void wrongPasswordDeliversTheErrorAndStoresNothing() {
        AtomicReference<Object> done = new AtomicReference<>();
        login.login("listener", "wrong", ok -> done.set("ok"), done::set);
        Stub.await(() -> done.get() != null);

        // The failure must be an ActionResponse, and the cast below needs it to be an ErrorEvent
        // carrying the 400 status.
        assertTrue(done.get() instanceof ActionResponse);
        assertEquals(400, ((ErrorEvent) done.get()).response.statusCode);
        assertFalse(login.isLoggedIn());
        // The token request is sent without an Authorization header.
        assertNull(server.last("/oauth/token/").header("Authorization"));
    }

    @Test
    public void logoutRunsListenersWhileSignedInThenRemovesTheToken() {
        // Setting a token directly signs in without a network round trip.
        login.tokenStore.setToken("t1");
        List<Boolean> signedInDuringLogout = new ArrayList<>();
        login.addLogoutListener(() -> signedInDuringLogout.add(login.isLoggedIn()));

        login.logout();

        // A single true means the listener ran once, before the token was removed.
        assertEquals(List.of(true), signedInDuringLogout);
        assertFalse(login.isLoggedIn());
        login.enqueue(post("/history/add"));
        // Waiting for the answer makes sure the stub has logged the request before its headers are
        // read.
        Stub.await(() -> delivered.size() == 1);
        assertNull(server.last("/history/add").header("Authorization"));
    }

    @Test
    public void cancelledRequestDeliversNothing() throws Exception {
        Cancellable call = login.enqueue(post("/history/add"));
        call.cancel();
        login.enqueue(post("/content/api/members/renew/"));
        // The second request's answer arrives; the cancelled one never does.
        Stub.await(() -> delivered.size() == 1);
        // Sleeping, then awaiting a condition that already holds, gives a late answer to the
        // cancelled request time to arrive before the count is checked.
        Thread.sleep(200);
        Stub.await(() -> true);
        assertEquals(1, delivered.size());
        // The one delivery is the renew request's answer, which the next test shows to be an
        // ActionResponse.
        assertTrue(delivered.get(0) instanceof ActionResponse);
    }

    @Test
    public void jsonErrorBodiesBecomeDetourOrActionResponses() {
        login.enqueue(post("/content/api/members/terms/"));
        // Each await waits for the count to grow by one, so index i holds the answer to the i-th
        // request.
        Stub.await(() -> delivered.size() == 1);
        DetourResponse detour = (DetourResponse) delivered.get(0);
        assertEquals("Terms of Service", detour.detourTitle);
        assertEquals("https://secure.portal.example/user/terms.html", detour.detourUrl);

        login.enqueue(post("/content/api/members/renew/"));
        Stub.await(() -> delivered.size() == 2);
        ActionResponse action = (ActionResponse) delivered.get(1);
        assertEquals("Your membership has ended.", action.getMessage());
        assertEquals("Renew", action.actionName);
        assertEquals("https://secure.portal.example/user/renew.html", action.actionUrl);

        login.enqueue(post("/content/api/members/welcome/"));
        Stub.await(() -> delivered.size() == 3);
        ErrorEvent plain = (ErrorEvent) delivered.get(2);
        assertFalse(plain instanceof ActionResponse);
        // The 403 from the welcome endpoint becomes a plain ErrorEvent, not an ActionResponse.
        assertEquals(403, plain.response.statusCode);
    }
}
