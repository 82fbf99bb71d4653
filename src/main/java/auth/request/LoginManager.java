package auth.request;

import app.auth.OAuthTokenStore;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.Request;
import net.HttpStack;
import task.Cancellable;

import java.util.ArrayList;
import java.util.HashMap;

public final class LoginManager implements LoginService {

    public final app.http.HttpStack requestQueue;
    public final String userAgent;

    public final TokenStore tokenStore;
    public final String clientId;
    public final String deviceId;

    /**
     * Listeners are notified in the order they were added, and a listener added twice is notified
     * twice.
     */
    public final ArrayList<LoginListener> loginListeners;
    public final ArrayList<LogoutListener> logoutListeners;

    public LoginManager(HttpStack requestQueue, String userAgent, OAuthTokenStore tokenStore,
                        String clientId, String deviceId) {
        this.requestQueue = requestQueue;
        this.userAgent = userAgent;
        this.tokenStore = tokenStore;
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.loginListeners = new ArrayList<>();
        this.logoutListeners = new ArrayList<>();
    }

    /**
     * Enqueues the specified request for execution.
     */
    @Override
    public <T> Cancellable enqueue(Request<T> request) {
        // Headers are built at enqueue time, so a request carries whatever token is stored at that
        // moment.
        HashMap headers = getHeaders();
        return requestQueue.enqueue(request, headers);
    }

    /**
     * Returns {@code true} if an access token is stored; {@code false} otherwise.
     */
    @Override
    public boolean isLoggedIn() {
        return tokenStore.hasToken();
    }

    /**
     * Sends a request to the API to retrieve an access token and
     * stores it to use for other API requests.
     *
     * @param username        The username of the account to use.
     * @param password        The password of the account.
     * @param callback        Will be triggered with the results of the request.
     * @param errorCallback   Will be triggered with any error that occurs
     *                        during login.
     * @return The request instance, which can be used to cancel the operation.
     */
    @Override
    public Cancellable login(final String username, final String password,
                             final ResultCallback<Void> callback, ResultErrorCallback errorCallback) {
        // Logging in while logged in first logs out, so logout listeners run and the old token is
        // removed before the new request.
        if (isLoggedIn()) {
            logout();
        }
        ResultCallback<AccessToken> tokenCallback = new ResultCallback<AccessToken>() {
            @Override public void onResult(AccessToken response) {
                // The token is stored before login listeners run, so they and any later requests
                // see it. The caller's callback receives null.
                tokenStore.setToken(response.token);

                for (LoginListener listener : loginListeners) {
                    listener.onLogin();
                }
                callback.onResult(null);
            }
        };
        // Failures go straight to errorCallback, and no token is stored for them.
        return enqueue(new LoginRequest(clientId, deviceId,
                username, password, tokenCallback, errorCallback));
    }

    /**
     * Returns the key-value headers to set on a request.
     */
    @Override
    public HashMap getHeaders() {
        HashMap headers = new HashMap();
        if (tokenStore.hasToken()) {
            // Authorization is added only while a token is stored, and User-Agent only when one
            // was given.
            headers.put("Authorization", "Bearer " + tokenStore.get());
        }
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }
        return headers;
    }

    @Override
    public void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public void logout() {
        // Logging out while logged out does nothing, and no listener runs.
        if (!isLoggedIn()) {
            return;
        }

        // Listeners run before the token is removed.
        for (LogoutListener listener : logoutListeners) {
            listener.onLogout();
        }
        tokenStore.remove();
    }

}
