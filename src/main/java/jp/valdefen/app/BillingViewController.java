/*
 * Drives one in-app billing pass through the Play Billing client. The constructor connects, and a
 * successful setup queries store details for the SKUs in R.array.iab_product and passes them on as
 * JSON. Each owned purchase is then posted to the deposit path and consumed, one after another, by
 * depositNext. depositNext recurses over a shared Iterator, so each step starts only after the
 * previous HTTP answer or consume result has arrived. Every listener call is posted through the
 * given Handler, and onFinishedBillingRunning follows the last purchase, or comes at once if setup
 * fails.
 */
package jp.valdefen.app;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.valdefen.appbase.R;
import jp.valdefen.config.Config;
import jp.valdefen.helper.NetworkHelper;
import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.util.HTTP;
import jp.valdefen.util.LogUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One billing run: connect, report the store's data of the iab_product items, deposit each owned
 * purchase to the game server and consume it, then report the end. Listener calls run through the
 * given Handler.
 */
public class BillingViewController implements BillingClientStateListener, PurchasesUpdatedListener {
    private static final String TAG = "BillingViewController";

    public interface BillingViewControllerListener {
        void onReceiveIABItemData(String json);

        void onCompletePurchase();

        void onFinishedBillingRunning();
    }

    /**
     * Posts a purchase to the game server and keeps the server's last answer.
     */
    public static class DepositHelper {
        public static final String DEPOSIT_PATH = "/billing/deposit";

        /**
         * Set by depositNext's callback just before consuming, to the last body delivered through
         * onReceiveResponse; null until one arrives.
         */
        private String response;

        public String getResponse() {
            return response;
        }

        /**
         * Sends the purchase's original JSON and signature as a form, with the cookies from
         * HTTP.createCookies, and reports the outcome to the given listener.
         */
        void deposit(Activity activity, Config config, Purchase purchase, HttpRequestListener listener) {
            List<NameValuePair> postData = new ArrayList<>();
            postData.add(new BasicNameValuePair("signed_data", purchase.getOriginalJson()));
            postData.add(new BasicNameValuePair("signature", purchase.getSignature()));
            HttpPostAsyncTask task = new HttpPostAsyncTask(activity,
                    NetworkHelper.getHost() + DEPOSIT_PATH, postData, HTTP.createCookies(config));
            task.setListener(listener);
            task.execute();
        }
    }

    private final Activity activity;
    private final Config config;
    private final Handler handler;
    private final BillingViewControllerListener listener;
    private final BillingClient billingClient;
    private final DepositHelper depositHelper = new DepositHelper();

    public BillingViewController(Activity activity, Config config, Handler handler,
                                 BillingViewControllerListener listener) {
        this.activity = activity;
        this.config = config;
        this.handler = handler;
        this.listener = listener;
        // The controller registers itself for purchase updates, which arrive in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // The connection starts inside the constructor, and onBillingSetupFinished continues the
        // run once setup answers.
        billingClient.startConnection(this);
    }

    public DepositHelper getDepositHelper() {
        return depositHelper;
    }

    public void destroy() {
        // Ends the client connection that the constructor opened.
        billingClient.endConnection();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Any non-OK setup result ends the run at once, so the listener gets
        // onFinishedBillingRunning but no item data.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LogUtil.e(TAG, "billing setup failed: " + billingResult.getResponseCode());
            finish();
            return;
        }
        List<String> skus = Arrays.asList(activity.getResources().getStringArray(R.array.iab_product));
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // toJson returns null on failure, so the listener may receive null as item data.
                final String json = toJson(result, skuDetailsList);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceiveIABItemData(json);
                    }
                });
                // Owned purchases are read only after the item query answers, and the item data is
                // posted first on the same handler, so it reaches the listener before any purchase
                // report.
                Purchase.PurchasesResult owned = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> purchases = owned.getPurchasesList();
                // A failed query or a null list becomes an empty list, which makes depositNext
                // finish straight away.
                if (owned.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                    purchases = new ArrayList<>();
                }
                depositNext(purchases.iterator());
            }
        });
    }

    /** A JSON array of the store's item data, or null when the query failed. */
    private static String toJson(BillingResult result, List<SkuDetails> skuDetailsList) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
            return null;
        }
        // Each SkuDetails' original JSON is parsed back into an object, so two items give one
        // array such as "[{...},{...}]".
        JSONArray items = new JSONArray();
        try {
            for (SkuDetails details : skuDetailsList) {
                items.put(new JSONObject(details.getOriginalJson()));
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "bad item data: " + e);
            // One malformed item discards the whole list instead of reporting part of it.
            return null;
        }
        return items.toString();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // This is only logged; the shown code neither reconnects nor finishes the run here.
        LogUtil.e(TAG, "billing service disconnected");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Purchases made while connected go through the same deposit chain; a non-OK result or a
        // null list is ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            depositNext(purchases.iterator());
        }
    }

    /**
     * A purchase that the server accepted is consumed; one that failed stays owned for the next run.
     */
    private void depositNext(final Iterator<Purchase> purchases) {
        // The run closes once the iterator is exhausted; for an empty list this happens on the
        // first call.
        if (!purchases.hasNext()) {
            finish();
            return;
        }
        final Purchase purchase = purchases.next();
        depositHelper.deposit(activity, config, purchase, new HttpRequestListener() {
            @Override
            public void onReceiveResponse(HttpPostAsyncTask task, String response) {
                // The body is stored before consuming, so the listener can read it through
                // getDepositHelper when onCompletePurchase runs.
                depositHelper.response = response;
                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        // Completion is reported whatever the consume result, and the next deposit
                        // starts without waiting for the listener.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCompletePurchase();
                            }
                        });
                        depositNext(purchases);
                    }
                });
            }

            @Override
            public void onReceiveError(HttpPostAsyncTask task, Exception e) {
                LogUtil.e(TAG, "deposit failed: " + e);
                // The purchase is skipped without consuming, so it stays owned, and the chain
                // moves on to the next one.
                depositNext(purchases);
            }
        });
    }

    private void finish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinishedBillingRunning();
            }
        });
    }
}
