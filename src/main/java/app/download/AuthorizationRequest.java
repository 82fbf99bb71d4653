/*
 * Requests one download authorization: the target URL is fetched with a user key attached, and the
 * JSON reply is parsed by Authorization.Parser. The parsed value is then handed to the result
 * callback. Caching is off so that each call reaches the server.
 */
package app.download;

import auth.request.JsonRequest;
import errors.JsonException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import json.JsonReader;
import app.http.AsyncCallbacks;
import app.http.NetworkError;
import app.http.NetworkResponse;
import runtime.Checks;

public final class AuthorizationRequest extends JsonRequest<Authorization> {
    public final HashMap<String, String> params;
    public final AsyncCallbacks.ResultCallback<Authorization> listener;

    public AuthorizationRequest(String str, String str2, AsyncCallbacks.ResultCallback<Authorization> resultCallback, AsyncCallbacks.ResultErrorCallback resultErrorCallback) {
        // The URL is passed through Checks.checkNotNull before the base request uses it.
        super(1, (String) Checks.checkNotNull(str), resultErrorCallback);
        Checks.checkNotNullParameter(resultCallback, "listener");
        setAccept("application/json");
        this.shouldCache = false;
        HashMap<String, String> hashMap = new HashMap<>();
        this.params = hashMap;
        // The key travels as a request header, because getHeaders returns this map.
        hashMap.put("user_key", str2);
        this.listener = resultCallback;
    }

    @Override
    public final void deliverResponse(Authorization authorization) {
        Authorization authorization2 = authorization;
        Checks.checkNotNullParameter(authorization2, "response");
        this.listener.onResult(authorization2);
    }

    @Override
    public final AsyncCallbacks<Authorization> parseNetworkResponse(NetworkResponse networkResponse) {
        try {
            // Read and JSON errors are returned as a NetworkError result instead of propagating
            // out of the parse.
            return new AsyncCallbacks<>(Authorization.Parser.parse(new JsonReader(networkResponse.getBody())));
        } catch (IOException e) {
            return new AsyncCallbacks<>(new NetworkError((Throwable) e));
        } catch (JsonException e2) {
            return new AsyncCallbacks<>(new NetworkError((Throwable) e2));
        }
    }

    @Override
    public final Map<String, String> getHeaders() {
        return params;
    }
}
