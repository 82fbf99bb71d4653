/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package billingsupport;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.f_2;

import java.util.ArrayList;

import billing.AmazonRequestHandler;

public final class ProductDetailsTimeout implements Runnable {
    public final AmazonRequestHandler handler;

    public ProductDetailsTimeout(int kind, a_2 client, AmazonRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.a(f_2.timeout, new ArrayList<>());
    }
}
