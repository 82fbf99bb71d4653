/*
 * Requests a token with the password grant. The constructor fixes the form parameters,
 * parseNetworkResponse pulls access_token out of the JSON body, and deliverResponse hands the
 * resulting AccessToken to the callback. In LoginManager that callback stores the token and
 * notifies the login listeners. Error bodies go through JsonRequest's detour and action parsing.
 */
package auth.request;

import app.http.AsyncCallbacks;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.NetworkError;
import app.http.NetworkResponse;
import json.JsonReader;
import errors.JsonException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class LoginRequest extends JsonRequest<AccessToken> {

    public final HashMap<String, String> params;
    public final ResultCallback<AccessToken> callback;

    public LoginRequest(String clientId, String deviceId, String username, String password,
                        ResultCallback<AccessToken> callback,
                        ResultErrorCallback errorCallback) {
        super(1, "https://login.example/oauth/token/", errorCallback);
        setAccept("application/json");
        shouldCache = false;
        this.params = new HashMap<>();
        this.params.put("grant_type", "password");
        this.params.put("client_id", clientId);
        // A null deviceId leaves the device key out of the form entirely instead of sending an
        // empty value.
        if (deviceId != null) {
            this.params.put("miteto_device_id", deviceId);
        }
        this.params.put("username", username);
        this.params.put("password", password);
        this.callback = callback;
    }

    @Override
    public void deliverResponse(AccessToken response) {
        callback.onResult(response);
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public AsyncCallbacks<AccessToken> parseNetworkResponse(NetworkResponse networkResponse) {
        try {
            String accessToken = null;

            JsonReader reader = new JsonReader(networkResponse.getBody());
            reader.beginObject();
            // Only access_token is read. If it is absent, accessToken stays null and the
            // AccessToken constructor throws IllegalArgumentException, which neither catch below
            // handles.
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "access_token":
                        accessToken = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
            return new AsyncCallbacks<>(new AccessToken(accessToken));
        } catch (IOException e) {
            return new AsyncCallbacks<>(new NetworkError(e));
        } catch (JsonException e) {
            return new AsyncCallbacks<>(new NetworkError(e));
        }
    }
}
