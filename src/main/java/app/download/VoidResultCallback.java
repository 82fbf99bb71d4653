/*
 * Result callback whose onResult ignores the response and does nothing.
 */
package app.download;

import app.http.AsyncCallbacks;

public final class VoidResultCallback implements AsyncCallbacks.ResultCallback {
    @Override
    public final void onResult(Object response) {

    }
}
