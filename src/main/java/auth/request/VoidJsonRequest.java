/*
 * A request with method code 3 that asks for JSON but ignores any success body and always delivers
 * null to the callback. Caching is off, and errors still pass through JsonRequest's detour and
 * action parsing.
 */
package auth.request;

import app.download.CompletionAdapter;
import app.download.VoidResultAdapter;
import app.http.AsyncCallbacks;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.NetworkResponse;

public final class VoidJsonRequest extends JsonRequest<Void> {

    public final ResultCallback<Void> callback;

    public VoidJsonRequest(String url, VoidResultAdapter callback, CompletionAdapter errorCallback) {
        super(3, url, errorCallback);
        setAccept("application/json");
        shouldCache = false;
        this.callback = callback;
    }

    @Override
    public void deliverResponse(Void response) {
        callback.onResult(response);
    }

    @Override
    public AsyncCallbacks<Void> parseNetworkResponse(NetworkResponse networkResponse) {
        return new AsyncCallbacks<>((Void) null);
    }
}
