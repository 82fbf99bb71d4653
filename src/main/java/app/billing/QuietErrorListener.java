package app.billing;

import network.AsyncCallbacks.ResultErrorCallback;
import network.ErrorEvent;

/**
 * Drops every error event; nothing is logged or rethrown.
 */
public final class QuietErrorListener implements ResultErrorCallback {

	@Override
	public final void onError(ErrorEvent event) {
	}
	
}
