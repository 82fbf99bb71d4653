package app.download;

import auth.request.ApiRequest;
import java.io.IOException;
import json.StreamJsonReader;
import network.AsyncCallbacks;
import network.ParseFailure;
import network.RawResponse;
import parse.JsonException;
import runtime.Checks;

/**
 * Fetches one playback position as JSON; responses are never cached.
 */
public final class PositionRequest extends ApiRequest {
    public final AsyncCallbacks.ResultCallback<PlaybackPosition> callback;

    public PositionRequest(String url, AsyncCallbacks.ResultCallback<PlaybackPosition> callback, AsyncCallbacks.ResultErrorCallback errorListener) {
        super(0, url, errorListener);
        Checks.checkNotNull(url);
        setAcceptType("application/json");
        this.shouldCache = false;
        this.callback = callback;
    }

    @Override
    public final void deliverResponse(Object response) {
        PlaybackPosition position = (PlaybackPosition) response;
        Checks.checkParameterNotNull(position, "response");
        this.callback.onResult(position);
    }

    @Override
    public final AsyncCallbacks<PlaybackPosition> parseNetworkResponse(RawResponse response) {
        try {
            PlaybackPosition position = PlaybackPosition.PlaybackPositionReader.read(new StreamJsonReader(response.getData()));
            return new AsyncCallbacks<>(position);
        } catch (IOException error) {
            return new AsyncCallbacks<>(new ParseFailure(error));
        } catch (JsonException error) {
            return new AsyncCallbacks<>(new ParseFailure(error));
        }
    }
}
