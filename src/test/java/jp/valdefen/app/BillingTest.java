/*
 * Starts the launcher activity against a local server, with owned purchases filled through
 * BillingClient's static list. The first test checks that an accepted deposit is posted with its
 * signed data and signature, consumed, and reported before the run ends. The second checks that a
 * server error leaves the purchase owned.
 */
package jp.valdefen.app;

import static jp.valdefen.TestSupport.unityMessages;
import static jp.valdefen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.valdefen.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * This message marks the end of the billing run, and both tests wait for it before asserting.
     */
    private static final String FINISHED = "NativeReceiver.OnCompletePurchase()";
    private static final String PURCHASE = "{\"productId\":\"jp.valdefen.bmonster.gem100\",\"purchaseToken\":\"t-1\"}";

    @After
    public void unpaid() {
        BillingClient.ownedPurchases.clear();
    }

    @Test
    public void ownedPurchaseIsDepositedConsumedAndReported() throws Exception {
        BillingClient.ownedPurchases.add(new Purchase(PURCHASE, "sig-1"));
        try (TestSupport.Server server = new TestSupport.Server(200, "{\"gem\":100}")) {
            StartActivityTest.start(StartActivityTest.LAUNCHER);
            waitFor(() -> unityMessages().contains(FINISHED));

            Map<String, String> deposit = server.requests.poll(5, TimeUnit.SECONDS);
            assertEquals("/billing/deposit", deposit.get("path"));
            assertEquals(PURCHASE, deposit.get("signed_data"));
            assertEquals("sig-1", deposit.get("signature"));
            // Item data comes first, because the controller posts it before any purchase is
            // handled.
            assertTrue(unityMessages().get(0).startsWith("NativeReceiver.OnReceiveIABItemData([{"));
            // The purchase report carrying the server body must come before the finishing message.
            assertTrue(unityMessages().indexOf("NativeReceiver.OnCompletePurchase({\"gem\":100})")
                    < unityMessages().indexOf(FINISHED));
            // Consuming removed the purchase from the owned list.
            assertTrue(BillingClient.ownedPurchases.isEmpty());
        }
    }

    @Test
    public void refusedDepositKeepsThePurchase() throws Exception {
        Purchase purchase = new Purchase(PURCHASE, "sig-1");
        BillingClient.ownedPurchases.add(purchase);
        try (TestSupport.Server server = new TestSupport.Server(500, "error")) {
            StartActivityTest.start(StartActivityTest.LAUNCHER);
            waitFor(() -> unityMessages().contains(FINISHED));
            assertEquals(1, server.requests.size());
            // Only the item data and the finishing message arrive, because a refused deposit sends
            // no purchase report.
            assertEquals(2, unityMessages().size());
            // The same object stays owned, because a failed deposit skips consumption.
            assertEquals(purchase, BillingClient.ownedPurchases.get(0));
        }
    }
}
