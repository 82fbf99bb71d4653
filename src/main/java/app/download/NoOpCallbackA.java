package app.download;

import app.http.AsyncCallbacks;
import app.http.ErrorEvent;

/**
 * Used by reportPlayback for shared-URL updates; failures are dropped.
 */
public final class NoOpCallbackA implements AsyncCallbacks.ResultErrorCallback {
    @Override
    public void onError(ErrorEvent error) {
    }
}
