/*
 * Server request that reports an Amazon receipt, sending the Amazon user id and receipt id as
 * parameters with caching off. On success it runs AmazonReceiptFulfiller.
 */
package app.billing;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import auth.request.VoidRequest;
import app.http.AsyncCallbacks.ResultErrorCallback;

import java.util.HashMap;
import java.util.Map;

public final class AmazonReceiptRequest extends VoidRequest {
	/**
	 * Built once in the constructor and returned unchanged by getParams.
	 */
	public final HashMap<String, String> params;

	@Override
	public final Map<String, String> getParams() {
		return this.params;
	}

	public AmazonReceiptRequest(Receipt receipt, UserData userData, AmazonReceiptFulfiller callback, ResultErrorCallback errorListener) {
		super("https://portal.example/iap/amazon/receipt", callback, errorListener);
		shouldCache = false;
		this.params = new HashMap<>();
		String userId = userData.getUserId();
		params.put("user_id", userId);
		String receiptId = receipt.getReceiptId();
		params.put("receipt_id", receiptId);
	}
}
