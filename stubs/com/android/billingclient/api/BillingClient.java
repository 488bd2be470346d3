/*
 * Stand-in for Google Play billing (the store is not part of this project). The store knows each
 * product it is asked about, and the user owns the purchases in ownedPurchases, none at first:
 * the stand-in answers unpaid. Consuming a purchase removes it.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    private boolean connected;

    public interface BillingResponseCode {
        int OK = 0;
        int SERVICE_DISCONNECTED = -1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * build ignores the listener and the pending-purchase setting, so nothing here ever calls
         * onPurchasesUpdated.
         */
        public BillingClient build() {
            return new BillingClient();
        }
    }

    /**
     * Unlike the library, which connects to the Play service in the background, this stub calls
     * the listener at once with OK.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!connected) {
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        // This stub returns every requested id as a product, whether or not the store offers it.
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(ownedPurchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                ownedPurchases.remove(purchase);
                listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.getPurchaseToken());
                return;
            }
        }
        listener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
    }
}
