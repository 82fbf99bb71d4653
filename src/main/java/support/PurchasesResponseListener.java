package support;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import app.billing.BillingManager;

import java.util.List;

/** Receives the purchases the user already owns; they go through the same path as new ones. */
public final class PurchasesResponseListener {
	public final int kind;
	public final BillingManager billingManager;

	public PurchasesResponseListener(int kind, BillingManager billingManager) {
		this.kind = kind;
		this.billingManager = billingManager;
	}

	public final void onQueryPurchasesResponse(c_2 result, List<Purchase> purchases) {
		billingManager.onPurchasesUpdated(result, purchases);
	}
}
