/*
 * Routes the purchasing service's asynchronous answers to one-shot callbacks. A caller stores a
 * ResultCallback in the map for that kind of answer, under the request's RequestId. The matching
 * on...Response method then takes the callback out and runs it.
 */
package app.billing;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import app.http.AsyncCallbacks.ResultCallback;

import java.util.HashMap;

/**
 * Receives the Appstore's answers and hands each to the handler stored under its request id.
 */
public final class AmazonClient implements PurchasingListener {
	/**
	 * An entry lives only until its answer arrives, so each callback runs at most once.
	 */
	public final HashMap<RequestId, ResultCallback<ProductDataResponse>> productDataListeners = new HashMap<>();
	public final HashMap<RequestId, ResultCallback<PurchaseResponse>> purchaseListeners = new HashMap<>();
	public final HashMap<RequestId, ResultCallback<PurchaseUpdatesResponse>> purchaseUpdatesListeners = new HashMap<>();

	public AmazonClient(Context context) {
		// Registering routes the service's answers to the on...Response methods below.
		PurchasingService.registerListener(context, this);
	}

	/**
	 * User data answers are dropped, because no map holds callbacks for them.
	 */
	@Override
	public final void onUserDataResponse(UserDataResponse response) {
	}

	@Override
	public final void onProductDataResponse(ProductDataResponse response) {
		// remove fetches and clears the entry in one step, so an unknown or repeated request id
		// yields null and is ignored.
		ResultCallback<ProductDataResponse> handler = productDataListeners.remove(response.getRequestId());
		if (handler != null) {
			handler.onResult(response);
		}
	}

	@Override
	public final void onPurchaseResponse(PurchaseResponse response) {
		ResultCallback<PurchaseResponse> handler = purchaseListeners.remove(response.getRequestId());
		if (handler != null) {
			handler.onResult(response);
		}
	}

	@Override
	public final void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		ResultCallback<PurchaseUpdatesResponse> handler = purchaseUpdatesListeners.remove(response.getRequestId());
		if (handler != null) {
			handler.onResult(response);
		}
	}
}
