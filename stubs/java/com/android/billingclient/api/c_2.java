/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package com.android.billingclient.api;

/** A billing result: response code a (0 OK) and debug message b. */
public final class c_2 {
    public final int a;
    public final String b;

    public c_2(int responseCode, String debugMessage) {
        this.a = responseCode;
        this.b = debugMessage;
    }
}
