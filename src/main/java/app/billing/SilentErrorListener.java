package app.billing;

import network.AsyncCallbacks.ResultErrorCallback;
import network.ErrorEvent;

/**
 * Ignores every error; used for receipts from purchase-update pages.
 */
public final class SilentErrorListener implements ResultErrorCallback {

    @Override
    public final void onError(ErrorEvent error) {

    }
    
}
