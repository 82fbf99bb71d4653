/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package billingimpl;

public final class AcknowledgeParams {
    public String purchaseToken;
}
