/* Stand-in for Google Play Billing internals (a billing service: not rebuilt here). */
package com.google.android.gms.internal.play_billing;

/** An immutable list type of the billing library. */
public class d4 {
}
