package app.download;

import app.net.Callbacks;
import app.net.ErrorEvent;

/**
 * Used by reportPlayback for shared-URL updates; failures are dropped.
 */
public final class NoOpCallbackA implements Callbacks.ResultErrorCallback {
    @Override
    public void onError(ErrorEvent error) {
    }
}
