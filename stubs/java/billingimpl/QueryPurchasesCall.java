/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package billingimpl;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import support.PurchasesResponseListener;

/** Lists the purchases of one product type that the user owns. */
public final class QueryPurchasesCall implements Callable<Object> {
    public final a_2 client;
    public final String productType;
    public final PurchasesResponseListener listener;

    public QueryPurchasesCall(a_2 client, String productType, PurchasesResponseListener listener, int kind) {
        this.client = client;
        this.productType = productType;
        this.listener = listener;
    }

    @Override
    public Object call() {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : a_2.owned) {
            if (productType.equals(purchase.c.optString("productType", productType))) {
                purchases.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(new c_2(0, ""), purchases);
        return null;
    }
}
