/*
 * Ignores its result. PurchaseUpdatesHandler uses it for each replayed receipt.
 */
package app.billing;

import app.http.AsyncCallbacks.ResultCallback;

public final class EmptySuccessListener implements ResultCallback<Void> {

    @Override
    public final void onResult(Void result) {

    }
    
}
