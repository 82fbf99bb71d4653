/*
 * Error callback that ignores every error event passed to it.
 */
package app.download;

import app.http.AsyncCallbacks;
import app.http.ErrorEvent;

public final class NoOpErrorListener implements AsyncCallbacks.ResultErrorCallback {
    @Override
    public final void onError(ErrorEvent event) {}
}
