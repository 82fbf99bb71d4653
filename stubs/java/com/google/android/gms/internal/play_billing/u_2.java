/* Stand-in for Google Play Billing internals (a billing service: not rebuilt here). */
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class u_2 {
    private u_2() {
    }

    /** Logs a warning. */
    public static void e(String tag, String message) {
        Log.w(tag, message);
    }
}
