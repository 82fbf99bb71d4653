/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package billingimpl;

import android.util.Log;

/** The billing client's diagnostic log. */
public final class BillingLogger {
    public void log(Object record) {
        Log.d("BillingClient", String.valueOf(record));
    }
}
