package app.download;

import app.net.Callbacks;
import app.net.ErrorEvent;

/**
 * Used by reportPlayback for per-entry label updates; failures are dropped.
 */
public final class NoOpCallbackB implements Callbacks.ResultErrorCallback {
    @Override
    public void onError(ErrorEvent error) {
    }
}
