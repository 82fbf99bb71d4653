/* Stand-in for Google Play Billing internals (a billing service: not rebuilt here). */
package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class f4 {
    public static final d4 b = new d4();

    private f4() {
    }

    /** An unmodifiable copy of the list. */
    public static <T> List<T> o(List<T> list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }
}
