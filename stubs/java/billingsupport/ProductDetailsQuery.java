/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package billingsupport;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import billing.AmazonRequestHandler;

/** Looks up the asked products among those offered; none are unless a test offers them. */
public final class ProductDetailsQuery implements Callable<Object> {
    public final e_2 params;
    public final AmazonRequestHandler handler;

    public ProductDetailsQuery(a_2 client, e_2 params, AmazonRequestHandler handler, int kind) {
        this.params = params;
        this.handler = handler;
    }

    @Override
    public Object call() {
        List<ProductDetails> found = new ArrayList<>();
        for (e_2.b_2 product : params.a) {
            for (ProductDetails offered : a_2.offered) {
                if (offered.productId.equals(product.a) && offered.productType.equals(product.b)) {
                    found.add(offered);
                }
            }
        }
        handler.a(new c_2(0, ""), found);
        return null;
    }
}
