/* Stand-in for Google Play Billing (a billing service: not rebuilt here; it answers unpaid). */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billingimpl.BillingClientStateListener;
import billingimpl.BillingLogger;
import billingimpl.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The billing client. It connects at once, offers no products and holds no purchases unless a
 * test's own call adds them (offer, own); a launched purchase flow is only recorded: nothing is
 * bought unless a test delivers a purchase itself. Answers arrive on the main looper.
 */
public final class a_2 {
    /** Products a test has made available, and purchases a test says the user owns. */
    public static final List<ProductDetails> offered = new ArrayList<>();
    public static final List<Purchase> owned = new ArrayList<>();
    public static final List<String> acknowledged = new ArrayList<>();
    public static final List<ProductDetails> launched = new ArrayList<>();

    public final PurchasesUpdatedListener purchasesListener;
    public final BillingLogger f = new BillingLogger();
    /** Acknowledge and product details are supported. */
    public boolean l = true;
    public boolean p = true;
    private boolean ready;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public a_2(Context context, PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    public static void offer(String productId, String productType) {
        offered.add(new ProductDetails(productId, productType));
    }

    public static void own(Purchase purchase) {
        owned.add(purchase);
    }

    public static void reset() {
        offered.clear();
        owned.clear();
        acknowledged.clear();
        launched.clear();
    }

    /** Whether the client is connected. */
    public boolean h() {
        return ready;
    }

    /** Connects; the listener hears that setup finished. */
    public void i(final BillingClientStateListener listener) {
        handler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new c_2(0, ""));
        });
    }

    /** Runs the call on the handler; returns its future. */
    public Future<?> m(Callable<?> call, long timeoutMs, Runnable onTimeout, Handler handler) {
        FutureTask<?> task = new FutureTask<>(call);
        return handler.post(task) ? task : null;
    }

    public Handler j() {
        return handler;
    }

    /** The result reported when a call could not be scheduled. */
    public c_2 k() {
        return f_2.timeout;
    }

    public c_2 launchBillingFlow(Activity activity, ProductDetails product) {
        launched.add(product);
        return new c_2(0, "");
    }
}
