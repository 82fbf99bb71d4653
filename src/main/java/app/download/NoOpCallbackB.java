package app.download;

import app.http.AsyncCallbacks;
import app.http.ErrorEvent;

/**
 * Used by reportPlayback for per-entry label updates; failures are dropped.
 */
public final class NoOpCallbackB implements AsyncCallbacks.ResultErrorCallback {
    @Override
    public void onError(ErrorEvent error) {
    }
}
