/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package billingimpl;

import com.android.billingclient.api.c_2;

public interface BillingClientStateListener {
    void onBillingSetupFinished(c_2 result);

    void onBillingServiceDisconnected();
}
