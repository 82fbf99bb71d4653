/*
 * Deletes a preset by URL at a fixed endpoint. The URL is sent as a request header and the
 * response body is ignored, so success always delivers null.
 */
package app.download;

import auth.request.JsonRequest;
import java.util.HashMap;
import java.util.Map;
import app.http.AsyncCallbacks;
import app.http.NetworkResponse;

public final class PresetDeleteRequest extends JsonRequest<Void> {
    public final HashMap<String, String> params;
    public final AsyncCallbacks.ResultCallback<Void> listener;

    public PresetDeleteRequest(String str, VoidResultCallback resultCallback, NoOpErrorListener noOpErrorListener) {
        super(1, "https://secure.portal.example/content/api/presets/delete/", noOpErrorListener);
        setAccept("application/json");
        // Caching is off so that each delete reaches the server.
        this.shouldCache = false;
        HashMap<String, String> hashMap = new HashMap<>();
        this.params = hashMap;
        // The only header supplied through getHeaders; a null str is stored as it is.
        hashMap.put("url", str);
        this.listener = resultCallback;
    }

    @Override
    public final void deliverResponse(Void voidR) {
        this.listener.onResult(voidR);
    }

    @Override
    public final AsyncCallbacks<Void> parseNetworkResponse(NetworkResponse networkResponse) {
        return new AsyncCallbacks<>((Void) null);
    }

    @Override
    public final Map<String, String> getHeaders() {
        return params;
    }
}
