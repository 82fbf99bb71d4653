/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package billingimpl;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;

import java.util.concurrent.Callable;

import listeners.AcknowledgeResponseListener;

/** Acknowledges a purchase by its token. */
public final class AcknowledgeCall implements Callable<Object> {
    public final AcknowledgeParams params;
    public final AcknowledgeResponseListener listener;

    public AcknowledgeCall(a_2 client, AcknowledgeParams params, AcknowledgeResponseListener listener, int kind) {
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Object call() {
        a_2.acknowledged.add(params.purchaseToken);
        listener.onAcknowledgePurchaseResponse(new c_2(0, ""));
        return null;
    }
}
