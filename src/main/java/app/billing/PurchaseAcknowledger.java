/*
 * Runs after the server accepts a Play purchase. If the purchase's JSON object c marks it as not
 * yet acknowledged, it asks the billing client to acknowledge it and lets
 * AcknowledgeResponseListener pass the outcome to the callback. Otherwise it calls the callback
 * directly.
 */
package app.billing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

import billingimpl.AcknowledgeCall;
import billingimpl.AcknowledgeParams;
import billingimpl.AcknowledgeTimeout;
import billingimpl.BillingLogger;
import listeners.AcknowledgeResponseListener;
import app.http.AsyncCallbacks.ResultCallback;

public final class PurchaseAcknowledger implements ResultCallback<Void> {
	public final Purchase purchase;
	public final ResultCallback<Void> callback;
	public final BillingManager billing;

	public PurchaseAcknowledger(Purchase purchase, ResultCallback<Void> callback, BillingManager billing) {
		this.purchase = purchase;
		this.callback = callback;
		this.billing = billing;
	}

	@Override
	public final void onResult(Void result) {
		// A missing acknowledged key defaults to true, so such a purchase skips acknowledgement
		// and goes straight to the callback.
		if (!purchase.c.optBoolean("acknowledged", true)) {
			JSONObject json = purchase.c;
			// The token key wins over purchaseToken. When both are absent the result is an empty
			// string, which the isEmpty branch below reports with reason 26.
			String token = json.optString("token", json.optString("purchaseToken"));
			if (token == null) {
				throw new IllegalArgumentException("Purchase token must be set");
			}
			AcknowledgeParams params = new AcknowledgeParams();
			params.purchaseToken = token;
			com.android.billingclient.api.a_2 client = billing.client;
			AcknowledgeResponseListener responseListener = new AcknowledgeResponseListener(billing, callback, result);
			BillingLogger logger;
			com.android.billingclient.api.c_2 error;
			int reason;
			if (!client.h()) {
				logger = client.f;
				error = com.android.billingclient.api.f_2.j;
				reason = 2;
			} else if (TextUtils.isEmpty(params.purchaseToken)) {
				com.google.android.gms.internal.play_billing.u_2.e("BillingClient",
						"Please provide a valid purchase token.");
				logger = client.f;
				error = com.android.billingclient.api.f_2.g;
				reason = 26;
			} else {
				// Acknowledgement is scheduled only when l is true; otherwise reason 27 is logged
				// below. If m returns null, the error from k() is logged with reason 25 and passed
				// to the listener.
				if (client.l) {
					// acknowledge asynchronously; report a timeout error if the task could not be scheduled
					if (client.m(new AcknowledgeCall(client, params, responseListener, 1), 30000L,
							new AcknowledgeTimeout(1, client, responseListener), client.j()) == null) {
						com.android.billingclient.api.c_2 scheduleError = client.k();
						client.f.log(app.AppHelpers.billingLogRecord(25, 3, scheduleError));
						responseListener.onAcknowledgePurchaseResponse(scheduleError);
					}
					return;
				}
				logger = client.f;
				error = com.android.billingclient.api.f_2.b;
				reason = 27;
			}
			// Each failure branch logs its reason code with 3, then gives the error to the
			// response listener, the same object a completed acknowledgement reports to.
			logger.log(app.AppHelpers.billingLogRecord(reason, 3, error));
			responseListener.onAcknowledgePurchaseResponse(error);
		} else {
			callback.onResult(result);
		}
	}
}
