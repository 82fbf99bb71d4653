/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package billingimpl;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.f_2;

import listeners.AcknowledgeResponseListener;

public final class AcknowledgeTimeout implements Runnable {
    public final AcknowledgeResponseListener listener;

    public AcknowledgeTimeout(int kind, a_2 client, AcknowledgeResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onAcknowledgePurchaseResponse(f_2.timeout);
    }
}
