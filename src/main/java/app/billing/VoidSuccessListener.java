/*
 * Success callback that accepts a Void result and does nothing.
 */
package app.billing;

import app.http.AsyncCallbacks.ResultCallback;

public final class VoidSuccessListener implements ResultCallback<Void> {

	@Override
	public final void onResult(Void result) {
		
	}
	
}
