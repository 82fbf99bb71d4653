/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package com.android.billingclient.api;

/** The fixed billing results. */
public final class f_2 {
    public static final c_2 j = new c_2(-1, "Service disconnected.");
    public static final c_2 e = new c_2(5, "Invalid product type.");
    public static final c_2 g = new c_2(5, "Invalid purchase token.");
    public static final c_2 b = new c_2(-2, "Acknowledge is not supported.");
    public static final c_2 o = new c_2(-2, "Product details are not supported.");
    public static final c_2 timeout = new c_2(-3, "Timeout communicating with service.");

    private f_2() {
    }
}
