package app.billing;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;

import app.http.AsyncCallbacks.ResultCallback;

/**
 * Success step after the server accepts an Amazon receipt: marks the receipt fulfilled with the Amazon
 * store, then passes null on.
 */
public final class AmazonReceiptFulfiller implements ResultCallback<Void> {
	public final AmazonBillingManager manager;
	public final Receipt receipt;
	public final ResultCallback<Void> callback;

	public AmazonReceiptFulfiller(AmazonBillingManager manager, Receipt receipt, ResultCallback<Void> callback) {
		this.manager = manager;
		this.receipt = receipt;
		this.callback = callback;
	}

	@Override
	public final void onResult(Void result) {
		// Fulfillment is sent before the callback runs.
		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		callback.onResult(null);
	}
}
