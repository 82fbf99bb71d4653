package app.download;

import app.http.AsyncCallbacks;
import app.http.ErrorEvent;

/**
 * Swallows all errors, so a failed preset delete reports nothing.
 */
public final class NoOpErrorListener2 implements AsyncCallbacks.ResultErrorCallback {
    @Override
    public final void onError(ErrorEvent errorEvent) {
    }
}
