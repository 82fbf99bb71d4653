/*
 * Sends a playback position to a URL as a UTF-8 JSON body built by PlaybackPosition.write. It
 * ignores the response body and reports success to the callback with a null result.
 */
package app.download;

import auth.request.JsonRequest;
import java.io.IOException;
import json.JsonWriter;
import app.http.AsyncCallbacks;
import app.http.NetworkResponse;
import runtime.Checks;

public final class PositionUpdateRequest extends JsonRequest {
    public final PlaybackPosition position;
    public final AsyncCallbacks.ResultCallback<Void> callback;

    public PositionUpdateRequest(String url, PlaybackPosition position, AsyncCallbacks.ResultCallback<Void> callback, AsyncCallbacks.ResultErrorCallback errorListener) {
        super(2, url, errorListener);
        Checks.checkNotNull(url);
        setAccept("application/json");
        this.shouldCache = false;
        this.position = position;
        this.callback = callback;
    }

    @Override
    public final void deliverResponse(Object response) {
        this.callback.onResult((Void) response);
    }

    @Override
    public final String getBodyContentType() {
        return "application/json";
    }

    @Override
    public final byte[] getBody() {
        try {
            StringBuilder builder = new StringBuilder();
            JsonWriter writer = new JsonWriter(builder);
            PlaybackPosition position = this.position;
            // The position must be set; a null fails this check rather than sending an empty body.
            Checks.checkNotNull(position);
            position.write(writer);
            writer.flush();
            return builder.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            // write declares IOException, which is rethrown unchecked because this getBody
            // declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public final AsyncCallbacks<Void> parseNetworkResponse(NetworkResponse response) {
        return new AsyncCallbacks<>((Void) null);
    }
}
