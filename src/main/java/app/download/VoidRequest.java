/*
 * Sends a request with method code 3 to a given URL, with caching off and JSON accepted. It
 * reports success to its callback with a null value, whatever the response body holds.
 */
package app.download;

import app.http.AsyncCallbacks;
import app.http.Request;
import app.http.NetworkResponse;
import runtime.Checks;

public final class VoidRequest extends Request<Void> {
    public final AsyncCallbacks.ResultCallback<Void> listener;

    public VoidRequest(String str, VoidResponseCallback voidResponseCallback, NoOpErrorListener noOpErrorListener) {
        // The URL goes through Checks.checkNotNull before it reaches the base request.
        super(3, (String) Checks.checkNotNull(str), noOpErrorListener);
        setAccept("application/json");
        this.shouldCache = false;
        this.listener = voidResponseCallback;
    }

    @Override
    public final void deliverResponse(Void voidR) {
        this.listener.onResult(voidR);
    }

    @Override
    public final AsyncCallbacks<Void> parseNetworkResponse(NetworkResponse networkResponse) {
        return new AsyncCallbacks<>((Void) null);
    }
}
