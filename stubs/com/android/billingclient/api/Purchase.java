/* Stand-in for Google Play Billing (not served here): only the members the app calls. It answers as an
 * unpaid store: connection OK, product details for the ids asked for, no purchase history, and a
 * purchase flow that ends without a purchase. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store describes it in JSON: productId, purchaseToken, purchaseState, acknowledged. */
public class Purchase {
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    /** 1 purchased, 2 pending. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", 0);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }
}
