package billing;

import android.app.AlertDialog;
import android.util.Pair;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.c_2;
import com.miteto.iblink.ContentLoadingActivity;
import com.miteto.iblink.R;

import app.billing.BillingManager;
import app.billing.ConfirmDialogClickListener;
import app.billing.PurchaseOrder;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;

import java.util.List;

/**
 * Receives the product details for a Google order: a product found is bought (its listeners wait
 * in pendingPurchases under the sku until the purchase arrives); otherwise the user is told the
 * product is not available.
 */
public final class AmazonRequestHandler {
	public final BillingManager manager;
	public final PurchaseOrder order;
	public final ResultCallback<Void> resultListener;
	public final ResultErrorCallback errorCallback;
	public final ContentLoadingActivity activity;

	public AmazonRequestHandler(BillingManager manager, PurchaseOrder order, ResultCallback<Void> resultListener,
			ResultErrorCallback errorCallback, ContentLoadingActivity activity) {
		this.manager = manager;
		this.order = order;
		this.resultListener = resultListener;
		this.errorCallback = errorCallback;
		this.activity = activity;
	}

	/** The billing library may answer off the main thread, so the work runs on the UI thread. */
	public final void a(final c_2 result, final List<ProductDetails> details) {
		activity.runOnUiThread(() -> {
			if (result.a == 0 && !details.isEmpty()) {
				manager.pendingPurchases.put(order.sku, new Pair<>(resultListener, errorCallback));
				manager.client.launchBillingFlow(activity, details.get(0));
			} else {
				new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_name))
						.setMessage(activity.getString(R.string.iap_product_unavailable)).setCancelable(true)
						.setNeutralButton(android.R.string.cancel, new ConfirmDialogClickListener(activity, 1)).show();
			}
		});
	}
}
