package app.download;

import app.http.AsyncCallbacks;
import app.http.ErrorEvent;

/**
 * Error callback that drops the error, for requests whose failure needs no handling.
 */
public final class NoOpCallback implements AsyncCallbacks.ResultErrorCallback {
    @Override
    public final void onError(ErrorEvent errorEvent) {
    }
}
