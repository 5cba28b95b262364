/*
 * Stand-in for the Play Billing Library (3.x API), which is not served here. There is no store: it
 * answers unpaid.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the store describes it in JSON: productId and price. */
public class SkuDetails {

    private final JSONObject data;

    public SkuDetails(String json) throws JSONException {
        data = new JSONObject(json);
    }

    public String getSku() {
        return data.optString("productId");
    }

    public String getPrice() {
        return data.optString("price");
    }
}
