/*
 * Fetches a playback position as JSON, parses the body with PlaybackPosition's reader and hands
 * the result to the result callback.
 */
package app.download;

import auth.request.JsonRequest;
import java.io.IOException;
import json.JsonReader;
import app.http.AsyncCallbacks;
import app.http.NetworkError;
import app.http.NetworkResponse;
import errors.JsonException;
import runtime.Checks;

public final class PositionRequest extends JsonRequest {
    public final AsyncCallbacks.ResultCallback<PlaybackPosition> callback;

    public PositionRequest(String url, AsyncCallbacks.ResultCallback<PlaybackPosition> callback, AsyncCallbacks.ResultErrorCallback errorListener) {
        super(0, url, errorListener);
        Checks.checkNotNull(url);
        setAccept("application/json");
        // Responses to this request are not cached.
        this.shouldCache = false;
        this.callback = callback;
    }

    @Override
    public final void deliverResponse(Object response) {
        // The parsed position must be non-null; a null fails the parameter check before the
        // callback runs.
        PlaybackPosition position = (PlaybackPosition) response;
        Checks.checkParameterNotNull(position, "response");
        this.callback.onResult(position);
    }

    @Override
    public final AsyncCallbacks<PlaybackPosition> parseNetworkResponse(NetworkResponse response) {
        // I/O and JSON failures are returned as an error result that wraps a NetworkError, instead
        // of being thrown.
        try {
            PlaybackPosition position = PlaybackPosition.PlaybackPositionReader.read(new JsonReader(response.getBody()));
            return new AsyncCallbacks<>(position);
        } catch (IOException error) {
            return new AsyncCallbacks<>(new NetworkError(error));
        } catch (JsonException error) {
            return new AsyncCallbacks<>(new NetworkError(error));
        }
    }
}
