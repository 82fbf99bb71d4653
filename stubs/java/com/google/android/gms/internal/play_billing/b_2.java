/* Stand-in for Google Play Billing internals (a billing service: not rebuilt here). */
package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

public final class b_2 {
    /** The empty list. */
    public static final List e = Collections.emptyList();

    private b_2() {
    }
}
