/*
 * Drives the purchase flow for both stores against the stub server: a product is offered or
 * approved in a store fake, the Premium Pass row is tapped or owned purchases are loaded, and the
 * test checks what the server recorded and what the fake fulfilled, launched or acknowledged.
 * installFromPlay restarts the app as a Google Play install, which switches it from the Amazon
 * path to the Google one.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.miteto.iblink.R;
import com.miteto.iblink.activity.Main;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Screens;
import testsupport.AppTest;

public class PurchaseTest extends AppTest {
    @Before
    public void resetStores() {
        PurchasingService.reset();
        a_2.reset();
    }

    /**
     * Counts only requests whose path matches exactly, which lets a test prove one endpoint was
     * hit a given number of times.
     */
    long requests(String path) {
        return server.requests.stream().filter(r -> r.path.equals(path)).count();
    }

    void awaitUnavailableDialog() {
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.iap_product_unavailable),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** Restarts the app as installed from Google Play. */
    void installFromPlay() {
        // The installer name is set before onCreate runs again, so the app makes its store choice
        // anew; idle() lets the restart's queued work finish.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        app.onCreate();
        idle();
    }

    /**
     * Every purchase has product premium_pass and token token-1, so later asserts can expect
     * "token-1" among acknowledged tokens.
     */
    static Purchase purchase(String productType, boolean acknowledged) throws Exception {
        return new Purchase("{\"productId\":\"premium_pass\",\"productType\":\"" + productType
                + "\",\"purchaseToken\":\"token-1\",\"acknowledged\":" + acknowledged + "}", "signature-1");
    }

    @Test
    public void anAppNotFromGooglePlayUsesTheAmazonPath() {
        assertNotNull(app.getPendingSyncService());
        // Before the restart the app has a pending-sync service and no purchase service; after it
        // the purchase service exists.
        assertNull(app.getPurchaseService());
        installFromPlay();
        assertNotNull(app.getPurchaseService());
    }

    @Test
    public void unpaidTheAmazonProductIsNotAvailable() {
        // Without sign-in or an available product the tap shows the unavailable dialog and nothing
        // reaches fulfilled.
        Screens.tap(list(start()), "Premium Pass");
        awaitUnavailableDialog();
        assertTrue(PurchasingService.fulfilled.isEmpty());
    }

    @Test
    public void anAmazonPurchaseIsSentFulfilledAndItsLinkLoads() {
        signIn();
        PurchasingService.makeAvailable("premium_pass");
        PurchasingService.approve("amazon-user-1");
        Main home = start();
        Main premium = Screens.open(tap(home, "Premium Pass"));
        assertEquals(List.of("Premium Concert"), rows(premium));
        assertTrue(server.owns("listener", "receipt-1"));
        assertEquals(List.of("receipt-1"), PurchasingService.fulfilled);
    }

    @Test
    public void purchaseUpdatesAreFetchedOnResumeAndEachReceiptProcessedOnce() {
        signIn();
        PurchasingService.approve("amazon-user-1");
        PurchasingService.addUpdate(new Receipt("receipt-9", "premium_pass"));
        start();
        Screens.await(() -> PurchasingService.fulfilled.contains("receipt-9"));
        assertTrue(server.owns("listener", "receipt-9"));

        // The same receipt is offered again on a second start; the receipt endpoint must still
        // have been called just once.
        PurchasingService.addUpdate(new Receipt("receipt-9", "premium_pass"));
        start();
        idle();
        assertEquals(1, requests("/iap/amazon/receipt"));
    }

    @Test
    public void unpaidTheGoogleProductIsNotAvailable() {
        installFromPlay();
        Screens.tap(list(start()), "Premium Pass");
        awaitUnavailableDialog();
        assertTrue(a_2.launched.isEmpty());
    }

    @Test
    public void aGooglePurchaseIsVerifiedAcknowledgedAndItsLinkLoads() throws Exception {
        signIn();
        installFromPlay();
        a_2.offer("premium_pass", "inapp");
        Main home = start();
        Screens.tap(list(home), "Premium Pass");
        Screens.await(() -> !a_2.launched.isEmpty());

        // The test answers the launch itself by passing an unacknowledged in-app purchase to
        // onPurchasesUpdated; the started screen then shows the premium row.
        app.getPurchaseService().onPurchasesUpdated(new c_2(0, ""), List.of(purchase("inapp", false)));
        Main premium = Screens.open(Screens.started(home));
        assertEquals(List.of("Premium Concert"), rows(premium));
        assertTrue(server.owns("listener", "premium_pass"));
        assertEquals(List.of("token-1"), a_2.acknowledged);
    }

    @Test
    public void existingSubscriptionsAreVerifiedWhenBillingConnects() throws Exception {
        signIn();
        // The purchase is owned before the restart, so verification and acknowledgement have to
        // happen on connect without any tap.
        a_2.own(purchase("subs", false));
        installFromPlay();
        Screens.await(() -> server.owns("listener", "premium_pass"));
        Screens.await(() -> a_2.acknowledged.contains("token-1"));
    }
}
