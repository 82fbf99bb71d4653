/*
 * Adds a preset by sending its name and URL to a fixed presets endpoint with caching off. The
 * response body is ignored, so any response the base request accepts counts as success with a null
 * value.
 */
package app.download;

import auth.request.JsonRequest;
import java.util.HashMap;
import java.util.Map;
import app.http.AsyncCallbacks;
import app.http.NetworkResponse;

public final class PresetAddRequest extends JsonRequest<Void> {
    public final HashMap<String, String> params;
    public final AsyncCallbacks.ResultCallback<Void> listener;

    public PresetAddRequest(String name, String url, AsyncCallbacks.ResultCallback<Void> resultCallback, PresetManager.IgnoreErrorListener ignoreErrorListener) {
        super(1, "https://secure.portal.example/content/api/presets/", ignoreErrorListener);
        setAccept("application/json");
        this.shouldCache = false;
        HashMap<String, String> hashMap = new HashMap<>();
        // The name and URL travel as request headers, because getHeaders returns this map.
        this.params = hashMap;
        hashMap.put("name", name);
        this.params.put("url", url);
        this.listener = resultCallback;
    }

    @Override
    public final void deliverResponse(Void voidR) {
        this.listener.onResult(voidR);
    }

    @Override
    public final AsyncCallbacks<Void> parseNetworkResponse(NetworkResponse networkResponse) {
        // Nothing is read from the body; success always carries null.
        return new AsyncCallbacks<>((Void) null);
    }

    @Override
    public final Map<String, String> getHeaders() {
        return params;
    }
}
