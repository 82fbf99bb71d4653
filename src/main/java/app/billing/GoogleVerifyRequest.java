/*
 * Server request for a Play purchase that sends the purchase's fields a and b as purchase_json and
 * signature, with caching off. On success it runs PurchaseAcknowledger.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

import auth.request.VoidRequest;
import app.http.AsyncCallbacks.ResultErrorCallback;

import java.util.HashMap;
import java.util.Map;

public final class GoogleVerifyRequest extends VoidRequest {
	/**
	 * Filled once in the constructor and returned unchanged by getParams.
	 */
	public final HashMap<String, String> params;

	@Override
	public final Map<String, String> getParams() {
		return this.params;
	}

	public GoogleVerifyRequest(Purchase purchase, PurchaseAcknowledger callback, ResultErrorCallback errorListener) {
		super("https://portal.example/iap/google/purchase", callback, errorListener);
		shouldCache = false;
		this.params = new HashMap<>();
		String purchaseJson = purchase.a;
		params.put("purchase_json", purchaseJson);
		String signature = purchase.b;
		params.put("signature", signature);
	}
}
