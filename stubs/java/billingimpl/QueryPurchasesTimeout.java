/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package billingimpl;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.f_2;

import java.util.ArrayList;

import support.PurchasesResponseListener;

public final class QueryPurchasesTimeout implements Runnable {
    public final PurchasesResponseListener listener;

    public QueryPurchasesTimeout(a_2 client, PurchasesResponseListener listener, int kind) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onQueryPurchasesResponse(f_2.timeout, new ArrayList<>());
    }
}
