/*
 * Ignores errors. PurchaseUpdatesHandler uses it for replayed receipts.
 */
package app.billing;

import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.ErrorEvent;

public final class SilentErrorListener implements ResultErrorCallback {

    @Override
    public final void onError(ErrorEvent error) {

    }
    
}
