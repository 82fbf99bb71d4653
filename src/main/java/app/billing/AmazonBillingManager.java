/*
 * Deduplicates Amazon receipts per manager and forwards each new one to the server through the
 * shared LoginService queue. The request's success handler then reports fulfillment to Amazon.
 */
package app.billing;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import auth.request.LoginService;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;

import java.util.HashSet;

public final class AmazonBillingManager {
	public final HashSet processedReceipts;
	public final LoginService queue;
	public final AmazonClient client;

	public AmazonBillingManager(LoginService queue, AmazonClient client) {
		this.queue = queue;
		this.client = client;
		this.processedReceipts = new HashSet();
	}

	public static final void processReceipt(AmazonBillingManager manager, Receipt receipt, UserData userData, ResultCallback<Void> callback, ResultErrorCallback errorListener) {
		if (manager.processedReceipts.contains(receipt)) {
			callback.onResult(null);
		} else {
			// The receipt is recorded before the request is queued, so a second delivery that
			// arrives while the first request is in flight is also skipped. This method never
			// removes it, even when the request fails.
			manager.processedReceipts.add(receipt);
			AmazonReceiptFulfiller fulfiller = new AmazonReceiptFulfiller(manager, receipt, callback);
			AmazonReceiptRequest request = new AmazonReceiptRequest(receipt, userData, fulfiller, errorListener);
			manager.queue.enqueue(request);
		}
	}
}
