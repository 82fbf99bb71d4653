/*
 * Handles the store's reply to an acknowledgement: the response goes to BillingManager.checkResult
 * first, and the callback gets the stored result after that call returns.
 */
package listeners;

import com.android.billingclient.api.c_2;

import app.billing.BillingManager;
import app.http.AsyncCallbacks.ResultCallback;

/** Receives the store's answer to an acknowledgement; success passes the result on. */
public final class AcknowledgeResponseListener {
	public final BillingManager billing;
	public final ResultCallback<Void> callback;
	public final Void result;

	public AcknowledgeResponseListener(BillingManager billing, ResultCallback<Void> callback, Void result) {
		this.billing = billing;
		this.callback = callback;
		this.result = result;
	}

	/**
	 * The result is fixed at construction, so the callback receives whatever value was passed in
	 * then, whatever this response holds.
	 */
	public final void onAcknowledgePurchaseResponse(c_2 response) {
		BillingManager.checkResult(response);
		callback.onResult(result);
	}
}
