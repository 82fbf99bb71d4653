/*
 * Replays Amazon purchase updates. Each receipt in a successful response goes through
 * processReceipt with callbacks that do nothing, so each earlier purchase reaches the server once
 * per manager. When more pages remain, it requests the next one and registers a new handler for it
 * in the client's purchaseUpdatesListeners under the returned RequestId.
 */
package app.billing;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;

import java.util.HashMap;

public final class PurchaseUpdatesHandler implements ResultCallback<PurchaseUpdatesResponse> {
	public final AmazonBillingManager manager;

	public PurchaseUpdatesHandler(AmazonBillingManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onResult(PurchaseUpdatesResponse response) {
		// A failed status is ignored, and no further page is requested.
		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			for (Receipt receipt : response.getReceipts()) {
				ResultCallback<Void> successListener = new app.billing.EmptySuccessListener();
				ResultErrorCallback errorListener = new app.billing.SilentErrorListener();
				UserData userData = response.getUserData();
				AmazonBillingManager.processReceipt(manager, receipt, userData, successListener, errorListener);
			}

			if (response.hasMore()) {
				// request the next page and register this handler for its response
				ResultCallback<PurchaseUpdatesResponse> handler = new app.billing.PurchaseUpdatesHandler(manager);
				AmazonClient client = manager.client;
				// Passing false asks Amazon for updates since the last request rather than the
				// full history.
				RequestId requestId = PurchasingService.getPurchaseUpdates(false);
				HashMap<RequestId, ResultCallback<PurchaseUpdatesResponse>> updateListeners = client.purchaseUpdatesListeners;
				updateListeners.put(requestId, handler);
			}
		}
	}
}
