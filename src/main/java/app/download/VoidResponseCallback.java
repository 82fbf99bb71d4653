/*
 * Result callback that discards every response, for requests whose reply is ignored.
 */
package app.download;

import app.http.AsyncCallbacks;

public final class VoidResponseCallback implements AsyncCallbacks.ResultCallback {
    @Override
    public final void onResult(Object type) {
    }
}
