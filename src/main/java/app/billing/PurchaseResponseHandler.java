/*
 * Handles Amazon's answer to a purchase. On a SUCCESSFUL status it passes the receipt, the user
 * data and the caller's callbacks to AmazonBillingManager.processReceipt.
 */
package app.billing;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;

public final class PurchaseResponseHandler implements ResultCallback<PurchaseResponse> {
	public final AmazonBillingManager manager;
	public final ResultCallback<Void> callback;
	public final ResultErrorCallback errorListener;

	public PurchaseResponseHandler(AmazonBillingManager manager, ResultCallback<Void> callback, ResultErrorCallback errorListener) {
		this.manager = manager;
		this.callback = callback;
		this.errorListener = errorListener;
	}

	@Override
	public final void onResult(PurchaseResponse response) {
		// Any other status returns without calling either callback, so the caller receives neither
		// success nor error for an unsuccessful purchase.
		if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL) {
			return;
		}

		Receipt receipt = response.getReceipt();
		UserData userData = response.getUserData();
		ResultErrorCallback errorListener = this.errorListener;
		AmazonBillingManager.processReceipt(manager, receipt, userData, callback, errorListener);
	}
}
