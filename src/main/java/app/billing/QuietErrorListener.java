/*
 * Error callback that drops every error without logging or rethrowing.
 */
package app.billing;

import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.ErrorEvent;

public final class QuietErrorListener implements ResultErrorCallback {

	@Override
	public final void onError(ErrorEvent event) {
	}
	
}
