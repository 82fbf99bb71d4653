package app.download;

import network.AsyncCallbacks;

/**
 * Response callback that ignores the response body entirely.
 */
public final class VoidResultCallback implements AsyncCallbacks.ResultCallback {
    @Override
    public final void onResponse(Object response) {

    }
}
