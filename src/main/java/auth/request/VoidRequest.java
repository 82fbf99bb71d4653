package auth.request;

import app.http.AsyncCallbacks;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.NetworkResponse;

/**
 * Like VoidJsonRequest, but it passes method code 1 and leaves Accept and caching as Request
 * sets them.
 */
public class VoidRequest extends JsonRequest<Void> {

    public final ResultCallback<Void> callback;

    public VoidRequest(String url, ResultCallback<Void> callback, ResultErrorCallback errorCallback) {
        super(1, url, errorCallback);

        this.callback = callback;
    }

    @Override
    public void deliverResponse(Void response) {
        callback.onResult(response);
    }

    @Override
    public AsyncCallbacks<Void> parseNetworkResponse(NetworkResponse networkResponse) {
        // The response body is never read; on success the callback always receives null.
        return new AsyncCallbacks<>((Void) null);
    }
}
