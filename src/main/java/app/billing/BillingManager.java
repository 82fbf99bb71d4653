/*
 * Connects to the Play billing client and turns each purchase update into a server request queued
 * on the shared LoginService, carrying the purchase JSON and signature. Purchases whose id is
 * found in pendingPurchases use the success and error listeners stored there, and that entry is
 * removed; unmatched purchases get no-op listeners. When the server accepts a purchase, a
 * PurchaseAcknowledger acknowledges it through this manager's client. Once setup finishes,
 * subscription purchases are queried and reported to a PurchasesResponseListener.
 */
package app.billing;

import android.app.Application;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.d4;
import com.google.android.gms.internal.play_billing.f4;

import auth.request.LoginService;
import billingimpl.BillingClientStateListener;
import billingimpl.BillingLogger;
import billingimpl.PurchasesUpdatedListener;
import billingimpl.QueryPurchasesCall;
import billingimpl.QueryPurchasesTimeout;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.ErrorEvent;
import runtime.Checks;
import support.PurchasesResponseListener;
import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.List;

public final class BillingManager implements BillingClientStateListener, PurchasesUpdatedListener {
	public final com.android.billingclient.api.a_2 client;
	public final LoginService listener;
	/**
	 * Maps a purchase id string to a Pair of ResultCallback<Void> and ResultErrorCallback. Each
	 * entry is used at most once and removed on use.
	 */
	public final LinkedHashMap pendingPurchases;

	public BillingManager(LoginService listener, Application app) {
		this.listener = listener;
		client = new com.android.billingclient.api.a_2(app, this);
		this.pendingPurchases = new LinkedHashMap();
		if (!client.h()) {
			client.i(this);
		}
	}

	@Override
	public final void onPurchasesUpdated(com.android.billingclient.api.c_2 result, List<? extends Purchase> purchases) {
		// A nonzero status throws before the list is read, so purchases delivered with an error
		// status are never queued.
		checkResult(result);
		if (purchases == null) {
			return;
		}
		for (Purchase purchase : purchases) {
			// An id is taken only when a() holds exactly one element. With zero or several
			// elements the purchase falls through to the no-op listeners.
			String purchaseId = purchase.a().size() == 1 ? (String) purchase.a().get(0) : null;
			Pair listeners;
			if (purchaseId != null && pendingPurchases.containsKey(purchaseId)) {
				listeners = (Pair) pendingPurchases.get(purchaseId);
				Checks.checkNotNull(listeners);
				pendingPurchases.remove(purchaseId);
			} else {
				// Unmatched purchases are still sent to the server and acknowledged; only the
				// outcome is discarded.
				listeners = new Pair<>(new NoOpSuccessListener(), new NoOpErrorListener());
			}

			ResultCallback<Void> callback = (ResultCallback<Void>) listeners.first;
			ResultErrorCallback errorListener = (ResultErrorCallback) listeners.second;
			// The acknowledger runs only after server success and then reaches the caller's
			// success listener; server errors are handed to the error listener instead.
			PurchaseAcknowledger acknowledger = new PurchaseAcknowledger(purchase, callback, this);
			GoogleVerifyRequest request = new GoogleVerifyRequest(purchase, acknowledger, errorListener);
			listener.enqueue(request);
		}
	}

	@Override
	public final void onBillingServiceDisconnected() {
		// Each disconnect repeats the i(this) call that the constructor makes when h() is false.
		client.i(this);
	}

	@Override
	public final void onBillingSetupFinished(com.android.billingclient.api.c_2 result) {
		// A failed setup throws here, so the query below runs only after a zero status.
		checkResult(result);
		if (client.h()) {
			// once connected, query the existing subscriptions
			PurchasesResponseListener responseListener = new PurchasesResponseListener(7, this);
			BillingLogger logger;
			com.android.billingclient.api.c_2 error;
			int reason;
			if (!client.h()) {
				logger = client.f;
				error = com.android.billingclient.api.f_2.j;
				reason = 2;
			} else if (TextUtils.isEmpty("subs")) {
				com.google.android.gms.internal.play_billing.u_2.e("BillingClient",
						"Please provide a valid product type.");
				logger = client.f;
				error = com.android.billingclient.api.f_2.e;
				reason = 50;
			} else {
				if (client.m(new QueryPurchasesCall(client, "subs", responseListener, 1), 30000L,
						new QueryPurchasesTimeout(client, responseListener, 0), client.j()) != null) {
					return;
				}
				error = client.k();
				logger = client.f;
				reason = 25;
			}
			// Each branch that does not return reaches this point. It logs the branch's reason
			// code with 9 and the chosen error, then calls responseListener directly with that
			// error, so the listener also hears about failures.
			logger.log(app.AppHelpers.billingLogRecord(reason, 9, error));
			d4 ignored = f4.b;
			responseListener.onQueryPurchasesResponse(error, com.google.android.gms.internal.play_billing.b_2.e);
		}
	}

	/**
	 * Treats zero in field a as success and throws a RuntimeException naming a and b for any other
	 * value. Both billing callbacks call it first.
	 */
	public static void checkResult(com.android.billingclient.api.c_2 result) {
		if (result.a != 0) {
			throw new RuntimeException("billing error: " + result.a + " " + result.b);
		}
	}

	/**
	 * Stands in for a missing success listener when a purchase has no pendingPurchases entry.
	 */
	public static final class NoOpSuccessListener implements ResultCallback<Void> {

		@Override
		public final void onResult(Void result) {

		}

	}

	/**
	 * Stands in for a missing error listener when a purchase has no pendingPurchases entry.
	 */
	public static final class NoOpErrorListener implements ResultErrorCallback {

		@Override
		public final void onError(ErrorEvent event) {

		}

	}
}
