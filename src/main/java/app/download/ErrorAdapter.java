/*
 * Turns any request error into a false result on the wrapped callback; the error event itself is
 * not inspected.
 */
package app.download;

import app.billing.PlaybackVisibilityListener;
import app.http.AsyncCallbacks;
import app.http.ErrorEvent;

public final class ErrorAdapter implements AsyncCallbacks.ResultErrorCallback {
    public final PresetManager.ResultCallback callback;

    public ErrorAdapter(PlaybackVisibilityListener listener) {
        callback = listener;
    }

    @Override
    public final void onError(ErrorEvent errorEvent) {
        callback.onResult(false);
    }
}
