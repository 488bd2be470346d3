/* Stand-in for Google Play billing's product details: the product id and type as the store's JSON. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;

    SkuDetails(String sku, String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", sku);
            json.put("type", type);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        originalJson = json.toString();
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
