/* Stand-in for the Amazon Appstore IAP API (a billing service: not rebuilt here; it answers unpaid). */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Appstore's purchasing service. Unpaid by default: every SKU is unavailable, a purchase
 * fails and there are no purchase updates, unless a test's own call (makeAvailable, approve,
 * addUpdate) says otherwise. Answers reach the registered listener later, on the main looper.
 */
public final class PurchasingService {
    static PurchasingListener listener;
    static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Set<String> available = new HashSet<>();
    /** The user whose purchases go through, or null: purchases fail. */
    public static String approvedUser;
    public static final List<Receipt> updates = new ArrayList<>();
    public static final List<String> fulfilled = new ArrayList<>();
    static int receipts;

    private PurchasingService() {
    }

    public static void makeAvailable(String sku) {
        available.add(sku);
    }

    public static void approve(String userId) {
        approvedUser = userId;
    }

    public static void addUpdate(Receipt receipt) {
        updates.add(receipt);
    }

    public static void reset() {
        available.clear();
        approvedUser = null;
        updates.clear();
        fulfilled.clear();
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Set<String> unavailable = new HashSet<>(skus);
        unavailable.removeAll(available);
        handler.post(() -> listener.onProductDataResponse(
                new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, unavailable)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        PurchaseResponse response = approvedUser != null && available.contains(sku)
                ? new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, new UserData(approvedUser),
                        new Receipt("receipt-" + (++receipts), sku))
                : new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null, null);
        handler.post(() -> listener.onPurchaseResponse(response));
        return id;
    }

    /** Hands out the updates not yet handed out, all in one page. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        List<Receipt> page = new ArrayList<>(updates);
        updates.clear();
        UserData user = new UserData(approvedUser == null ? "" : approvedUser);
        handler.post(() -> listener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, page, false)));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilled.add(receiptId);
        }
    }
}
