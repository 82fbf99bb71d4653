/*
 * Asks a fixed download-authorizations endpoint for authorizations that cover a set of URLs. The
 * DownloadAuthBody is serialized as a UTF-8 JSON request body, and the JSON reply is parsed into
 * an AuthorizationList for the result callback. Caching is off, and the reply must have the shape
 * AuthorizationList.Parser reads.
 */
package app.download;

import errors.JsonException;
import java.io.IOException;
import json.JsonReader;
import json.JsonWriter;
import app.http.AsyncCallbacks;
import app.http.Request;
import app.http.NetworkError;
import app.http.NetworkResponse;
import runtime.Checks;

public final class DownloadAuthRequest extends Request<AuthorizationList> {
    public final DownloadAuthBody body;
    public final AsyncCallbacks.ResultCallback<AuthorizationList> listener;

    public DownloadAuthRequest(DownloadAuthBody downloadAuthBody, AsyncCallbacks.ResultCallback<AuthorizationList> authorizationCallback, AsyncCallbacks.ResultErrorCallback errorCallback) {
        super(1, "https://api.content-host.example/content/api/download_authorizations/", errorCallback);
        setAccept("application/json");
        this.shouldCache = false;
        this.body = downloadAuthBody;
        this.listener = authorizationCallback;
    }

    @Override
    public final void deliverResponse(AuthorizationList authorizationList) {
        AuthorizationList value = authorizationList;
        Checks.checkNotNullParameter(value, "response");
        this.listener.onResult(value);
    }

    @Override
    public final String getBodyContentType() {
        return "application/json";
    }

    /**
     * Serializes afresh on each call. A write failure surfaces as an unchecked RuntimeException,
     * because this override declares no checked exception.
     */
    @Override
    public final byte[] getBody() {
        try {
            StringBuilder sb = new StringBuilder();
            JsonWriter jsonWriter = new JsonWriter(sb);
            this.body.writeJson(jsonWriter);
            jsonWriter.flush();
            // Encoded as UTF-8, the standard encoding for JSON text.
            return sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final AsyncCallbacks<AuthorizationList> parseNetworkResponse(NetworkResponse networkResponse) {
        try {
            // Read and JSON failures are returned as a NetworkError result rather than thrown.
            return new AsyncCallbacks<>(AuthorizationList.Parser.parse(new JsonReader(networkResponse.getBody())));
        } catch (IOException e) {
            return new AsyncCallbacks<>(new NetworkError((Throwable) e));
        } catch (JsonException e2) {
            return new AsyncCallbacks<>(new NetworkError((Throwable) e2));
        }
    }
}
