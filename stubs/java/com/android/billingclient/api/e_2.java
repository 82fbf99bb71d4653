/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package com.android.billingclient.api;

import java.util.List;

/** Product-details query parameters: the products asked for. */
public final class e_2 {
    public final List<b_2> a;

    public e_2(a_2 builder) {
        this.a = builder.a;
    }

    /** Parameters builder. */
    public static final class a_2 {
        public List<b_2> a;
    }

    /** One product: id a, type b ("inapp" or "subs"). */
    public static final class b_2 {
        public final String a;
        public final String b;

        public b_2(a_2 builder) {
            this.a = builder.a;
            this.b = builder.b;
        }

        /** Product builder. */
        public static final class a_2 {
            public String a;
            public String b;
        }
    }
}
