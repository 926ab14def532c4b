/* Stand-in for Google Play Billing (not served here): only the members the app calls. It answers as an
 * unpaid store: connection OK, product details for the ids asked for, no purchase history, and a
 * purchase flow that ends without a purchase. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
    private final JSONObject json;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return json.optString("productId");
    }
}
