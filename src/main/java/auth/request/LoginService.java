package auth.request;

import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.Request;
import task.Cancellable;

import java.util.HashMap;

/**
 * Service for managing access to the account API.
 */
public interface LoginService {

    /**
     * Enqueues the specified request for execution.
     */
    <T> Cancellable enqueue(Request<T> request);

    /**
     * Returns the header key-value pairs to set on a request.
     */
    HashMap getHeaders();

    /**
     * Returns {@code true} if an access token is stored; {@code false} otherwise.
     */
    boolean isLoggedIn();

    /**
     * Sends a request to the API to retrieve an access token and
     * stores it to use for other API requests.
     *
     * @param username The username of the account to use.
     * @param password The password of the account.
     * @param callback Will be triggered with the results of the request.
     * @return The request instance, which can be used to cancel the operation.
     */
    Cancellable login(String username, String password, ResultCallback<Void> callback,
                             ResultErrorCallback errorCallback);

    /**
     * Callback notified after login.
     */
    interface LoginListener {
        /**
         * LoginManager calls this after storing the new token and before the caller's login
         * callback runs.
         */
        void onLogin();
    }

    /**
     * Callback notified before logout.
     */
    interface LogoutListener {
        /**
         * Called while the token is still stored, so listeners can still read it or send
         * authorized requests.
         */
        void onLogout();
    }

    /**
     * Adds a callback to be notified before logout.
     */
    void addLogoutListener(LogoutListener listener);
}
